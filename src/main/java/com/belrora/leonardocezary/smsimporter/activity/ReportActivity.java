package com.belrora.leonardocezary.smsimporter.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.R;

/**
 * Tells the user how to report a bug. The layout makes the e-mail address in the text tappable.
 */
public class ReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView titleView = findViewById(R.id.report_title);
        titleView.setText(Html.fromHtml("<big><b>" + getResources().getString(R.string.report_bug) + "</b></big>"));
    }
}
