package com.fenvetor.maryland;

final class Radio131087$17 implements Runnable
{
    final Radio131087 outer;
    final AudioItem item;

    Radio131087$17(Radio131087 radio,
            AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same result as a track-info load that returned nothing: only the item's title and
        // description are shown.
        outer.removeDialog(3);

        Radio131087.access$5200(
                outer);

        Radio131087.access$5400(
                outer);

        outer.dialogTitle = item.title;
        // Blanked so the dialog does not keep text from a previous item.
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogLink = "";
        outer.dialogNote = "";
        outer.dialogDescription = item.description;

        Radio131087.access$5000(
                outer);
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }
}
