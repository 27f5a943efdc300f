/*
 * Tests of AdManager's static config and reporting: requestAdConfig against a local GameServer,
 * and how each answer code sets adResponse, isAdValid and the VV_ messages to the game. They also
 * check when ad state reports are posted, how QP position states hide and restore the floating
 * view, and how counters and the uid are kept in shared preferences. The config request runs in
 * the background, so tests wait with await on the messages or on adResponse rather than on the
 * call.
 */
package com.jaltalor.ad;

import static com.jaltalor.TestSupport.await;
import static com.jaltalor.TestSupport.config;
import static com.jaltalor.TestSupport.gameMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jaltalor.TestSupport;
import com.jaltalor.TestSupport.GameServer;
import com.jaltalor.common.Logger;
import com.jaltalor.game.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * A code 200 answer with c11 and c12 both set to 1.
     */
    private static final String OK_C11_1 = "{\"code\":200,\"data\":{\"c11\":1,\"c12\":1}}";

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    @Test
    public void configAnswer200IsStoredAndSetsTheRewardIconThenTheCfgState() throws Exception {
        try (GameServer server = new GameServer(OK_C11_1)) {
            AdManager.requestAdConfig();
            // Each successful answer sends two messages in order: the reward icon state from c11,
            // then VV_CFG_STATE_1.
            await(() -> gameMessages().size() == 2);

            // The server records the request JSON it received; it must carry the package, the
            // stored uid and the listed device fields.
            JSONObject request = JSON.parseObject(server.configRequests.get(0));
            assertEquals("com.jaltalor.game", request.getString("pkg"));
            assertEquals(AdManager.getUid(), request.getString("uid"));
            assertTrue(request.keySet().containsAll(Arrays.asList("version", "sdk_int", "model", "activation")));
            assertTrue(AdManager.adResponse.valid);
            assertEquals(1, AdManager.adResponse.data.c12);
            assertEquals(Arrays.asList("VV_REWARD_ICON_1", "VV_CFG_STATE_1"), gameMessages());
        }
        try (GameServer server = new GameServer("{\"code\":200,\"data\":{\"c11\":0}}")) {
            AdManager.requestAdConfig();
            await(() -> gameMessages().size() == 4);
            // A second answer with c11 at 0 adds messages 3 and 4, which subList(2, 4) selects.
            assertEquals(Arrays.asList("VV_REWARD_ICON_0", "VV_CFG_STATE_1"), gameMessages().subList(2, 4));
        }
    }

    @Test
    public void configAnswer300IsRefusedUnlessDebug() throws Exception {
        try (GameServer server = new GameServer("{\"code\":300}")) {
            AdManager.requestAdConfig();
            await(() -> gameMessages().size() == 1);
            assertEquals("VV_CFG_STATE_-1", gameMessages().get(0));
            assertFalse(AdManager.isAdValid());

            // With Logger.isDebug on, the same code 300 answer is accepted: state 1 is sent and
            // the config counts as valid.
            Logger.isDebug = true;
            AdManager.requestAdConfig();
            await(() -> gameMessages().size() == 2);
            assertEquals("VV_CFG_STATE_1", gameMessages().get(1));
            assertTrue(AdManager.isAdValid());
        }
    }

    @Test
    public void networkErrorSetsCodeMinusOneAndSendsNoCfgState() throws Exception {
        // The first block checks that even a failed exchange reached the server exactly once
        // before code became -1.
        try (GameServer server = new GameServer(null)) {
            AdManager.requestAdConfig();
            await(() -> AdManager.adResponse.code == -1);
            assertEquals(1, server.configRequests.size());
        }
        AdManager.adResponse = new AdResp();
        int port;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening, so a
        // request sent there cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The gameapi.url property points the next config request at that closed port.
        System.setProperty("gameapi.url", "http://127.0.0.1:" + port);
        AdManager.requestAdConfig();
        await(() -> AdManager.adResponse.code == -1);

        assertFalse(AdManager.isAdValid());
        // Neither failure sends a VV_CFG_STATE message, unlike the code 300 answer.
        assertTrue(gameMessages().isEmpty());
    }

    @Test
    public void adStateIsReportedOnlyWithAValidConfigWithC01() throws Exception {
        try (GameServer server = new GameServer(OK_C11_1)) {
            // Three calls must send nothing: one with no config, one with c01 at 0, and one with a
            // config marked invalid. Only the fourth call, with a valid config and c01 at 1, is
            // posted.
            AdManager.reportAdState("none", 1, "");
            config("c01", 0);
            AdManager.reportAdState("c01-0", 1, "");
            config("c01", 1);
            AdManager.adResponse.valid = false;
            AdManager.reportAdState("invalid", 1, "");

            config("c01", 1);
            AdManager.reportAdState("ad-1", 2, "no fill");
            // After the first report arrives, another 300 ms lets any stray report land before the
            // count is checked against 1.
            await(() -> !server.reports.isEmpty());
            Thread.sleep(300);

            assertEquals(1, server.reports.size());
            JSONObject report = JSON.parseObject(server.reports.get(0));
            assertEquals("ad-1", report.getString("adid"));
            assertEquals(2, report.getIntValue("atype"));
            assertEquals("no fill", report.getString("error"));
        }
    }

    @Test
    public void qpShowingHidesTheFloatUntilTheNextReport() {
        // Building MainActivity creates the floating view looked up below.
        Robolectric.buildActivity(MainActivity.class).setup();
        View floatView = com.petterp.floatingx.a_2.a("FLOAT_SERVICE").f();
        assertEquals(View.VISIBLE, floatView.getVisibility());

        // Non-QP states leave the float visible. QP state 1 hides it and sets adShowing, and QP
        // state 4 restores both.
        AdManager.reportPosState("HFXB", 1, "", "");
        assertEquals(View.VISIBLE, floatView.getVisibility());
        AdManager.reportPosState("HFXB", 4, "", "");

        AdManager.reportPosState("QP", 1, "", "");
        assertEquals(View.INVISIBLE, floatView.getVisibility());
        assertTrue(AdManager.adShowing);

        AdManager.reportPosState("QP", 4, "", "");
        assertEquals(View.VISIBLE, floatView.getVisibility());
        assertFalse(AdManager.adShowing);
    }

    @Test
    public void countersAndUid() {
        // Counters are kept per name: two increments give 2, set overwrites and reset returns to
        // 0.
        AdManager.incrementCount("activation");
        AdManager.incrementCount("activation");
        assertEquals(2, AdManager.getCount("activation"));
        AdManager.setCount("activation", 7);
        assertEquals(7, AdManager.getCount("activation"));
        AdManager.resetCount("activation");
        assertEquals(0, AdManager.getCount("activation"));

        String uid = AdManager.getUid();
        // The uid must be a canonical UUID string, stored under "uid" in the package preferences
        // and returned unchanged on later calls.
        assertEquals(uid, UUID.fromString(uid).toString());
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(uid, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("uid", null));
        assertEquals(uid, AdManager.getUid());
    }
}
