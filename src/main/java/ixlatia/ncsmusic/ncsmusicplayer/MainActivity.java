/*
 * Launcher screen. onCreate turns the title resources into strings for a plain list, and
 * onItemClick maps the tapped position back to an entry: a screen class from SCREENS, or one of
 * two Market classes. TITLES and SCREENS share positions, so the two arrays must stay aligned.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens and the store links, the parent of every audio screen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Entry i is opened by tapping row i, whose text is TITLES[i].
     */
    private static final Class<?>[] SCREENS = {Audio250042.class, Audio250044.class,
            Audio250055.class, Audio250066.class, Audio250116.class, Audio250214.class,
            Audio250217.class, Audio250227.class, Audio250228.class};
    /**
     * Eleven titles: the nine screen titles in SCREENS order, then the two market titles at rows 9
     * and 10.
     */
    private static final int[] TITLES = {R.string.Audio250042_activity_title,
            R.string.Audio250044_activity_title, R.string.Audio250055_activity_title,
            R.string.Audio250066_activity_title, R.string.Audio250116_activity_title,
            R.string.Audio250214_activity_title, R.string.Audio250217_activity_title,
            R.string.Audio250227_activity_title, R.string.Audio250228_activity_title,
            R.string.Market208839_title, R.string.Market208857_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // ArrayAdapter shows each element's toString, so the resource ids are resolved to text
        // first.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(TITLES[i]);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: row 3 opens Audio250066, row 9 runs Market208839's intent, and row 10 runs
        // Market208857's.
        if (position < SCREENS.length)
            startActivity(new Intent(this, SCREENS[position]));
        else if (position == SCREENS.length)
            new Market208839().runIntent(this);
        else
            new Market208857().runIntent(this);
    }
}
