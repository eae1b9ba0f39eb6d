package com.torleno.commonandroid.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.torleno.commonandroid.util.ContentUpdateManager;

/**
 * Joins the daily content check of BaseActivity and, when the starting intent names one, shows a
 * menu item ("extra.back.item") that returns to the screen "extra.back.activity".
 */
public class BaseBackMenuActivity extends BaseActivity {

    public static final String BACK_ITEM = "extra.back.item";
    public static final String BACK_ACTIVITY = "extra.back.activity";
    static final int MENU_ITEM_ID_BACK = 2001;

    @Override
    protected ContentUpdateManager getContentUpdateManager() {
        return ContentDownloadActivity.getContentUpdateManager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String backItem = getIntent().getStringExtra(BACK_ITEM);
        if (backItem != null) {
            menu.add(0, MENU_ITEM_ID_BACK, 0, backItem);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP closes the screens above the one returned to and keeps it as it
     * was.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ITEM_ID_BACK) {
            Intent intent = new Intent(this, (Class) getIntent().getSerializableExtra(BACK_ACTIVITY));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
