/*
 * Builds one help text for importing messages, choosing between an SD card version and a no-SD
 * card version from a boolean intent extra. onCreate first sets a large heading and then appends
 * sections to the same TextView, so the append order is the display order. Titles are wrapped in
 * HTML for size and spacing, while content strings are appended as plain text. The menu offers the
 * about, bug report and legal screens and leaves this screen on the back stack.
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

public class HelpExplainedActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private TextView contentView;

    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_explained);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        resources = getResources();

        contentView = findViewById(R.id.item);
        // setText replaces the view's text, so it must run before every append below; the trailing
        // breaks separate the heading from the intro.
        contentView.setText(Html.fromHtml("<big>" + resources.getString(R.string.help_import_title) + "</big><br><br>"));

        // Defaults to false, so a launch without the extra shows the no-SD card text.
        boolean isSDCard = getIntent().getBooleanExtra("isSDCard", false);

        if(isSDCard) {

            String introString = resources.getString(R.string.help_sd_intro);

            String transferMyDataTitle = "<br><big>" + resources.getString(R.string.help_transfer_my_data_title) + "</big><br><br>";
            String transferMyDataContent = resources.getString(R.string.help_transfer_my_data_content);

            // Three leading breaks here, against one before the transfer title, give a wider gap
            // before the second section.
            String contactsMessageTitle = "<br><br><br><big>" + resources.getString(R.string.help_contacts_message_title) + "</big><br><br>";
            String contactsMessageContent = resources.getString(R.string.help_sd_contacts_message_content);

            // The sections follow the big title in order: intro, then each title followed by its
            // content.
            contentView.append(introString);

            contentView.append(Html.fromHtml(transferMyDataTitle));
            // Content strings are appended without Html.fromHtml, so any markup in them would show
            // as literal text.
            contentView.append(transferMyDataContent);

            contentView.append(Html.fromHtml(contactsMessageTitle));
            contentView.append(contactsMessageContent);

        } else {

            String introString = resources.getString(R.string.help_no_sd_intro);

            // Only one leading break here, because this branch has no transfer section and the
            // contacts section follows the intro directly.
            String contactsMessageTitle = "<br><big>" + resources.getString(R.string.help_contacts_message_title) + "</big><br><br>";
            String contactsMessageContent = resources.getString(R.string.help_no_sd_contacts_message_content);

            contentView.append(introString);

            contentView.append(Html.fromHtml(contactsMessageTitle));
            contentView.append(contactsMessageContent);

        }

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

        // Each branch starts its target without finish(), so back returns to this help text;
        // request code 1 is not handled in this class.
        if(id == R.id.action_about) {
            intent = new Intent(HelpExplainedActivity.this, AboutActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }

        if(id == R.id.action_report_bug) {
            intent = new Intent(HelpExplainedActivity.this, ReportActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }

        if(id == R.id.action_legal) {
            intent = new Intent(HelpExplainedActivity.this, LegalActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
