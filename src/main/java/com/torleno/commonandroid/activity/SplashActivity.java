/*
 * Shows a full-screen layout whose resource id arrives as an Integer extra under KEY_SPLASH_ID,
 * then closes itself after DISPLAY_TIME_MS. The caller must supply that extra, since a missing one
 * throws in onCreate.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.widget.ImageView;

public class SplashActivity extends Activity {

    public static final int DISPLAY_TIME_MS = 2000;
    public static final String KEY_SPLASH_ID = "extra.splash";

    int splashResourceId;

    protected ImageView.ScaleType getScaleType() {
        return ImageView.ScaleType.FIT_CENTER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(this.getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        splashResourceId = (Integer) intent.getExtras().get(KEY_SPLASH_ID);
        setContentView(splashResourceId);

        finishActivity();
    }

    /*
     * Registers a handler that closes the splash screen after DISPLAY_TIME_MS
     */
    private void finishActivity() {
        // The Handler binds to the looper of the thread running onCreate, the main thread, so
        // finish runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DISPLAY_TIME_MS);
    }


     @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // do nothing
        return false;
     }
 
}
