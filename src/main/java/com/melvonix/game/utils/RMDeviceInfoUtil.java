/*
 * Returns a device identifier: the system ANDROID_ID when it is non-empty, otherwise a random UUID
 * generated once and kept in private shared preferences, so later calls get the same value.
 */
package com.melvonix.game.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class RMDeviceInfoUtil {

    private static final String PREFS_NAME = "rm_device_info";
    private static final String KEY_DEVICE_ID = "device_id";

    //获取设备id：优先ANDROID_ID，没有则首次生成UUID并保存
    public static synchronized String getDeviceId(Context context) {
        String androidID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidID)) {
            return androidID;
        }
        // The method is synchronized, so concurrent first calls share one generated UUID instead
        // of each saving its own.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = sp.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
