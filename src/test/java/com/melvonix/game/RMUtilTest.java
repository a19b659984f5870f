/*
 * Robolectric tests for three RMUtil helpers: the request signature built from a JSON object, the
 * network label taken from connectivity and SIM operator, and the root check driven by Build tags.
 * Each test changes shadowed system state and checks the returned string or flag.
 */
package com.melvonix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RMUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signSortsKeysSkipsSignAndEmptyValuesAppendsKeyLowerCaseMd5() throws Exception {
        // Each entry tests one rule: b comes first but sorts after a, c is dropped as empty, and
        // the existing sign is excluded.
        JSONObject param = new JSONObject("{\"b\":\"Two\",\"a\":\"1\",\"c\":\"\",\"sign\":\"zz\"}");
        // md5("a=1&b=two&appkey=your_app_key"), worked out outside the code
        assertEquals("d1a3b909ccd00880486150da1627a823", RMUtil.createSign(param));
        // An empty input is expected to give an empty string, not a digest.
        assertEquals("", RMUtil.md5(""));
    }

    @Test
    public void netWorkTypeNamesWifiOrTheSimOperator() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // With no active connection the label comes from the SIM operator code; three codes map to
        // operator names and an unlisted code such as 31026 gives the unknown-network label.
        shadowOf(tm).setSimOperator("46000");
        assertEquals("中国移动", RMUtil.getNetWordType(context));
        shadowOf(tm).setSimOperator("46001");
        assertEquals("中国联通", RMUtil.getNetWordType(context));
        shadowOf(tm).setSimOperator("46003");
        assertEquals("中国电信", RMUtil.getNetWordType(context));
        shadowOf(tm).setSimOperator("31026");
        assertEquals("未知网络", RMUtil.getNetWordType(context));

        // Once a connected Wi-Fi network is active, the wireless label is returned even though the
        // SIM operator is still set.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("无线网", RMUtil.getNetWordType(context));
    }

    @Test
    public void rootFollowsTestKeysInBuildTags() {
        // Root is judged here from Build tags alone: release-keys reports false and a list
        // containing test-keys reports true.
        ShadowBuild.setTags("release-keys");
        assertFalse(RMUtil.isRoot());
        ShadowBuild.setTags("dev,test-keys");
        assertTrue(RMUtil.isRoot());
    }
}
