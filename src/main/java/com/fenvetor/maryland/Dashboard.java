/*
 * Builds the launcher list from the package's declared activities when content is set up. Their
 * class names are kept in a list parallel to the displayed labels, so a tapped row maps straight
 * to the activity to start.
 */
package com.fenvetor.maryland;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen and launcher: lists the app's other activities, the stations, by their titles
 * and opens the one tapped.
 */
public class Dashboard extends AndromoActivity implements AdapterView.OnItemClickListener {

    private final List<String> classNames = new ArrayList<String>();

    @Override
    protected void setContentView() {
        List<String> titles = new ArrayList<String>();
        PackageManager pm = getPackageManager();
        try {
            // GET_ACTIVITIES includes this screen too; it is skipped by class name so it cannot
            // list itself.
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!info.name.equals(getClass().getName())) {
                    // Both lists grow together, so a row position indexes the same activity in
                    // each.
                    classNames.add(info.name);
                    titles.add(info.loadLabel(pm).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is of the app's own package; the checked exception is only rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setClassName with this context targets an activity in the app's own package.
        startActivity(new Intent().setClassName(this, classNames.get(position)));
    }
}
