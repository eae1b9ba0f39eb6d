/*
 * Each time a subclass activity resumes, it may start a background thread, at most once per
 * calendar day, that asks the subclass's ContentUpdateManager whether new content exists. If it
 * does, the thread relaunches the app's launch activity in a fresh task. The day stamp is kept in
 * preferences under a fixed key. The running thread is held in a static field shared by every
 * subclass, so resumes in several activities don't start a second check.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torleno.commonandroid.util.ContentUpdateManager;
import com.torleno.commonandroid.util.DateUtil;
import com.torleno.commonandroid.util.PrefUtil;

import java.io.IOException;

/**
 * Once per day, checks in the background whether a content update is available
 * and, if so, relaunches the application to start it.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Non-null only while a check runs; the worker thread clears it itself when it ends, whether
     * the check succeeds or throws IOException.
     */
    static Thread contentCheckThread;



    @Override
    protected void onResume() {
        super.onResume();
        startDailyBackgroundContentUpdateIfNeeded();

    }



    /**
     * Today's day-of-year is stored before the server is asked, so a failed or slow check is not
     * retried until the day number changes.
     */
    private void startDailyBackgroundContentUpdateIfNeeded() {
        final int today = DateUtil.getDayOfYear();
        final int lastCheck = PrefUtil.getIntValue(getApplicationContext(), "last_server_connection_datestamp_key");
        if (lastCheck == today)
            return;
        if (null != contentCheckThread) {
            Log.i(this.getClass().getSimpleName(), "content check already started");
            return;
        }
        contentCheckThread = new Thread(new Runnable() {

            @Override
            public void run() {
                PrefUtil.setValue(getApplicationContext(), "last_server_connection_datestamp_key", today);
                ContentUpdateManager cum = getContentUpdateManager();
                try {
                    boolean avail = cum.isContentUpdateAvialable();
                    if (avail) {
                        startContentUpdate();
                    }
                    interruptContentCheckThread();

                } catch (IOException e) {
                    Log.i(this.getClass().getSimpleName(), "daily check for content update error");
                    interruptContentCheckThread();
                }

            }
        });
        contentCheckThread.start();

    }



    private void startContentUpdate() {
        final Intent originalIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // NEW_TASK with CLEAR_TASK discards the current task, so the app restarts from its launch
        // activity, where the update can begin.
        originalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(originalIntent);

    }



    private void interruptContentCheckThread() {
        if (null != contentCheckThread) {
            contentCheckThread.interrupt();
            contentCheckThread = null;
        }

    }

    protected abstract ContentUpdateManager getContentUpdateManager();

}
