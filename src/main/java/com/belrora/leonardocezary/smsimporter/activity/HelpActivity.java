/*
 * Presents a two-row list of import help topics, one for devices with an SD card and one without,
 * and opens the detailed help screen for the tapped row. Row texts and icons are two parallel
 * arrays, matched by index and passed to HelpAdapter together. A tap maps the row position to a
 * boolean extra, which HelpExplainedActivity reads to choose its text. The menu opens the about,
 * bug report and legal screens and keeps this screen on the back stack.
 */
package com.belrora.leonardocezary.smsimporter.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.R;
import com.belrora.leonardocezary.smsimporter.activity.adapter.HelpAdapter;

public class HelpActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private ListView listView;
    private TextView titleView;

    private Resources resources;

    /**
     * Paired by index with optionText in onCreate: index 0 is the SD card row and index 1 is the
     * row without one.
     */
    private Integer[] optionIcons =
            {
                    R.drawable.sdcard, R.drawable.without_sdcard
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        resources = getResources();
        // Built after resources is set, because both strings are read from it.
        String[] optionText =
                {
                        resources.getString(R.string.with_sd), resources.getString(R.string.without_sd)
                };
        titleView = findViewById(R.id.item);
        titleView.setText(resources.getString(R.string.help_import_title));
        HelpAdapter adapter = new HelpAdapter(this, optionText, optionIcons);
        listView = findViewById(R.id.my_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent;
                // ListView Clicked item index
                switch (position) {
                    case 0:
                        intent = new Intent(HelpActivity.this, HelpExplainedActivity.class);
                        // The key must match the one HelpExplainedActivity reads; true selects the
                        // SD card help text.
                        intent.putExtra("isSDCard", true);
                        startActivityForResult(intent, 1);
                        break;
                    case 1:
                        intent = new Intent(HelpActivity.this, HelpExplainedActivity.class);
                        intent.putExtra("isSDCard", false);
                        startActivityForResult(intent, 1);
                        break;
                }
            }

        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        Intent intent;

        // None of these branches calls finish(), so back returns to this list.
        if(id == R.id.action_about) {
            intent = new Intent(HelpActivity.this, AboutActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }

        if(id == R.id.action_report_bug) {
            intent = new Intent(HelpActivity.this, ReportActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }

        if(id == R.id.action_legal) {
            intent = new Intent(HelpActivity.this, LegalActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
