/*
 * Builds the launch list at runtime. For each name in SCREENS it loads the class of that name from
 * the app package and, when it is found, shows the matching TITLES entry. Tapping a row starts the
 * class at the same position.
 */
package com.selvario.kou.faouzia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/** The start: lists the audio screens that are in this build by their titles and opens the one tapped. */
public class MainActivity extends AppCompatActivity {
    /**
     * SCREENS and TITLES are parallel: entry i of one names the class and entry i of the other its
     * title string.
     */
    static final String[] SCREENS = {"Audio617410", "Audio617411", "Audio617412", "Audio617413", "Audio617414",
            "Audio617415", "Audio617416", "Audio617417", "Audio617418"};
    static final int[] TITLES = {R.string.Audio617410_activity_title, R.string.Audio617411_activity_title,
            R.string.Audio617412_activity_title, R.string.Audio617413_activity_title,
            R.string.Audio617414_activity_title, R.string.Audio617415_activity_title,
            R.string.Audio617416_activity_title, R.string.Audio617417_activity_title,
            R.string.Audio617418_activity_title};

    final List<Class<?>> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < SCREENS.length; i++) {
            try {
                // The class is added before its title, and a missing class adds neither, so
                // screens and the adapter's titles stay index-aligned.
                screens.add(Class.forName(getPackageName() + "." + SCREENS[i]));
                titles.add(getString(TITLES[i]));
            } catch (ClassNotFoundException e) {
                // not in this build
            }
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes screens directly, which holds because both lists were
                // filled in the same order.
                startActivity(new Intent(MainActivity.this, screens.get(position)));
            }
        });
        setContentView(list);
    }
}
