package com.torleno.druginteractionsnative.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.thomson.druginteractions.R;
import com.torleno.commonandroid.activity.NavContentListActivity;
import com.torleno.commonandroid.db.ContentMetadataDao;
import com.torleno.commonandroid.util.PrefUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Display the Info page for the drug interactions app.
 * It lists help, about, privacy policy, third party notices and the content update state.
 */
public class InfoActivity extends NavContentListActivity {

    /**
     * New Update title
     */
    private static final String NEW_UPDATE_AVAILABLE = "New content update is available";

    /**
     * No New Update title
     */
    private static final String NO_NEW_UPDATE = "Content is up to date";

    /**
     * Privacy Policy title
     */
    private static final String PRIVACY_POLICY = "Privacy Policy";

    /**
     * Privacy Policy Url Link
     */
    private static final String PRIVACY_POLICY_URL_LINK = "https://www.privacy-policy.example/privacy";


    /**
     * Initialize the items to be displayed within the Info page
     */
    protected void initItems() {
        List<ContentItem> items = new ArrayList<ContentItem>();
        items.add(new ContentItem("Help", null, HelpActivity.class, null, null,null));
       items.add(new ContentItem("About", null, AboutActivity.class, null, null,null));
        // This row gives a web address in the last argument instead of a local page.
        items.add(new ContentItem(PRIVACY_POLICY, null, null, null, null, PRIVACY_POLICY_URL_LINK));
        items.add(new ContentItem("Third Party Notices", null, null, "ThirdPartyNoticesAndroid.htm", null,null));

        // Only when this preference is set does the update row open InfoUpdateContentActivity.
        // Otherwise the status row has no target.
        if(PrefUtil.getBooleanValue(getBaseContext(), "new_update_available"))
        {
            items.add(new ContentItem(NEW_UPDATE_AVAILABLE, null, InfoUpdateContentActivity.class, null, null, null));
        }
        else
        {
            items.add(new ContentItem(NO_NEW_UPDATE, null, null, null, null, null));
        }


        setItems(items);
    }

    /**
     * Set the more icon and the items before the list is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Change the more icon to something a bit different
        setMoreIconResource(R.drawable.chevron_right);

        // The items and the icon are set before super.onCreate because the parent creates the list
        // there.
        initItems(); 

        super.onCreate(savedInstanceState);
    }



    /**
     * The help activity which displays instructions about the various functionalities
     * available in the Drug Interactions App.
     */
    public static class HelpActivity extends NavContentListActivity {

        /**
         * Initialize the items to be displayed within the Help page
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            List<ContentItem> items = new ArrayList<ContentItem>();
            items.add(new ContentItem("Navigation Tips", null, null, "General Navigation Tips.htm", null,null));
            items.add(new ContentItem("Frequently Asked Questions", null, null, "FAQ.htm", null,null));
            items.add(new ContentItem("Contact Support", null, null, "Contact Information.htm", null,null));
            items.add(new ContentItem("Updates and Expiration", null, null, "Update Content Help.htm", null,null));
            setItems(items);
            // The items are set before super.onCreate, in the same order InfoActivity uses.
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * This is the about screen that basically lists all the content information
     * for this application.  Here we get the information from the expiration dao and
     * present it to the user
     */
    public static class AboutActivity extends NavContentListActivity {

        /**
         * Simple onCreate method that builds the list on the fly. We will get the expiration information
         * The class to create the ContentMetadataDao instance is retrieved from the intent extras
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The parent is created first here, and the list is swapped in at the end with
            // resetListAdapter, because these items depend on package data and the DAO.
            super.onCreate(savedInstanceState);
            String version = "";
            int buildNumber = 0;
            //determine app version and build number
            try{
                PackageManager manager = this.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        this.getPackageName(), 0);
                version = info.versionName;

                info = getPackageManager().getPackageInfo(
                        getPackageName(), 0);
                buildNumber = info.versionCode;

            }catch(android.content.pm.PackageManager.NameNotFoundException e){}

            // Get the class of the ContentMetadataDao to be used to retrieve the information
            // and a representation of that class with which we can instantiate it.
            Class<ContentMetadataDao> daoClass = (Class<ContentMetadataDao>) getIntent().getExtras().get("extra.interactions.dao.class");
            // The extra must hold a Class with an accessible no-argument constructor. A missing
            // extras bundle or a failed instantiation ends the screen with an exception.
            ContentMetadataDao contentMetadataDao;

            // Create the ContentMetadataDao instance
            try {
                contentMetadataDao = daoClass.newInstance();
                contentMetadataDao.setContext(this);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("dao creation", e);
            } catch (InstantiationException e) {
                throw new RuntimeException("dao creation", e);
            }

            // Finally create all the items to display. For the TOU, make sure to replace
            // any tokens before display
            List<ContentItem> infoItems = new ArrayList<ContentItem>();
            infoItems.add(new ContentItem("Application version", version + " (" + buildNumber + ")", null, null, null,null));
            ContentItem touItem = new ContentItem("Terms and Conditions", null, null, "Eula_Disclaimer.htm", null,null);
            infoItems.add(touItem);
            // Replacing the token after the item is added still takes effect, since the list holds
            // the same item object. The token becomes the current four-digit year.
            touItem.addTokenReplacement(",,CURRENT_YEAR,,", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            infoItems.add(new ContentItem("Content version", contentMetadataDao.fetchVersion(), null, null, null,null));
            infoItems.add(new ContentItem("Content expiration", contentMetadataDao.fetchExpiration(), null, null, null,null));

            // Now we can set the items
            resetListAdapter(infoItems);
        }
    }

    /**
     * This is the activity to update content of info screen
     */
    public static class InfoUpdateContentActivity extends Activity {

        /**
         * Package name of the app whose main activity is launched
         */
        private static final String APP_PACKAGE_NAME = "com.torleno.druginteractionsnative.customer";

        /**
         * On creation, we just need to set a flag in our default preferences
         * and then load the MainActivity.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The flag is stored before the main activity is launched, so it is already set when
            // that activity starts.
            PrefUtil.setValue(getApplicationContext(), "update_content", true);

            //Launch the MainActivity of the Drug Interaction App
            Intent mainHostAppIntent = new Intent();
            // The component name is built as the package name plus ".MainActivityCustomer".
            mainHostAppIntent.setComponent(new ComponentName(APP_PACKAGE_NAME,
                    APP_PACKAGE_NAME + "." + "MainActivityCustomer"));
            mainHostAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainHostAppIntent);
        }
    }


    /**
     * Privacy Policy window
     * */
    public static class PrivacyPolicy extends NavContentListActivity {

        /**
         * Local reference to the privacy policy webview.
         */
        WebView webviewPrivacyPolicy;

        /**
         * Load the layout which contains a WebView and show the privacy policy page
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(com.torleno.commonandroid.R.layout.activity_privacy_policy);
            webviewPrivacyPolicy = (WebView) findViewById(com.torleno.commonandroid.R.id.webview_privacypolicy);
            webviewPrivacyPolicy.getSettings().setJavaScriptEnabled(true);
            webviewPrivacyPolicy.loadUrl(PRIVACY_POLICY_URL_LINK);
            setTitle(PRIVACY_POLICY);

            // Returning false keeps link navigation inside this WebView instead of handing it to
            // another app.
            webviewPrivacyPolicy.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
        
        }
    }

}
