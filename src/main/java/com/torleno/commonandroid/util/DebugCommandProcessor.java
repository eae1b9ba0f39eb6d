package com.torleno.commonandroid.util;

import android.content.Context;
import android.util.Log;

/**
 * Runs commands typed into the search box. "$debug server NAME", NAME one of prod, pre, int, qa
 * or maint, selects the content server that ContentUpdateManager uses from its next construction.
 * Any other text changes nothing.
 */
public class DebugCommandProcessor {

    static final String COMMAND_SERVER = "$debug server ";

    public void process(Context context, String command) {

        if (!command.startsWith(COMMAND_SERVER)) {
            return;
        }
        int serverKey;
        switch (command.substring(COMMAND_SERVER.length()).trim()) {
            case "prod":
                serverKey = PrefUtil.PROD_SERVER_KEY;
                break;
            case "pre":
                serverKey = PrefUtil.PRE_SERVER_KEY;
                break;
            case "int":
                serverKey = PrefUtil.INT_SERVER_KEY;
                break;
            case "qa":
                serverKey = PrefUtil.QA_SERVER_KEY;
                break;
            case "maint":
                serverKey = PrefUtil.MAINT_SERVER_KEY;
                break;
            default:
                return;
        }
        Log.i(getClass().getSimpleName(), "server key= " + serverKey);
        PrefUtil.setValue(context, PrefUtil.SERVER_URL_KEY, serverKey);

    }
}
