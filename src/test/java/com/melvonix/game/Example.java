package com.melvonix.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Not a test: does the game engine's part (register the Context, report events) so that the
// reports can be watched at stubs/ReportServer.java. See README.md for how to start it.
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void reportGameEvents() throws Exception {
        // Sends the log to stdout so the server answers the client logs show in the console.
        ShadowLog.stream = System.out;
        ReqConfig reqConfig = ReqConfig.getInstance();
        reqConfig.register(RuntimeEnvironment.getApplication());
        reqConfig.reportData("1");
        reqConfig.device_day_signup("{\"day\":2,\"reward\":100}");
        reqConfig.device_skin("{\"skin\":[1,4,6]}");
        reqConfig.device_skin_lucky("{\"skin_id\":4}");
        reqConfig.device_settlement_share("{\"coin\":50}");
        reqConfig.device_run_level("{\"level\":3,\"score\":1280}");
        reqConfig.device_settlement_video("{\"coin\":200}");
        reqConfig.device_item_kss("{\"item\":\"magnet\",\"price\":300}");
        // The reports go out asynchronously; the sleep keeps the run alive until they reach the
        // server.
        Thread.sleep(5000);
    }
}
