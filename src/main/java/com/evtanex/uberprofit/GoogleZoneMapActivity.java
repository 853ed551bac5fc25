/*
 * Shows one centered white notice on a dark background in place of a map. onCreate builds the
 * TextView in code with no layout resource, and the screen has nothing else to interact with.
 */
package com.evtanex.uberprofit;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class GoogleZoneMapActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setText("Google Maps a fost scos din SmartDrive Lite. Zonele se calculeaza local, fara API key.");
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(40, 40, 40, 40);
        tv.setBackgroundColor(Color.rgb(8, 16, 28));
        setContentView(tv);
    }
}
