/*
 * Builds its whole layout in the constructor, with the spinner above the tip line; setTextTip
 * changes only that line.
 */
package com.solvito.tiku.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

// A loading dialog: a spinner with a line of text under it.
public class MyDialog extends Dialog {
    private TextView mTip;

    public MyDialog(Context context, int theme) {
        super(context, theme);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(new ProgressBar(context));
        mTip = new TextView(context);
        layout.addView(mTip);
        setContentView(layout);
        // Back presses and outside touches do not close it; the caller has to dismiss it.
        setCancelable(false);
    }

    public void setTextTip(String tip) {
        mTip.setText(tip);
    }
}
