/*
 * Robolectric tests of the launcher's privacy-agreement screen. Each test starts the app from its
 * launch intent and checks three things: whether the agreement layout shows, which activity starts
 * next, and what agreeing or disagreeing stores, logs and sends. setUp calls
 * TestSupport.freshProcess before every test, and tests that change App.PACK_TYPE or the stored
 * flag set it themselves before launching. Tests that press agree wrap the launch in a GameServer.
 * That gives the config request triggered by agreeing a local endpoint, whose recorded requests
 * are read afterwards.
 */
package com.jaltalor.activity;

import static com.jaltalor.TestSupport.await;
import static com.jaltalor.TestSupport.gameMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.res.R;
import com.jaltalor.TestSupport;
import com.jaltalor.TestSupport.GameServer;
import com.jaltalor.ad.AdManager;
import com.jaltalor.ad.AdManager2;
import com.jaltalor.game.App;
import com.jaltalor.game.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The Robolectric application, used both to read the launch intent and to read or write the
     * shared preferences named after the package.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes the intent the package manager reports as the launcher entry and asserts that it
     * targets SplashActivity, so every launch also checks the manifest. It then builds the
     * activity with setup(), which runs it through create, start and resume before returning it.
     */
    private Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void firstStartShowsTheAgreementWithBothLinks() {
        Activity splash = launch();

        assertEquals(View.VISIBLE, splash.findViewById(R.id.showLayout).getVisibility());
        CharSequence text = ((TextView) splash.findViewById(R.id.privacy_text)).getText();
        // The test expects exactly two spans, the user agreement first and the privacy policy
        // second.
        ClickableSpan[] links = ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("《用户协议》", linkText(text, links[0]));
        assertEquals("《隐私政策》", linkText(text, links[1]));
        // No started activity means the splash waits for the user's answer instead of moving on to
        // MainActivity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * Cuts the visible words a span covers out of the text by its start and end offsets; the cast
     * fails if the TextView holds text without spans.
     */
    private static String linkText(CharSequence text, ClickableSpan link) {
        Spanned spanned = (Spanned) text;
        return text.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString();
    }

    @Test
    public void agreementIsSkippedOnceStoredOrOnPackTypeZero() {
        // Key privacy_has_agreed in the package-named preferences is the same flag the agree test
        // later reads back after a click.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("privacy_has_agreed", true).apply();
        Activity stored = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(stored).getNextStartedActivity().getComponent().getClassName());
        assertTrue(stored.isFinishing());

        // Clearing the preferences removes the stored flag, so the second launch can skip the
        // agreement only because PACK_TYPE is 0.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().apply();
        App.PACK_TYPE = 0;
        Activity packZero = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(packZero).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeShowsTheAlertAndStays() {
        Activity splash = launch();

        splash.findViewById(R.id.button_disagree).performClick();

        // The disagree answer is a toast with the alert1 string, and the screen neither finishes
        // nor opens another activity.
        assertEquals(app.getString(R.string.alert1), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void agreeStoresItStartsTheSdkRequestsTheConfigAndEntersTheGame() throws Exception {
        // A code 300 answer makes the config request fail, which the game later receives as
        // VV_CFG_STATE_-1.
        try (GameServer server = new GameServer("{\"code\":300}")) {
            Activity splash = launch();

            splash.findViewById(R.id.button_agree).performClick();

            assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                    .getBoolean("privacy_has_agreed", false));
            // The first line logged under that SDK tag must mention onUserAgreed, showing the SDK
            // was told of the agreement.
            assertTrue(ShadowLog.getLogsForTag("MiCommplatform").get(0).msg.contains("onUserAgreed"));
            // Agreeing hands this splash activity to AdManager2 and sets AdManager.tag to the
            // stored uid.
            assertSame(splash, AdManager2.getInstance().getActivity());
            assertEquals(AdManager.getUid(), AdManager.tag);
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
            // The config request runs in the background, so await polls until the failure state
            // reaches the game.
            await(() -> gameMessages().contains("VV_CFG_STATE_-1"));
            assertTrue(server.configRequests.get(0).contains("\"pkg\":\"com.jaltalor.game\""));
        }
    }

    @Test
    public void agreeOnPackTypeOneRequestsNoConfig() throws Exception {
        App.PACK_TYPE = 1;
        try (GameServer server = new GameServer("{\"code\":200}")) {
            launch().findViewById(R.id.button_agree).performClick();
            // 300 ms of real time plus 100 ms on the looper give a background request time to
            // reach the server, so an empty list means no request was sent, not merely that it was
            // late.
            Thread.sleep(300);
            TestSupport.pass(100);
            assertTrue(server.configRequests.isEmpty());
        }
    }

    @Test
    public void agreementLinkOpensItsPageInWebActivity() throws Exception {
        Activity splash = launch();
        TextView textView = splash.findViewById(R.id.privacy_text);
        Spanned text = (Spanned) textView.getText();

        // Span 1 is the privacy policy link; its click starts WebActivity with the page URL in the
        // "url" extra.
        text.getSpans(0, text.length(), ClickableSpan.class)[1].onClick(textView);

        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        String url = app.getString(R.string.userPrivacyPolicy);
        assertEquals(url, intent.getStringExtra("url"));
        Activity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The WebView is expected to be the first child of WebActivity's content view.
        WebView webView = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("隐私政策"));
        }
    }
}
