package com.solvito.tiku.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// The paper screen. The paper's questions lie outside this part of the app; it shows DisplayTitle.
public class DisplayPapersActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("DisplayTitle"));
        setContentView(title);
    }
}
