/*
 * Shows one drug interaction as an HTML page in a zoomable WebView that fills the screen. The
 * caller puts an InteractionResultInfo under INTERACTION_INFO in the intent extras. onCreate reads
 * it, buildMonographHtml fills the page template from its fields, and the page is loaded with the
 * assets folder as its base so the stylesheet's font file can be found. No options menu is shown.
 */
package com.torleno.druginteractionsnative.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.torleno.druginteractionsnative.db.InteractionResultInfo;

public class MonographActivity extends Activity {

  static final String INTERACTION_INFO = "extra.interaction.info";

  WebView monographView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    Log.i(getClass().getSimpleName(), "onCreate");

    super.onCreate(savedInstanceState);

    // Get the interaction passed in by the caller
    Intent intent = getIntent();
    // The caller must have set this extra to an InteractionResultInfo; without it the activity
    // fails here before any view is built.
    InteractionResultInfo info = (InteractionResultInfo) intent.getExtras().get(INTERACTION_INFO);

    FrameLayout frame = new FrameLayout(this);

    FrameLayout.LayoutParams wvParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT);

    monographView = new WebView(this);
    monographView.getSettings().setBuiltInZoomControls(true);
    String webBuffer = buildMonographHtml(info);
    try {
      // Every plus sign becomes a space, so "a+b" shows as "a b". If the replacement or the load
      // throws, the catch loads the unchanged text instead. The asset base URL is what lets
      // url('ibmplexsans_regular.ttf') resolve.
      monographView.loadDataWithBaseURL("file:///android_asset/", webBuffer.replaceAll("\\+", " "), "text/html",
          "utf-8", null);
    } catch (Exception e) {
      monographView.loadDataWithBaseURL("file:///android_asset/", webBuffer, "text/html", "utf-8", null);
    }

    frame.addView(monographView, wvParams);

    frame.setBackgroundColor(Color.WHITE);

    this.setContentView(frame);
  }

  String buildMonographHtml(InteractionResultInfo info) {

    // "%1s" to "%6s" have no "$", so the digits are minimum widths of one, not argument indexes.
    // The six getters therefore fill the slots in the order they are passed. A null field prints
    // as "null". Values are inserted without escaping, so any HTML markup inside them is rendered.
    return String.format("<html>\n" + //
        "  <head>\n" + //
        "    <meta http-equiv='Content-Type' content='text/html; charset=iso-8859-1'>\n" + //
        "    <style>\n" + //
        "    @font-face {\n" + //
        "         font-family:'IBM Plex Sans';\n" + //
        "          src: url('ibmplexsans_regular.ttf');\n" + //
        "         }\n" + //
        "      html {\n" + //
        "        -webkit-text-size-adjust: none;\n" + //
        "      } \n" + //
        "      body {\n" + //
        "        font-family:IBM Plex Sans;\n" + //
        "        font-size:16px;\n" + //
        "      }\n" + //
        "      div {\n" + //
        "        background-color:lightGray;\n" + //
        "        text-align:center;\n" + //
        "      }\n" + //
        "    </style>\n" + //
        "    <title>Interaction</title>\n" + //
        "  </head>\n" + //
        "  <body>\n" + //
        "    <div style='padding: 10px'>\n" + //
        "       %1s\n" + //
        "    </div>\n" + //
        "    <br>\n" + //
        "    <strong>Severity:</strong> %2s <br>\n" + //
        "    <strong>Onset:</strong> %3s <br>\n" + //
        "    <strong>Documentation:</strong> %4s <br><br>\n" + //
        "    <strong>Interaction Effect:</strong> <br>%5s<br>\n" + //
        "    <br>%6s<br>\n" + //
        "  </body>\n" + //
        "</html>\n", info.getTitle(), //
        info.getSeverityDescription(), //
        info.getOnsetDescription(), //
        info.getDocQualityDescription(), //
        info.getEffect(), info.getDetails());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false keeps the options menu from being shown.
    return false;
  }

}
