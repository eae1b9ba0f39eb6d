package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torleno.commonandroid.R;

/**
 * The title and address are fixed; nothing is read from the starting intent.
 */
public class PrivacyPolicyActivity extends Activity {

    WebView webviewPrivacyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);

        String title = "Privacy Policy";
        String url = "https://www.vendor.example/privacy";
        setTitle(title);

        webviewPrivacyPolicy = (WebView) findViewById(R.id.webview_privacypolicy);
        webviewPrivacyPolicy.getSettings().setJavaScriptEnabled(true);
        webviewPrivacyPolicy.loadUrl(url);

        webviewPrivacyPolicy.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

        });
    }

    /**
     * Back steps through the WebView's page history first, and leaves the activity only when no
     * earlier page is left.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webviewPrivacyPolicy.canGoBack()) {
            webviewPrivacyPolicy.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the
        // default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

}
