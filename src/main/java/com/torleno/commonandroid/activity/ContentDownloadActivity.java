/*
 * Downloads the content database behind a splash screen and then shows the licence agreement,
 * returning RESULT_OK to the caller only once both are done. The static manager and resource ids
 * must be set through the setters before the activity starts, because onCreate and the download
 * thread read them directly. onCreate picks one of three paths: skip to the agreement, show the
 * error, or start a background download. The download thread reports progress through a
 * main-looper handler and posts its outcome back to the main thread. On success the update flags
 * are cleared before the agreement page is built, and accepting it is stored both in preferences
 * and through a DAO made from an intent extra.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.db.ApplicationStateDao;
import com.torleno.commonandroid.db.ContentMetadataDao;
import com.torleno.commonandroid.util.ContentMetadataUtil;
import com.torleno.commonandroid.util.ContentUpdateManager;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.commonandroid.util.StreamToFileWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Downloads the content when content_should_download_key is set, then asks for the licence
 * agreement when it has not been accepted yet. RESULT_OK only after both; an error or a declined
 * agreement finishes without it, which ends the app.
 */
public class ContentDownloadActivity extends Activity {

    /**
     * Static, so MainActivity sets them before starting this activity and other screens reach the
     * same manager.
     */
    static ContentUpdateManager contentUpdateManager;
    /**
     * Resource ids for the splash background, icon and message text; onCreate applies them
     * unchecked, so they must be set first.
     */
    static int splashResource;
    static int appIconResource;
    static int downloadMessageResource;

    /**
     * Read from the app's assets and shown as HTML in the agreement web view.
     */
    static final String EULA_ASSET = "Eula_Disclaimer.htm";

    /**
     * Lives in the download layout; it is only written while that layout is showing, before the
     * agreement page replaces it.
     */
    TextView statusMessage;
    /**
     * Stays 0 until a MSG_CONTENT_LENGTH message arrives, and while it is 0 the handler shows
     * kilobytes instead of a percentage.
     */
    int totalLength;

    public static void setContentUpdateManager(ContentUpdateManager manager) {
        contentUpdateManager = manager;
    }

    public static ContentUpdateManager getContentUpdateManager() {
        return contentUpdateManager;
    }

    public static void setSplashResource(int resourceId) {
        splashResource = resourceId;
    }

    public static void setAppIconResource(int resourceId) {
        appIconResource = resourceId;
    }

    public static void setDownloadMessageResource(int resourceId) {
        downloadMessageResource = resourceId;
    }

    /**
     * Records whether the service offers an update; a download is needed only when one was also
     * asked for (Info's update row, or a database key error).
     */
    public static boolean activityNeeded() throws IOException {
        // Requires contentUpdateManager to be set; an IOException from the check reaches the
        // caller before anything is stored.
        boolean available = contentUpdateManager.isContentUpdateAvialable();
        PrefUtil.setValue(contentUpdateManager.getContext(), PrefUtil.IS_NEW_CONTENT_UPDATE_AVAILABLE_KEY, available);
        // For example, an available update with SHOULD_UPDATE_CONTENT false stores true and
        // returns false, so the launch only records the update.
        return available && PrefUtil.getBooleanValue(contentUpdateManager.getContext(), PrefUtil.SHOULD_UPDATE_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(this.getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contentdownload_activity);
        findViewById(R.id.layout).setBackgroundResource(splashResource);
        ((ImageView) findViewById(R.id.img_appicon)).setImageResource(appIconResource);
        ((TextView) findViewById(R.id.txt_user_message)).setText(downloadMessageResource);
        statusMessage = (TextView) findViewById(R.id.status_message);
        // finish() without setResult leaves the default RESULT_CANCELED.
        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The checks run in this order, so a recorded check error is reported only when a download
        // was also requested.
        if (!PrefUtil.getBooleanValue(this, PrefUtil.CONTENT_SHOULD_DOWNLOAD_KEY)) {
            showEulaOrFinish();
        } else if (new ContentMetadataUtil().isAppHasContentCheckError(this)) {
            // The failed check is reported once; the next launch tries the service again.
            PrefUtil.setValue(this, PrefUtil.HAS_CONTENT_CHECK_ERROR_KEY, false);
            showError();
        } else {
            startDownload();
        }
    }

    private void startDownload() {
        // The handler runs on the main looper because the writer sends its messages from the
        // download thread and only the main thread may touch statusMessage.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == StreamToFileWriter.MSG_CONTENT_LENGTH) {
                    totalLength = msg.arg1;
                } else if (totalLength > 0) {
                    // 100L keeps the product in long arithmetic, since 100 times more than about
                    // 21 MB overflows an int; for example, 500000 of 2000000 bytes gives 25%.
                    // MSG_DONE also lands here and shows 100%.
                    statusMessage.setText(String.format("Downloading... %d%%", (int) (100L * msg.arg1 / totalLength)));
                } else {
                    // Without a known length, 150000 bytes shows as 146 KB, because integer
                    // division drops the remainder.
                    statusMessage.setText(String.format("Downloading... %d KB", msg.arg1 / 1024));
                }
            }
        };
        // Set before the thread starts, so the first progress messages already reach this handler.
        contentUpdateManager.setProgressHandler(handler);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false when an IOException is thrown, which leads to the error screen.
                boolean downloaded = false;
                try {
                    // A first launch asks the service for the metadata here, since MainActivity
                    // only fetches it when content exists.
                    if (ContentUpdateManager.contentInfo == null) {
                        contentUpdateManager.setContentInfo(contentUpdateManager.fetchContentUpdateMetadata());
                    }
                    downloaded = contentUpdateManager.isContentDownload();
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), "content download failed " + e.getMessage());
                }
                // Copied into a final local so the posted runnable can capture it.
                final boolean success = downloaded;
                // Posted to the main thread because both outcomes change views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            downloadCompleted();
                        } else {
                            showError();
                        }
                    }
                });
            }
        }).start();
    }

    private void downloadCompleted() {
        Log.i(this.getClass().getSimpleName(), "download completed");
        // Clearing every request and availability flag keeps the next launch from downloading
        // again or offering the same update.
        PrefUtil.clearShouldDownload(this);
        PrefUtil.setValue(this, PrefUtil.SHOULD_UPDATE_CONTENT, false);
        PrefUtil.setValue(this, PrefUtil.SHOULD_UPDATE_IF_DB_KEY_ERROR, false);
        PrefUtil.setValue(this, PrefUtil.IS_NEW_CONTENT_UPDATE_AVAILABLE_KEY, false);
        showEulaOrFinish();
    }

    /**
     * The continue button then finishes without RESULT_OK.
     */
    private void showError() {
        statusMessage.setText("");
        findViewById(R.id.error_text).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_continue).setVisibility(View.VISIBLE);
    }

    private void showEulaOrFinish() {
        // If the agreement was accepted before, the activity finishes at once with RESULT_OK.
        if (PrefUtil.getBooleanValue(this, PrefUtil.EULA_SHOW_NO_NEEDED_KEY)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        setContentView(R.layout.eula_display_screen);
        // The year token is replaced as About's Terms page does.
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            // The writer closes both the asset stream and the buffer when it is done.
            new StreamToFileWriter().write(getAssets().open(EULA_ASSET), page);
            ((WebView) findViewById(R.id.webview_eula)).loadDataWithBaseURL("file:///android_asset/",
                    page.toString("utf-8").replace(",,CURRENT_YEAR,,", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))),
                    "text/html", "utf-8", null);
        } catch (IOException e) {
            // If the page cannot be read, the web view stays empty, but both buttons still work.
            Log.e(this.getClass().getSimpleName(), "eula page " + e.getMessage());
        }
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtil.setValue(ContentDownloadActivity.this, PrefUtil.EULA_SHOW_NO_NEEDED_KEY, true);
                // Acceptance is stored in two places: in the preference that skips this page next
                // time, and in the DAO's application state.
                newApplicationStateDao().persistAskedAboutEula(true);
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining finishes without RESULT_OK, and the flag records the refusal.
                PrefUtil.setValue(ContentDownloadActivity.this, PrefUtil.EULA_DECLINE_KEY, true);
                finish();
            }
        });
    }

    /**
     * The DAO class comes from the "extra.interactions.dao.class" extra, as on the other screens;
     * it must implement both ContentMetadataDao (for setContext) and ApplicationStateDao.
     */
    private ApplicationStateDao newApplicationStateDao() {
        ContentMetadataDao dao;
        try {
            // The extra must hold a class with an accessible no-argument constructor; reflection
            // failures are rethrown unchecked, and a class that lacks either interface fails the
            // cast.
            dao = (ContentMetadataDao) ((Class) getIntent().getSerializableExtra("extra.interactions.dao.class")).newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("dao creation", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("dao creation", e);
        }
        dao.setContext(this);
        return (ApplicationStateDao) dao;
    }
}
