/*
 * Shows a fixed about screen built from string and image resources, and offers menu jumps to the
 * bug report and legal screens. onCreate fills each view once from Resources, and nothing is
 * refreshed later. Unlike the help screens, both menu jumps finish this screen before starting the
 * next one, so back does not return here.
 */
package com.belrora.leonardocezary.smsimporter.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.R;

public class AboutActivity extends AppCompatActivity {
    private ImageView iconView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private TextView titleView;
    private TextView versionView;

    /**
     * Set in onCreate and read only there; it is null until onCreate runs.
     */
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        resources = getResources();

        iconView = findViewById(R.id.icon);
        iconView.setImageResource(R.mipmap.ic_launcher);

        versionView = findViewById(R.id.version_title);
        versionView.setText(resources.getString(R.string.app_name));
        // Only the version line is parsed as HTML, so the break and the small tag apply to it; the
        // app name above it is set as plain text.
        versionView.append(Html.fromHtml("<br><small>" + resources.getString(R.string.app_version) + "</small>"));

        titleView = findViewById(R.id.about_title);
        titleView.setText(Html.fromHtml("<big>" + resources.getString(R.string.about_title) + "</big>"));


        // The titleView field is pointed at the body view here, so after onCreate it refers to
        // R.id.item rather than to the about title.
        titleView = findViewById(R.id.item);
        titleView.setText(resources.getString(R.string.about_content));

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

        // finish() runs first so this screen leaves the back stack; request code 1 is not read
        // anywhere in this class.
        if(id == R.id.action_report_bug) {
            finish();
            intent = new Intent(AboutActivity.this, ReportActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }

        if(id == R.id.action_legal) {
            finish();
            intent = new Intent(AboutActivity.this, LegalActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
