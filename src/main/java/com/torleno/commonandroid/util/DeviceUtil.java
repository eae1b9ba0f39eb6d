package com.torleno.commonandroid.util;

import android.content.Context;
import android.util.TypedValue;

import java.util.UUID;

public class DeviceUtil {

    /**
     * The id is part of the database key and of the cryptor key, so it is made once and kept under
     * PrefUtil.UNIQUE_ID; every later call and launch returns the same value.
     */
    public static synchronized String getDeviceId(Context context) {

        String deviceId = PrefUtil.getStringValue(context, PrefUtil.UNIQUE_ID);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            PrefUtil.setValue(context, PrefUtil.UNIQUE_ID, deviceId);
        }
        return deviceId;

    }

    /**
     * @return display width in pixels
     */
    public int getDisplayWidth(Context context) {

        return context.getResources().getDisplayMetrics().widthPixels;

    }

    /**
     * @return display height in pixels
     */
    public int getDisplayHeight(Context context) {

        return context.getResources().getDisplayMetrics().heightPixels;

    }

    /**
     * @return pixels for the given density-independent size
     */
    public float convertDeviceIndependentToPhysical(Context context, float dip) {

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());

    }
}
