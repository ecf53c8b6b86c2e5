/*
 * Activity that fills its screen with one TextView showing describe(), the string form of a
 * commons-cli Options holding the single option v.
 */
package com.example.nvdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.apache.commons.cli.Options;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(describe());
        setContentView(text);
    }

    String describe() {
        return new Options().addOption("v", "verbose").toString();
    }
}
