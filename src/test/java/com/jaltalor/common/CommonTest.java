/*
 * Tests of the common helpers: Rc4Cipher against fixed output bytes and a Base64 round trip, and
 * PermissionHelper.requestAll's one-hour throttle stored in shared preferences. They also cover
 * Dispatcher running posted and delayed work on the main looper, and AppContext's JSON field
 * mapping and dp-to-px rounding at hdpi density.
 */
package com.jaltalor.common;

import static com.jaltalor.TestSupport.pass;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.jaltalor.TestSupport;
import com.jaltalor.ad.AdResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    /**
     * Labels of Dispatcher tasks, in the order they ran.
     */
    private final List<String> ran = new ArrayList<>();
    private Dispatcher dispatcher; // a field: the Dispatcher holds its tasks only while it lives

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    @Test
    public void rc4MatchesTheKnownVectorAndRoundTripsThroughBase64() throws Exception {
        // Nine expected bytes, one for each character of "Plaintext" encrypted with "Key".
        byte[] expected = {(byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3};
        assertArrayEquals(expected, Rc4Cipher.encrypt("Plaintext", "Key", "utf-8"));

        String text = "奖励图标状态：广告配置";
        // With the app's own key, the Base64 text must hide the plaintext and decrypt back to the
        // same string.
        String sealed = Rc4Cipher.encryptToBase64(text, Rc4Cipher.key, "utf-8");
        assertFalse(sealed.contains("奖励"));
        assertEquals(text, Rc4Cipher.decryptToString(sealed, Rc4Cipher.key, "utf-8"));
    }

    @Test
    public void requestAllAsksForMissingPermissionsAtMostHourly() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // With permissions missing, the first call returns false and requests them with code 1,
        // including ACCESS_NETWORK_STATE.
        assertFalse(PermissionHelper.requestAll(activity, 1));
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, first.requestCode);
        assertTrue(Arrays.asList(first.requestedPermissions).contains(Manifest.permission.ACCESS_NETWORK_STATE));

        // Within the hour no new request is made, so the last request code stays 1.
        assertFalse(PermissionHelper.requestAll(activity, 2));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A stored time 3,600,001 ms old is one millisecond past the hour, so call 3 asks again.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("LAST_REQ_PERMISSION_TIME", System.currentTimeMillis() - 3_600_001).apply();
        assertFalse(PermissionHelper.requestAll(activity, 3));
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Once every permission is granted, the call returns true without requesting, and the last
        // code stays 3.
        shadowOf(app).grantPermissions(first.requestedPermissions);
        assertTrue(PermissionHelper.requestAll(activity, 4));
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void dispatcherRunsPostsOnTheLooperAndDelaysUntilDue() {
        List<Integer> whats = new ArrayList<>();
        // The callback records each message's what, so sent messages can be told apart from posted
        // runnables.
        dispatcher = new Dispatcher(Looper.getMainLooper(), msg -> whats.add(msg.what));

        dispatcher.post(() -> ran.add("post"));
        // post runs nothing at once; the task runs only when the main looper is idled.
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("post"), ran);

        dispatcher.postDelayed(() -> ran.add("delayed"), 1000);
        // Both deadlines are checked one millisecond either side: message 7 arrives at 500 ms, the
        // delayed task runs at 1000 ms, and both go through the looper in order.
        dispatcher.sendEmptyDelayed(7, 500);
        pass(499);
        assertEquals(1, ran.size());
        assertTrue(whats.isEmpty());
        pass(1);
        assertEquals(Arrays.asList(7), whats);
        pass(499);
        assertEquals(1, ran.size());
        pass(1);
        assertEquals(Arrays.asList("post", "delayed"), ran);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void parseJsonMapsUnderscoredNamesAndDpToPxRounds() {
        // advertiser_id in the JSON fills the advertiserId field, and the nested data object fills
        // resp.data.
        AdResp resp = (AdResp) AppContext.parseJson(
                "{\"code\":200,\"msg\":\"ok\",\"advertiser_id\":\"A1\",\"data\":{\"c12\":1}}", AdResp.class);
        assertEquals(200, resp.code);
        assertEquals("ok", resp.msg);
        assertEquals("A1", resp.advertiserId);
        assertEquals(1, resp.data.c12);
        // Empty and null input both give null rather than an empty object.
        assertNull(AppContext.parseJson("", AdResp.class));
        assertNull(AppContext.parseJson(null, AdResp.class));

        Context app = RuntimeEnvironment.getApplication();
        // The hdpi qualifier sets density to 1.5, which the rounding checks below depend on.
        assertEquals(1.5f, app.getResources().getDisplayMetrics().density, 0f);
        assertEquals(2, AppContext.dpToPx(app, 1));   // 1.5 rounds up
        assertEquals(15, AppContext.dpToPx(app, 10));
        assertEquals(0, AppContext.dpToPx(app, 0.3f)); // 0.45 rounds down
    }
}
