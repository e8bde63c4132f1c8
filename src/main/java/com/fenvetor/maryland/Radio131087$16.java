package com.fenvetor.maryland;

final class Radio131087$16 implements TrackInfoCallback
{
    final Radio131087 outer;
    final AudioItem item;

    Radio131087$16(Radio131087 radio,
            AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // The dialog with ID 3 is removed before the dialog with ID 2 is shown.
        outer.removeDialog(3);

        Radio131087.access$5200(
                outer);

        outer.dialogTitle = item.title;

        if (trackInfo != null)
        {
            outer.dialogArtist = trackInfo.artist;
            outer.dialogAlbum = trackInfo.album;
            outer.dialogLink = trackInfo.year;
        }
        else
        {
            // Without track info the fields are blanked, so text from an earlier item is never
            // shown here.
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogLink = "";
        }
        outer.dialogNote = "";
        outer.dialogDescription = item.description;

        Radio131087.access$5000(
                outer);

        // Set before showDialog so the flag is already true when the dialog is created.
        outer.infoDialogShown = true;

        Radio131087.access$5400(
                outer);

        outer.showDialog(2);
    }
}
