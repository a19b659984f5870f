/*
 * Gathers device, locale, network and app descriptors into one JSON payload and signs it. getSign
 * fills the object from the small getters, the carrier and Wi-Fi probes and the three root checks,
 * then passes it to createSign. createSign sorts the keys, joins the non-empty values as key=value
 * pairs, appends the app key, lowercases the string and hashes it with md5. Every method is static
 * and the class keeps no mutable state. Several getters catch their own failures and return an
 * empty or default string.
 */
package com.melvonix.game;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvonix.game.utils.RMDeviceInfoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class RMUtil {

    /**
     * Appended only as the final appkey pair inside createSign and never put into the JSON, so it
     * affects the hash without appearing in the payload.
     */
    private static final String App_key = "YOUR_APP_KEY";
    /**
     * 应用id
     */
    public static final String App_id = "YOUR_APP_ID";

    /**
     * 版本号
     */
    public static final String App_version = "4.0";

    public static final String Channel_id = "taptap";

    //获取设备信息
    public static String getDeviceParams(Context context) {
        // Fetched up front but only used on the pre-Q branches below.
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Stays null when the app targets Q or runs on Q or later, because that branch is empty,
        // so those devices always get the fallback string.
        String imei = null;
        try {
            if (context.getApplicationInfo().targetSdkVersion>= Build.VERSION_CODES.Q || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

            }else {
                // On API 23 and later READ_PHONE_STATE must be granted at runtime, so it is
                // checked; on 22 and lower the install-time grant is assumed.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (context.checkPermission(Manifest.permission.READ_PHONE_STATE,
                            android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                        imei = telephonyManager.getDeviceId();
                    } else {
                        // 权限未获得
                    }
                } else {
                    imei = telephonyManager.getDeviceId();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null or empty IMEI, including the denied and Q-or-later cases, becomes the literal
        // "deveiceid".
        return TextUtils.isEmpty(imei) ? "deveiceid" : imei;

    }

    static String getBrand() {
        return Build.BRAND;
    }

    static String getActive_type() {
        return "0";
    }

   static String getDevice_version() {
        return Build.VERSION.RELEASE;
    }

    static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    static String getModel() {
        return Build.MODEL;
    }

    static String getApp_build() {
        return "1.1.0";
    }

    static String getApp_version() {
        return App_version;
    }

    static String getAppid() {
        return App_id;
    }

    static String getMac() {
        return "mac";
    }

    static String getAppname() {
        return "RunningMan";
    }

    static String getBundleid() {
        return "com.game.rm.an";
    }

    static String getOaid() {
        return "";
    }

    /**
     * Has no try/catch, so any exception here propagates; inside getSign it makes the whole
     * payload null.
     */
    static String getSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getSSID();
        } else {
            return "";
        }
    }

    /**
     * Unlike getDeviceParams there is no version or permission check; any exception, including a
     * SecurityException, yields "".
     */
    static String getImid(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    static String getSdk_version() {
        return "2.0.0";
    }

    /**
     * A lookup failure returns "" instead of throwing.
     */
    static String getAndroid(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    static String getChannel_id() {
        return Channel_id;
    }

    //判断手机root
    public static boolean isRoot() {
        // Short-circuits, so the file probe and the spawned process run only when the earlier
        // checks find nothing.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    //检查build标签是否包含test-keys
    static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        // Build.TAGS can be null, hence the guard.
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Returns true on the first listed path that exists; any exception while probing counts as not
     * rooted.
     */
    static boolean checkRootMethod2() {
        try {
            String su = "su";
            String[] locations = {
                    "/system/app/Superuser.apk",
                    "/sbin/" + su,
                    "/system/bin/" + su,
                    "/system/xbin/" + su,
                    "/data/local/xbin/" + su,
                    "/data/local/bin/" + su,
                    "/system/sd/xbin/" + su,
                    "/system/bin/failsafe/" + su,
                    "/data/local/" + su,
                    "/su/bin/" + su
            };
            for (String location : locations) {
                File suFile = new File(location);
                if (suFile.exists())
                    return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Treats any first line of output from which su as a found binary; if which itself is missing,
     * exec throws and the result is false.
     */
    static boolean checkRootMethod3() {
        Process process = null;
        try {
            String[] strCmd = new String[]{"/system/xbin/which", "su"};
            process = Runtime.getRuntime().exec(strCmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            // Runs on every path, including the early return, so the child process is always
            // released.
            if (process != null)
                process.destroy();
        }
    }

    public static String getNetWordType(Context context) {
        // Wi-Fi is checked first, so a device on Wi-Fi gets the Wi-Fi label even with a SIM
        // present.
        if (isWifi(context)) {
            return "无线网";
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "模拟器";
        }
        // Matched against fixed operator codes; an empty string with no SIM falls through to the
        // unknown-network label, while a null code or missing service yields the emulator label.
        String imsi = telephonyManager.getSimOperator();
        if (imsi == null) {
            return "模拟器";
        }
        if (imsi.equals("46000") || imsi.equals("46002") || imsi.equals("46007")) {
            return "中国移动";
        }
        if (imsi.equals("46001")) {
            return "中国联通";
        }
        if (imsi.equals("46003")) {
            return "中国电信";
        }
        return "未知网络";
    }

    private static boolean isWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager==null){
            return false;
        }
        // getActiveNetworkInfo returns null when offline, which counts as not Wi-Fi.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    public static JSONObject getSign(String activeType,Context context) {

        try {

            JSONObject param = new JSONObject();
            param.put("device_version", getDevice_version());
            param.put("country",getCountry());
            // device_id and googldadid both come from RMDeviceInfoUtil.getDeviceId.
            param.put("device_id", RMDeviceInfoUtil.getDeviceId(context));
            param.put("app_version", getApp_version());
            param.put("active_type", activeType);
            param.put("bundleid",getBundleid());
            param.put("language", getLanguage());
            param.put("mac", getMac());
            param.put("app_build",getApp_build());
            param.put("appname", getAppname());
            param.put("appid", getAppid());
            param.put("sdk_version", getSdk_version());
            param.put("model", getModel());
            param.put("brand", getBrand());
            param.put("channel_id", getChannel_id());
            param.put("carrier_name",getNetWordType(context));//运营商名称
            param.put("ssid", getSsid(context));
            param.put("oaid",getOaid());
            param.put("imei", getDeviceParams(context));
            param.put("androidid", getAndroid(context));
            // Stored as int 1 or 0; createSign reads it through getString, so it is signed as "1"
            // or "0".
            param.put("root", isRoot() ? 1 : 0);
            param.put("googldadid", RMDeviceInfoUtil.getDeviceId(context));
            // Must come last so the hash covers every key above; createSign skips the sign key, so
            // signing again gives the same value.
            param.put("sign", createSign(param));

            return param;
        }catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, such as an exception from getSsid, drops the whole payload; reportData
            // then sends nothing.
            return null;
        }
    }

    /**
     * Example: keys {b:"2", a:"1", c:""} sort to a, b, c; c is skipped as empty, giving
     * "&a=1&b=2", then "&appkey=" and the key are appended, the leading "&" is cut and the string
     * is lowercased before hashing. Any exception leaves the result "".
     */
    public static String createSign(JSONObject map) {
        String result = "";
        try {
            Iterator<String> it = map.keys();
            ArrayList<String> list = new ArrayList<String>();
            while (it.hasNext()) {

                list.add(it.next());

            }

            Collections.sort(list);
            StringBuilder sb = new StringBuilder();

            for (String key : list) {
                String value = map.getString(key);

                if ("sign".equals(key))
                    continue;
                if (TextUtils.isEmpty(value))
                    continue;
                sb.append("&");
                sb.append(key);
                sb.append("=");
                sb.append(value);
            }

            // 仅记录参数部分，不含密钥
            Log.i("SDK请求签名",sb.toString());

            sb.append("&");
            sb.append("appkey");
            sb.append("=");
            sb.append(App_key);

            // Lowercasing applies to values too, so values that differ only in case produce the
            // same hash.
            String src = sb.substring(1).toLowerCase();
            result = md5(src);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return result;
    }

    public static String md5(String text) {

        if (TextUtils.isEmpty(text)) {
            return "";
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes without a charset uses the platform default, which is UTF-8 on Android.
            byte[] array = md.digest(text.getBytes());
            StringBuilder strBuffer = new StringBuilder();
            for (byte b : array) {
                // b & 255 maps the signed byte to 0..255, so -1 becomes "ff" and 10 becomes "a",
                // padded to "0a" below; the output is always 32 hex characters.
                String str = Integer.toHexString(b & 255);
                str = str.length() == 1 ? "0" + str : str;
                strBuffer.append(str);

            }
            return strBuffer.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }

        // Reached only when MD5 is unavailable.
        return "";

    }

}
