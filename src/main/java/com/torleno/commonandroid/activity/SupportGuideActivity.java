/*
 * Loads the page named by the url extra in a WebView with JavaScript on, titled Support, and keeps
 * a Loading dialog up while a page loads. The launch intent must carry extras, or getExtras
 * returns null and onCreate throws.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torleno.commonandroid.R;

public class SupportGuideActivity extends Activity {

    WebView webviewSupportGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_guide);

        Intent intent = getIntent();
        String url = (String) intent.getExtras().get("url");

        webviewSupportGuide = (WebView) findViewById(R.id.webview_support);
        WebSettings webSettings = webviewSupportGuide.getSettings();
        webSettings.setJavaScriptEnabled(true);


        webviewSupportGuide.setAccessibilityDelegate(new View.AccessibilityDelegate());
        webviewSupportGuide.loadUrl(url);
        setTitle("Support");

        webviewSupportGuide.setWebViewClient(new WebViewClient() {

            // At most one dialog shows at a time: a page start while a dialog is open, such as a
            // redirect, reuses it. A finish or an error dismisses it and resets the field, so the
            // next load shows a new one.
            private ProgressDialog mProgress;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mProgress == null) {
                    mProgress = new ProgressDialog(SupportGuideActivity.this);
                    mProgress.setMessage("Loading...");
                    mProgress.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mProgress !=null) {
                    mProgress.dismiss();
                    mProgress =null;
                }

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This callback also fires for failed subresources, so the dialog can close before
                // the main page finishes; onPageFinished then finds null and does nothing.
                super.onReceivedError(view, request, error);
                if (mProgress !=null) {
                    mProgress.dismiss();
                    mProgress =null;
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow every link itself instead of handing it
                // to another app.
                return false;
            }

        });
    }
}
