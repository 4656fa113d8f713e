/*
 * Shows the legal screen, with a large bold title built through Html and the legal text taken from
 * resources. Its menu switches to the about or bug report screen.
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
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.R;

public class LegalActivity extends AppCompatActivity {

    private TextView titleView, itemView;
    private Resources resources;
    private String appName, appVersion;

    /**
     * Back only finishes this screen.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        resources = getResources();
        appName = resources.getString(R.string.app_name);
        appVersion = resources.getString(R.string.app_version);
        titleView = findViewById(R.id.legal_title);
        // The title string is wrapped in big and bold tags, and Html.fromHtml turns it into styled
        // text.
        titleView.setText(Html.fromHtml("<big><b>" + resources.getString(R.string.legal) + "</b></big>"));
        itemView = findViewById(R.id.legal_item);
        itemView.setText(resources.getString(R.string.legal_content));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Finishes this screen before opening the next one, so the legal screen does not stay in the
     * back stack. Any other item, including the legal entry of the shared menu, goes to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_about) {
            finish();
            Intent intent = new Intent(this, AboutActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }
        if (id == R.id.action_report_bug) {
            finish();
            Intent intent = new Intent(this, ReportActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
