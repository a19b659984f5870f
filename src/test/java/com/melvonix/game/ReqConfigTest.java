/*
 * Robolectric tests for ReqConfig's reports, which point the client at a MockWebServer through the
 * rm.request.address property before the context is registered. Reports are sent off the test
 * thread, so nextReport queues a reply, checks the path, method and signature, and then waits for
 * the client to log that reply. The tests cover the activity report's device fields, each event's
 * action path and merged fields, array joining, and input that cannot be signed.
 */
package com.melvonix.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.melvonix.game.utils.RMDeviceInfoUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReqConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The singleton is shared across tests, so register runs again in every setUp with that test's
     * server address.
     */
    private final ReqConfig reqConfig = ReqConfig.getInstance();
    private MockWebServer server;
    /**
     * Counts the replies the client should have logged so far under the xyxGame tag; nextReport
     * expects exactly this many log entries.
     */
    private int answers;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // The property is set before register, and the assertions expect every request at /index/
        // followed by the action name.
        System.setProperty("rm.request.address", server.url("/index/").toString());
        reqConfig.register(context);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("rm.request.address");
        server.shutdown();
    }

    private JSONObject nextReport(String action) throws Exception {
        // The default dispatcher waits for a queued response, so a request that arrived before
        // this line still gets this body.
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/index/" + action, request.getPath());
        assertEquals("POST", request.getMethod());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        // The sign sent must equal one recomputed from the body's own fields, so the client and
        // RMUtil.createSign have to agree.
        assertEquals(RMUtil.createSign(body), body.getString("sign"));
        // 等客户端读完并记录服务器的应答
        answers++;
        // Polls up to 200 times at 50 ms, about 10 seconds, until the log count reaches the number
        // of answers given so far.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("xyxGame").size() < answers; i++) {
            Thread.sleep(50);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("xyxGame");
        assertEquals(answers, logs.size());
        // The message must match exactly, including the two spaces after the equals sign.
        assertEquals("数据上报获取的数据 =  {\"code\":0}", logs.get(answers - 1).msg);
        return body;
    }

    @Test
    public void activityReportCarriesDeviceFieldsAndSign() throws Exception {
        reqConfig.reportData("1");
        JSONObject body = nextReport("device_activity");
        assertEquals("1", body.getString("active_type"));
        // The same device id is expected both as device_id and as googldadid.
        assertEquals(RMDeviceInfoUtil.getDeviceId(context), body.getString("device_id"));
        assertEquals(RMDeviceInfoUtil.getDeviceId(context), body.getString("googldadid"));
        assertEquals(RMUtil.getModel(), body.getString("model"));
        assertEquals(RMUtil.App_id, body.getString("appid"));
        assertEquals(RMUtil.Channel_id, body.getString("channel_id"));
        assertEquals(RMUtil.getNetWordType(context), body.getString("carrier_name"));
        assertEquals(0, body.getInt("root"));
    }

    @Test
    public void eachEventReportGoesToItsOwnAction() throws Exception {
        // LinkedHashMap keeps insertion order, and each nextReport finishes before the next report
        // starts, so requests are matched one at a time.
        Map<String, Consumer<String>> reports = new LinkedHashMap<>();
        reports.put("device_day_signup", reqConfig::device_day_signup);
        reports.put("device_skin", reqConfig::device_skin);
        reports.put("device_skin_lucky", reqConfig::device_skin_lucky);
        reports.put("device_settlement_share", reqConfig::device_settlement_share);
        reports.put("device_run_level", reqConfig::device_run_level);
        reports.put("device_settlement_video", reqConfig::device_settlement_video);
        reports.put("device_item_kss", reqConfig::device_item_kss);
        String deviceId = RMDeviceInfoUtil.getDeviceId(context);
        for (Map.Entry<String, Consumer<String>> report : reports.entrySet()) {
            // The same payload goes to every event; its level and coin must appear in the body
            // beside imei, device_id and googldadid, all set to the device id.
            report.getValue().accept("{\"level\":\"3\",\"coin\":120}");
            JSONObject body = nextReport(report.getKey());
            assertEquals("3", body.getString("level"));
            assertEquals(120, body.getInt("coin"));
            assertEquals(deviceId, body.getString("imei"));
            assertEquals(deviceId, body.getString("device_id"));
            assertEquals(deviceId, body.getString("googldadid"));
            assertEquals(RMUtil.App_id, body.getString("appid"));
            assertEquals(RMUtil.Channel_id, body.getString("channel_id"));
        }
    }

    @Test
    public void skinArrayIsJoinedAndEmptyFieldIsSentOutsideTheSign() throws Exception {
        reqConfig.device_skin("{\"skin\":[3,7,12],\"remark\":\"\"}");
        JSONObject body = nextReport("device_skin");
        // The array [3,7,12] arrives as the comma-joined string 3,7,12.
        assertEquals("3,7,12", body.getString("skin"));
        assertEquals("", body.getString("remark"));
        // With remark removed the sign still matches, which shows the empty field was not part of
        // it.
        body.remove("remark");
        assertEquals(RMUtil.createSign(body), body.getString("sign"));
    }

    @Test
    public void reportThatCannotBeSignedEndsItsThreadWithoutCrash() throws Exception {
        // Collects any exception that escapes a report thread, and records the threads that
        // already exist so only the new report threads are joined afterwards.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try {
            // First case is a payload that is not JSON; the second removes the Wi-Fi state
            // permission before an activity report.
            reqConfig.device_day_signup("not json");
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
            reqConfig.reportData("1");
            // Each new thread gets up to 10 seconds to finish, so the checks below run after both
            // reports have ended.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread)) {
                    thread.join(10000);
                }
            }
        } finally {
            // The previous handler is restored even when the block throws, so other tests keep
            // normal crash handling.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
        // The server received no request, so both reports stopped before sending.
        assertEquals(0, server.getRequestCount());
    }
}
