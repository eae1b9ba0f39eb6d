/*
 * Shows a list of labelled rows and, when one is tapped, opens whatever that row's ContentItem
 * points to. The host fills contentItems through setItems or resetListAdapter. getListAdapter
 * wraps the list in an ItemListAdapter and a fresh ListView, and getRelativeLayout then places
 * that ListView in the content view, so these two must run in that order. Each row is an ItemView
 * that shows left and right text, plus a chevron when the item has a target. Targets are tried in
 * a fixed order: another activity, a bundled HTML asset, inline HTML, then a URL; the HTML cases
 * open the nested HtmlActivity in a WebView.
 */
package com.torleno.commonandroid.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.commonandroid.util.StreamToFileWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavContentListActivity extends BaseBackMenuActivity 
implements AdapterView.OnItemClickListener
{
    
    /**
     * Extra key for the screen title. onCreate reads it, and each intent that starts a row's own
     * activity sets it, so the next screen shows the tapped row's label as its title.
     */
    final static String TITLE = "extra.title";  
    /**
     * Shared by every ItemView, which reads it when it is constructed; onCreate sets it before any
     * row is built.
     */
    static int moreIconId;
    
    ListView itemListView;
    ItemListAdapter itemListAdapter;
    
    /**
     * onItemClick maps a tapped position straight into this list, so its row order must match the
     * adapter's. It stays null until the host sets it, and the adapter then reports zero rows.
     */
    List<ContentItem> contentItems;
    
    /**
     * One row: left is the label and right an optional value. Only one target is used, picked by
     * onItemClick's order even when several are set.
     */
    public static class ContentItem
    {
        Class activityClass;
        String leftSideValue, rightSideValue, htmlAssetName,htmlContent;
        /**
         * Created on the first addTokenReplacement, so it stays null for items without tokens, and
         * HtmlActivity then gets no token map.
         */
        Map<String, String> tokenReplacements;
        String urlValue;

        public ContentItem(String left, String right, Class activityClass, String htmlAssetName,String htmlContent, String url)
        {
            super();
            setLeft(left);
            setRight(right);
            setActivity(activityClass);
            setHtmlAssetName(htmlAssetName);
            setHtmlContent(htmlContent);
            setUrl(url);
        }

        public void addTokenReplacement(String token, String replacement)
        {
            if (tokenReplacements == null)
            {
                tokenReplacements = new HashMap<String, String>();
            }
            // A repeated token overwrites the earlier replacement.
            tokenReplacements.put(token, replacement);
        }

        public Map<String, String> getTokenReplacements()
        {
            return tokenReplacements;
        }

        public void setLeft(String left)
        {
            leftSideValue = left;
        }

        public String getLeft()
        {
            return leftSideValue;
        }

        public void setRight(String right)
        {
            rightSideValue = right;
        }

        public String getRight()
        {
            return rightSideValue;
        }

        public void setActivity(Class activityClass)
        {
            this.activityClass = activityClass;
        }

        public Class getActivity()
        {
            return activityClass;
        }

        public void setHtmlAssetName(String htmlAssetName)
        {
            this.htmlAssetName = htmlAssetName;
        }

        public String getHtmlAssetName()
        {
            return htmlAssetName;
        }
        
        public void setHtmlContent(String content)
        {
            this.htmlContent = content;
        }

        public String getHtmlContent()
        {
            return htmlContent;
        }

        public void setUrl(String url)
        {
            this.urlValue = url;
        }

        public String getUrl()
        {
            return urlValue;
        }
    }

    public static void setMoreIconResource(int resourceId)
    {
        moreIconId = resourceId;
    }
    
    public void setItems(List<ContentItem> items)
    {
        this.contentItems = items;
    }
    
    public List<ContentItem> getItems()
    {
        return contentItems;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(this.getClass().getSimpleName(), "onCreate");

        super.onCreate(savedInstanceState);
        // Runs on every creation, so an icon set earlier through setMoreIconResource is replaced
        // by the chevron before any rows are drawn.
        setMoreIconResource(R.drawable.chevron_right);
        // Applies a title passed in the launch extras; without one the activity keeps its default
        // title.
        getIntentWithExtras(getIntent());

        // Must come before getRelativeLayout, which adds the ListView that this call creates.
        itemListAdapter = getListAdapter(contentItems);

        setContentView(getRelativeLayout());
    }
    
    private void getIntentWithExtras(Intent intent)
    {
        if (intent != null && intent.getExtras() != null)
        {
            String title = (String) intent.getExtras().get(TITLE);
            if (title != null)
            {
                setTitle(title);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View view, int position, long id)
    {
        // position indexes contentItems directly, which holds only while the adapter's list has
        // the same rows in the same order.
        final ContentItem item = contentItems.get(position);

        // Only the first non-null target is used: activity, then asset, then inline HTML, then
        // URL. Tapping an item with none of these does nothing.
        if (item.getActivity() != null)
        {
            final Intent intent = new Intent(this, item.getActivity());

            // The caller's extras are forwarded so the next screen sees the same context; the
            // title put afterwards replaces any forwarded one.
            if (getIntent() != null && getIntent().getExtras() != null)
            {
                Bundle extras = getIntent().getExtras();
                intent.putExtras(extras);
            }

            intent.putExtra(TITLE, item.getLeft());
            startActivity(intent);
        }
        else if (item.getHtmlAssetName() != null)
        {
            // Kept in a protected method that a subclass can override; asset items may also carry
            // a token map.
            initItemFromHtmlAssetName(item);
        }
        else if (item.getHtmlContent() != null)
        {
            final Intent intent = new Intent(this, HtmlActivity.class);

            if (getIntent() != null && getIntent().getExtras() != null)
            {
                Bundle extras = getIntent().getExtras();
                intent.putExtras(extras);
            }

            // Inline HTML is passed as it is. HtmlActivity applies token replacements only to
            // asset content, so this item's tokens are not sent.
            intent.putExtra(HtmlActivity.CONTENT, item.getHtmlContent());
            intent.putExtra(HtmlActivity.TITLE, item.getLeft());
            startActivity(intent);
        } else if (item.getUrl() != null)
        {
           // Only whether the item has a URL picks this branch; the address sent is the one fixed
           // here, and PrivacyPolicyActivity loads its own page.
           Intent intent = new Intent(this, PrivacyPolicyActivity.class);
           String url = "https://www.vendor.example/privacy";
           intent.putExtra(HtmlActivity.URL, url);
           startActivity(intent);
        }
    }
    
    protected void initItemFromHtmlAssetName(ContentItem item)
    {
        final Intent intent = new Intent(this, HtmlActivity.class);

        if (getIntent() != null && getIntent().getExtras() != null)
        {
            Bundle extras = getIntent().getExtras(); 
            intent.putExtras(extras);
        }

        intent.putExtra(HtmlActivity.ASSET_NAME, item.getHtmlAssetName());
        intent.putExtra(HtmlActivity.TITLE, item.getLeft());
        if (item.getTokenReplacements() != null)
        {
            // The cast holds because addTokenReplacement only ever builds a HashMap, which is
            // Serializable; HtmlActivity reads it back under the same key.
            intent.putExtra(HtmlActivity.TOKEN_REPLACEMENTS, (Serializable) item.getTokenReplacements());
        }

        startActivity(intent);
       
    }
    
    
    AppCompatTextView bottomTextView;


    public RelativeLayout getRelativeLayout() {
        // A new text view is made on each call, and nothing in this file sets its text.
        bottomTextView = new AppCompatTextView(this) ;
        
        RelativeLayout rl = new RelativeLayout(this);

        // list view
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        lp1.setMargins(20, 0, 0, 0);
        // Android throws here if itemListView already has a parent, so each call needs a fresh
        // ListView from getListAdapter first.
        rl.addView(itemListView, lp1);

        // bottom text
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.BELOW, itemListView.getId());
        lp2.setMargins(50, 50, 50, 10);
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.addView(bottomTextView, lp2);
        
        return rl;
    }

    /**
     * Also replaces itemListView and attaches this activity as its click listener. The returned
     * adapter is bound to items itself, not to a copy.
     */
    public ItemListAdapter getListAdapter(List<ContentItem> items)
    {
        ItemListAdapter ala = new ItemListAdapter(this, items);
        
        itemListView = new ListView(this);
        itemListView.setAdapter(ala);
        itemListView.setOnItemClickListener(this);
        return ala;
    }
    
    /**
     * contentItems becomes a private copy of items, while the new adapter wraps items. At this
     * point both hold the same rows in the same order; for a three-row list, position 2 is the
     * third row in each.
     */
    public void resetListAdapter(List<ContentItem> items)
    {
        // The caller's list may be contentItems itself (getItems()); clearing it would empty both.
        if (contentItems != null && contentItems != items)
        {
            contentItems.clear();
        }
        
        // A fresh list, so later changes to the caller's list do not change what onItemClick
        // reads.
        contentItems = new ArrayList<ContentItem>();
        contentItems.addAll(items);
        itemListAdapter = getListAdapter(items);

        // Rebuilds the whole content view around the new ListView and drops the previous view
        // tree.
        setContentView(getRelativeLayout());
    }
    
    /**
     * Row view built in code: the label sits on the left, and the value sits on the right, ending
     * before a square chevron that is centred vertically at the right edge.
     */
    public static class ItemView extends RelativeLayout
    {

        AppCompatTextView leftText;
        AppCompatTextView rightText;
        ImageView moreView;
        ContentItem item;

        public ItemView(Context context)
        {
            super(context);

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            leftText = new AppCompatTextView(context);
            // Plain ints are used here: setTextSize takes sp, and the margins below are in pixels.
            leftText.setTextSize(20);
            lp1.setMargins(0, 10, 0, 10);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            addView(leftText, lp1);

            rightText = new AppCompatTextView(context);
            rightText.setTextSize(20);            
            rightText.setLines(1);
            rightText.setEllipsize(TextUtils.TruncateAt.END);
            
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // A 280-pixel left margin keeps the value clear of the label side; a longer value is
            // cut to one line ending in an ellipsis.
            lp2.setMargins(280, 10, 0, 10);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
           addView(rightText, lp2);

           DeviceUtil device = new DeviceUtil();
           // The chevron's width and height in pixels, from 24 passed through DeviceUtil's
           // conversion with this context.
           int iconSize = (int) device.convertDeviceIndependentToPhysical(context, 24);
           moreView = new ImageView(context);
           moreView.setImageResource(moreIconId );
           // The LEFT_OF rule below refers to the chevron by id, so it needs a generated id.
           moreView.setId(View.generateViewId());
           // The right text ends at the chevron, or at the right edge while the chevron is gone.
           lp2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
           // lp2 is changed after addView. The view keeps the same params object, so the new rules
           // apply at its first layout.
           lp2.addRule(RelativeLayout.LEFT_OF, moreView.getId());
           lp2.alignWithParent = true;
           RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(iconSize, iconSize);
           lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
           lp3.addRule(RelativeLayout.CENTER_VERTICAL);
           addView(moreView, lp3);
        }

        /**
         * Called on every bind, including for recycled rows, so both branches set each visibility
         * to clear the previous item's state.
         */
        public void setItem(ContentItem item)
        {
            this.item = item;
            
            leftText.setText(item.getLeft());
            if (item.getRight() != null)
            {
                rightText.setVisibility(View.VISIBLE);
                rightText.setText(item.getRight());
            }
            else
            {
                rightText.setVisibility(View.GONE);
            }
            
            // show more indicator if the item has something to open
            if (item.getActivity() != null ||
                item.getHtmlAssetName() != null ||
                item.getHtmlContent() != null ||
                item.getUrl() != null)
            {
                moreView.setVisibility(View.VISIBLE);
            }
            else
            {
                moreView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Adapter over the given list that builds ItemView rows. The -1 resource is never inflated
     * because getView makes its own views.
     */
    public static class ItemListAdapter extends ArrayAdapter<ContentItem>
    {
        Context context;
        List<ContentItem> list;

        public ItemListAdapter(Context context, List<ContentItem> objects)
        {
            super(context, -1, objects);
            this.context = context;
            this.list = objects;
        }

        @Override
        public int getCount()
        {
            // ArrayAdapter counts by calling size on its list, so a null list has to be reported
            // as empty here.
            if (list == null)
            {
                return 0;
            }
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ContentItem item = getItem(position);
            ItemView itemView = null;
            // A recycled row is reused only when it is an ItemView; any other view is replaced
            // with a new one.
            if (convertView != null && (convertView instanceof ItemView))
            {
                itemView = (ItemView) convertView;
            }
            else
            {
                itemView = new ItemView(context);
            }
            itemView.setItem(item);
            return itemView;
        }
    }

    /**
     * Shows one HTML page in a full-screen WebView, taken from a URL, a bundled asset with token
     * replacements, or inline HTML, and hands mailto links to an email app.
     */
    public static class HtmlActivity extends BaseBackMenuActivity {

        private class WebAppInterface {
            private Context mContext;

            /** Instantiate the interface and set the context */
            public WebAppInterface(Context c) {
                mContext = c;
            }

            @JavascriptInterface
            public void acceptAgreement(String incomingTitle) {
            }

            @JavascriptInterface
            public void declineAgreement(String incomingTitle) {
            }
        }

        public static final String ASSET_NAME = "asset";
        public static final String CONTENT = "content";
        public static final String TITLE = "title";
        public static final String TOKEN_REPLACEMENTS = "tokenMap";
        public static final String URL = "url";
        private static final String EULA_DISCLAIMER = "Eula_Disclaimer.htm";
        private static final int VIEW_ID_SCROLL_TO_BOTTOM = 111;

        private String assetName;


        private WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            Log.i(this.getClass().getSimpleName(), "onCreate");

            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            // getExtras is assumed non-null, so this activity must be started with extras, as
            // NavContentListActivity does.
            assetName = (String) intent.getExtras().get(ASSET_NAME);
            String content = (String) intent.getExtras().get(CONTENT);
            String title = (String) intent.getExtras().get(TITLE);
            String urlFile = (String) intent.getExtras().get(URL);
            // Unchecked cast of the serialized map; it is null when the item had no tokens.
            Map<String, String> tokenMap = (Map<String, String>) intent.getExtras().get(TOKEN_REPLACEMENTS);

            if (title != null)
            {
                setTitle(title);
            }

            FrameLayout frameLayout = new FrameLayout(this);
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp1.gravity = Gravity.CENTER_VERTICAL;
            
            // An asset name wins over inline content, and tokens are applied only to asset text;
            // getWebView then prefers urlFile over either.
            String html = assetName != null ? updateContent(getContent(assetName), tokenMap) : content;
            
            webView = getWebView(urlFile, html);
            webView.getSettings().setJavaScriptEnabled(true);

            // Page scripts reach WebAppInterface's annotated methods as window.android, for
            // example android.acceptAgreement(title).
            webView.addJavascriptInterface(new WebAppInterface(this),"android");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A mailto link opens a chooser for an email to a fixed support address
                    // instead. Returning true stops the WebView from loading it, and returning
                    // false leaves every other link to the WebView.
                    if (url.startsWith("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@vendor.example", null));
                        startActivity(Intent.createChooser(intent, "Send email..."));
                        return true;
                    }
                    return false;
                }
            });

            frameLayout.addView(webView, lp1);

            frameLayout.setBackgroundColor(Color.WHITE);

            setContentView(frameLayout);
        }

        /**
         * A non-null URL wins over content, which is otherwise loaded as it is, '+' signs included.
         */
        protected WebView getWebView(String url, String content) {
            WebView localwebView = new WebView(this);
            try {
                if (url != null) {
                    localwebView.loadUrl(url);
                } else {
                    // Using the asset folder as the base URL lets relative links and images in the
                    // HTML resolve to bundled assets.
                    localwebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
                }
            } catch (Exception ex) {
                localwebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
            }
            return localwebView;

        }

        /**
         * Keys are regular expressions and values are replacement strings, so characters such as a
         * dot, a dollar sign or a backslash act as syntax; the pair %USER% to Demo turns every
         * %USER% into Demo. Entries run in HashMap order, so overlapping tokens may resolve
         * differently.
         */
        String updateContent(String content, Map<String, String> tokenMap)
        {
            if (tokenMap == null)
            {
                return content;
            }

            for (Map.Entry<String, String> entry : tokenMap.entrySet())
            {
                content = content.replaceAll(entry.getKey(), entry.getValue());
            }
            return content;
        }

        /**
         * Reads the whole asset into memory and decodes it as UTF-8. If that fails, the exception
         * message is returned and becomes the page text.
         */
        String getContent(String assetName)
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                StreamToFileWriter writer = new StreamToFileWriter();
                writer.write(getAssets().open(assetName), baos);
                return baos.toString("utf-8");
            }
            catch (UnsupportedEncodingException e)
            {
                return e.getMessage();
            }
            catch (IOException e)
            {
                return e.getMessage();
            }
        }

        /**
         * Stores true under the decline key through PrefUtil.
         */
        private void markDeclinedEula()
        {
            PrefUtil.setValue(this, "eula_decline_key", true);
        }

        private void markAskedAboutEula()
        {
            PrefUtil.setValue(this, "eula_show_needed_key", true);
        }


    }

    

}
