/*
 * Overrides two ContentUpdateManager getters to return fixed metadata version and content set ID
 * strings, and passes the Context unchanged to the base constructor.
 */
package com.torleno.druginteractionsnative.util;

import android.content.Context;

import com.torleno.commonandroid.util.ContentUpdateManager;

public class DrugInteractionsContentUpdateManager extends ContentUpdateManager {
    
    /**
     * Both values are compile-time string constants, so each getter call returns the same
     * identifier.
     */
    private static final String META_DATA_VERSION = "1";
    private static final String META_DATA_CONTENT_SET_ID = "102";

    public DrugInteractionsContentUpdateManager(Context context)
    {
        super(context);
    }

    @Override
    public String getMetadataVersion() {
        return META_DATA_VERSION;
    }

    @Override
    public String getMetadataContentSetId() {
        return META_DATA_CONTENT_SET_ID;
    }
}
