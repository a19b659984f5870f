/*
 * Sends game event reports to an HTTP endpoint, each on a thread of its own. register must run
 * before any report, since the senders read the stored Context for device IDs. reportData builds
 * the full device payload through RMUtil.getSign. The other senders take a JSON string from the
 * caller, enrich and re-sign it in signWithPram, and every sender posts the result through req to
 * the base address plus an action name. Responses are only logged.
 */
package com.melvonix.game;

import android.content.Context;
import android.util.Log;

import com.melvonix.game.utils.RMDeviceInfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReqConfig {
    /**
     * Null until register runs; every worker thread reads it.
     */
    private Context mCtx;

    //启动/活跃
    private static final String SDK_REPORT_DAT = "device_activity";
    //签到
    private static final String SDK_SIGN = "device_day_signup";
    //皮肤成就
    private static final String SDK_SKIN = "device_skin";
    //幸运奖励
    private static final String SDK_LUCKY = "device_skin_lucky";
    //分享奖励结算
    private static final String SDK_SHARE = "device_settlement_share";
    //奔跑结算
    private static final String SDK_RUNLEVEL = "device_run_level";
    //看视频结算
    private static final String SDK_COIN = "device_settlement_video";
    //买道具上报
    private static final String SDK_KSS = "device_item_kss";
    //皮肤获取控制
    public static final String SDK_SKINCTL = "auth";
    /**
     * The action name is appended directly to this, so it must end with a slash.
     */
    public static final String REQUEST_ADDRESS = "http://203.0.113.10:12123/index/";

    private ReqConfig() {
    }

    private static ReqConfig instance;

    public static ReqConfig getInstance() {
        if (instance == null) {
            instance = new ReqConfig();
        }
        return instance;
    }


    public void register(Context context) {
        mCtx = context;
    }


    //发送活动数据

    public void reportData(final String activeType) {
        // Each call starts a fresh thread, so reports are neither ordered nor deduplicated.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject paramJson = RMUtil.getSign(activeType, mCtx);
                // Null means the payload could not be built; the report is dropped without notice.
                if (paramJson == null) return;
                req(paramJson.toString(), SDK_REPORT_DAT);
            }
        }).start();

    }

    /**
     * This and the following senders differ only in action name; result must be a JSON object
     * string, otherwise signWithPram returns null and nothing is sent.
     */
    public void device_day_signup(final String result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject paramJson = signWithPram(result);
                if (paramJson == null) return;
                req(paramJson.toString(), SDK_SIGN);
            }
        }).start();

    }

    public void device_skin(final String result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject paramJson = signWithPram(result);
                if (paramJson == null) return;
                req(paramJson.toString(), SDK_SKIN);
            }
        }).start();

    }

    public void device_skin_lucky(final String result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject paramJson = signWithPram(result);
                if (paramJson == null) return;
                req(paramJson.toString(), SDK_LUCKY);
            }
        }).start();
    }

    public void device_settlement_share(final String result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject paramJson = signWithPram(result);
                if (paramJson == null) return;
                req(paramJson.toString(), SDK_SHARE);
            }
        }).start();
    }

    public void device_run_level(final String result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject paramJson = signWithPram(result);
                if (paramJson == null) return;
                req(paramJson.toString(), SDK_RUNLEVEL);
            }
        }).start();
    }

    public void device_settlement_video(final String result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject paramJson = signWithPram(result);
                if (paramJson == null) return;
                req(paramJson.toString(), SDK_COIN);
            }
        }).start();
    }

    public void device_item_kss(final String result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject paramJson = signWithPram(result);
                if (paramJson == null) return;
                req(paramJson.toString(), SDK_KSS);
            }
        }).start();
    }


    /**
     * Example: {"skin":[1,2]} has skin rewritten to "1,2"; the ID, appid and channel_id keys then
     * overwrite any caller values of the same name, and the sign is computed last, replacing any
     * caller-supplied sign because createSign skips that key.
     */
    public JSONObject signWithPram(String param) {
        try {
            JSONObject origJson = new JSONObject(param);
            if (origJson.has("skin")) {
                // Throws when skin is not an array, which makes the method return null.
                JSONArray array = origJson.getJSONArray("skin");
                origJson.put("skin", array.join(","));
            }
            origJson.put("imei", RMDeviceInfoUtil.getDeviceId(mCtx));
            origJson.put("androidid", RMUtil.getAndroid(mCtx));
            origJson.put("device_id", RMDeviceInfoUtil.getDeviceId(mCtx));
            origJson.put("googldadid", RMDeviceInfoUtil.getDeviceId(mCtx));
            origJson.put("appid", RMUtil.getAppid());
            origJson.put("channel_id", RMUtil.getChannel_id());
            origJson.put("sign", RMUtil.createSign(origJson));
            return origJson;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void req(String param, String action) {
        try {
            // If the system property rm.request.address is set, it replaces the base address.
            String path = System.getProperty("rm.request.address", REQUEST_ADDRESS) + action;
            URL url = new URL(path);
            Log.i("sdk 数据上报", "url =  " + url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // A timeout throws and is caught below, ending this report.
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Counted in UTF-8 bytes, while the write below uses the default charset; on Android
            // both are UTF-8, so the counts match.
            conn.setRequestProperty("Content-length", "" + param.getBytes("UTF-8").length);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Charset", "UTF-8");
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(param.getBytes());
            outputStream.flush();
            outputStream.close();
            // Blocks until the server answers or the read timeout expires.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                // Buffers the whole body in memory in 1 KB chunks until read returns -1.
                while ((len = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                inputStream.close();
                bos.close();

                Log.i("xyxGame", "数据上报获取的数据 =  " + new String(bos.toByteArray()));

            } else {
                Log.i("xyxGame", "数据上报获取错误数据");
            }
            conn.disconnect();
        } catch (Exception e) {
            // Failures are only logged; the report is not retried.
            e.printStackTrace();
            Log.i("xyxGame", "request error:" + e);
        }

    }
}
