/*
 * Robolectric tests of AdManager2's slot rules, run on a freshly built MainActivity. They cover
 * unit-id rotation and fallback on failed loads, reward video readiness, and native click and
 * close reports. They also cover show frequencies driven by server config keys, and the exit,
 * cold-start and hot-start flows. Results are read back in two ways: from each container's message
 * label, expected as "Ad " plus the unit id, and from log lines filtered by the helpers below.
 * Those lines give the slots asked for, the failed unit ids and the reported position states.
 * Delays are driven with pass(ms), and timings are checked one millisecond either side of each
 * deadline.
 */
package com.jaltalor.ad;

import static com.jaltalor.TestSupport.config;
import static com.jaltalor.TestSupport.freshProcess;
import static com.jaltalor.TestSupport.gameMessages;
import static com.jaltalor.TestSupport.logs;
import static com.jaltalor.TestSupport.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.res.R;
import com.jaltalor.game.MainActivity;
import com.xiaomi.ad.mediation.MMAdStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdManager2Test {
    /**
     * Unit ids per slot, numbered in rotation order; tests compare them with the ids the SDK stub
     * reports as loaded or failed.
     */
    private static final String HFXB_1 = "324c9f7b5c3932cabed3ab19e679e692";
    private static final String HFXB_2 = "8fef1ff8cde0cc493f9ba00ff08c0635";
    private static final String JL_1 = "e7803b2ce576d069d5bbb94dc88da36e";
    private static final String JL_2 = "96ad7f5465122a23820dc574ecc953eb";
    private static final String QP_1 = "8825e359f6795b3419773f375ca4cadd";
    private static final String QP_2 = "dfdab05248652d481b17b240f1a2c8ae";
    private static final String CP_1 = "5d7ec56c1cb99b46fd40ff478c053e4f";
    private static final String CP_2 = "0fcb32ca2d70da589df33434d14a6fe3";
    private static final String CP_3 = "6b0708caa5ecb215a6abf4a2b46e5bb7";

    private MainActivity activity;
    /**
     * The singleton is taken after MainActivity is built, so it works on this test's activity.
     */
    private AdManager2 ads;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ads = AdManager2.getInstance();
        // The CP and HFYS rotation counters start at 0, so those slots begin at their first id
        // unless a test presets them.
        AdManager.setCount("CPYS_SHOW", 0);
        AdManager.setCount("HFYS_SHOW", 0);
    }

    /** The label of the ad shown in the container, or null when it shows none. */
    private String adIn(int containerId) {
        TextView label = activity.findViewById(containerId).findViewById(android.R.id.message);
        return label == null ? null : label.getText().toString();
    }

    /** The slots asked for through showAd, in order, e.g. [CP, HFXB]. */
    private static List<String> shown() {
        // Only the plain "showAd SLOT" form counts; substring(7) drops "showAd ", which is 7
        // characters long.
        return logs().stream().filter(line -> line.matches("showAd [A-Z0-9]+"))
                .map(line -> line.substring(7)).collect(Collectors.toList());
    }

    /** The unit ids whose load failed, in order. */
    private static List<String> failedLoads() {
        // The unit id is taken as the second comma-separated field of each onReqFailed line.
        return logs().stream().filter(line -> line.startsWith("onReqFailed:"))
                .map(line -> line.split(",")[1]).collect(Collectors.toList());
    }

    @Test
    public void showAdStartsAtTheRotatedIdAndAdvancesTheCounter() {
        // A count of 1 selects index 1, so HFXB_2 is shown, and showing raises the counter to 2.
        AdManager.setCount("HFXB_SHOW", 1);

        ads.showAd("HFXB");
        pass(100);

        assertEquals("Ad " + HFXB_2, adIn(R.id.hfxb_container));
        assertEquals(2, AdManager.getCount("HFXB_SHOW"));
    }

    @Test
    public void failedRewardLoadTriesEachIdOfGroupOne100msApartThenReportsState2() {
        // failLoads makes every load fail; with JL_SHOW at 1 the first try is JL_2, then JL_1, and
        // then the QP ids, as asserted below.
        MMAdStub.failLoads = true;
        AdManager.setCount("JL_SHOW", 1);

        ads.showAd("JL");
        pass(0);
        // After each try, the next one is still absent at +99 ms and present at +100 ms; three
        // such steps bring the tries from 1 to 4.
        for (int tried = 1; tried < 4; tried++) {
            pass(99);
            assertEquals(tried, failedLoads().size());
            pass(1);
        }

        assertEquals(Arrays.asList(JL_2, JL_1, QP_1, QP_2), failedLoads());
        assertTrue(logs().contains("reportPosState:JL,2,,"));
        // A further second with no fifth failure shows that once all four ids have failed, the
        // slot reports state 2 and stops.
        pass(1000);
        assertEquals(4, failedLoads().size());
    }

    @Test
    public void failedInterstitialIsNotRetriedButShowsAnotherReadyId() {
        MMAdStub.failLoads = true;
        ads.showInterstitial();
        // A failed interstitial loads only CP_1 and, even after 1000 ms, no retry follows.
        pass(1000);
        assertEquals(Arrays.asList(CP_1), failedLoads());

        // YS1's preload loads CP_2 (CP_1 just failed: its reload is throttled); CP then starts at CP_3
        MMAdStub.failLoads = false;
        ads.preloadAd("YS1", 0);
        pass(100);
        MMAdStub.failLoads = true;
        // A count of 2 makes the next CP try start at CP_3; that load fails, and the already
        // loaded CP_2 is shown instead.
        AdManager.setCount("CPYS_SHOW", 2);
        ads.showInterstitial();
        pass(1000);

        // CP_2 never appears among the failures because it loaded while failLoads was off.
        assertEquals(Arrays.asList(CP_1, CP_3), failedLoads());
        assertEquals("Ad " + CP_2, adIn(R.id.cp_container));
    }

    @Test
    public void rewardVideoIsReadyOnceLoadedAndClosingItGrantsTheReward() {
        assertFalse(ads.isRewardVideoReady());
        // The reward video loads in the background and is ready about 100 ms after the activity
        // starts.
        pass(100);
        assertTrue(ads.isRewardVideoReady());

        ads.showRewardVideo();
        pass(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(gameMessages().contains("VV_REWARD_0"));

        // button1 closes the reward dialog, and VV_REWARD_0 goes to the game only after that
        // close, not when the video shows.
        dialog.findViewById(android.R.id.button1).performClick();
        pass(100);

        assertFalse(dialog.isShowing());
        assertTrue(gameMessages().contains("VV_REWARD_0"));
    }

    @Test
    public void rewardVideoAskedForWhileItLoadsInTheBackgroundShowsOnceLoaded() {
        assertFalse(ads.isRewardVideoReady());
        // Asked for before its load finished, the reward video is shown once loading completes
        // rather than being dropped.
        ads.showRewardVideo();
        pass(100);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
    }

    @Test
    public void nativeAdsReportClicksAs4AndClosesAs3() {
        // Each pair is a container and the view tapped inside it: a message tap counts as a click
        // (state 4) and a button1 tap as a close (state 3). HFYS is shown by showNativeBannerAds,
        // and the small-banner frame by showNativeAd1, which reports as CP.
        int[][] taps = {{R.id.hfys_container, android.R.id.message}, {R.id.ad_native_frame_small_banner, android.R.id.message},
                {R.id.hfys_container, android.R.id.button1}, {R.id.ad_native_frame_small_banner, android.R.id.button1}};
        for (int i = 0; i < taps.length; i++) {
            if (i == 2) BaseAd.lastShowTimes.clear(); // past the native banner's cooldown
            if (taps[i][0] == R.id.hfys_container) ads.showNativeBannerAds();
            else ads.showNativeAd1();
            pass(100);
            activity.findViewById(taps[i][0]).findViewById(taps[i][1]).performClick();
            pass(100);
        }

        // substring(15, length - 2) strips the 15-character "reportPosState:" prefix and the
        // trailing ",,", leaving for example "HFYS,4".
        assertEquals(Arrays.asList("HFYS,4", "CP,4", "HFYS,3", "CP,3"), logs().stream()
                .filter(line -> line.matches("reportPosState:\\w+,[34],,"))
                .map(line -> line.substring(15, line.length() - 2)).collect(Collectors.toList()));
    }

    @Test
    public void bannerWithoutAContainerStillLoads() {
        // With a null container, update() still loads the banner, and it is ready after 100 ms.
        BannerAd banner = new BannerAd("HFXB", HFXB_1, 300000L, null);
        banner.update();
        pass(100);
        assertTrue(banner.isReady());
    }

    @Test
    public void fullScreenShowsEveryIntervalPlusOneRequestsOffAtMinusOneAlwaysWithoutConfig() throws Exception {
        // quanPingInterval is private, so it is set through reflection; c03 at 1 keeps the slot
        // switched on.
        Field interval = AdManager2.class.getDeclaredField("quanPingInterval");
        interval.setAccessible(true);
        config("c03", 1);

        // With an interval of 1, the first call is refused and the second shows QP, so a show
        // comes every interval + 1 calls.
        interval.set(ads, 1);
        assertFalse(ads.showFullScreen(false));
        assertEquals(Arrays.asList(), shown());
        assertTrue(ads.showFullScreen(false));
        assertEquals(Arrays.asList("QP"), shown());

        // An interval of -1 refuses every call, and nothing new is shown.
        interval.set(ads, -1);
        assertFalse(ads.showFullScreen(false));
        assertFalse(ads.showFullScreen(false));
        assertEquals(Arrays.asList("QP"), shown());

        // A fresh AdResp replaces the server config, and then every call shows QP whatever the
        // interval.
        AdManager.adResponse = new AdResp();
        assertTrue(ads.showFullScreen(false));
        assertTrue(ads.showFullScreen(false));
        assertEquals(Arrays.asList("QP", "QP", "QP"), shown());
    }

    @Test
    public void showMoreRepeatsTheInterstitialAfterC09ShowsElseShowsThePendingAd() throws Exception {
        // c09 at 2 and three interstitials already shown make showMore repeat CP 500 ms later:
        // nothing shows at 499 ms and CP shows at 500 ms, while the pending HFXB waits.
        config("c03", 1, "c09", 2);
        for (int i = 0; i < 3; i++) ads.showInterstitial();
        ads.setPendingAd("HFXB");

        ads.showMore();
        pass(499);
        assertEquals(Arrays.asList("CP", "CP", "CP"), shown());
        pass(1);
        assertEquals(Arrays.asList("CP", "CP", "CP", "CP"), shown());

        // the count and the pending ad were reset: nothing pending to show now
        ads.showMore();
        pass(600);
        assertEquals(4, shown().size());

        // After the reset, a newly set pending HFXB is what showMore shows.
        ads.setPendingAd("HFXB");
        ads.showMore();
        pass(600);
        assertEquals(Arrays.asList("CP", "CP", "CP", "CP", "HFXB"), shown());
    }

    @Test
    public void exitShowsTheInterstitialOnOddExitsWhenC12IsOn() throws Exception {
        // With c12 at 1, the first exit returns true and shows CP along with the exit-tip dialog.
        // The second exit returns false, opens a new dialog and shows no CP. With c12 at 0, no
        // exit shows CP.
        config("c03", 1, "c12", 1);
        String tip = activity.getString(R.string.exit_tip);

        assertTrue(ads.exitGame());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tip, shadowOf(first).getMessage().toString());
        assertEquals(Arrays.asList("CP"), shown());

        assertFalse(ads.exitGame());
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        assertEquals(tip, shadowOf(second).getMessage().toString());
        assertEquals(Arrays.asList("CP"), shown());

        config("c03", 1, "c12", 0);
        assertFalse(ads.exitGame());
        assertNotSame(second, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("CP"), shown());
    }

    @Test
    public void serverSwitchesTurnTheirSlotsOffAndOn() throws Exception {
        // With c03, c04 and c05 at 0, none of the four show calls reaches showAd. Turning them on
        // yields CP, YS1, HFYS and HFDB in call order.
        config("c03", 0, "c04", 0, "c05", 0);
        ads.showInterstitial();
        ads.showNativeAd1();
        ads.showNativeBannerAds();
        ads.showBigBanner();
        assertEquals(Arrays.asList(), shown());

        config("c03", 1, "c04", 1, "c05", 1);
        ads.showInterstitial();
        ads.showNativeAd1();
        ads.showNativeBannerAds();
        ads.showBigBanner();
        assertEquals(Arrays.asList("CP", "YS1", "HFYS", "HFDB"), shown());
    }

    @Test
    public void showNextAdShowsThePendingAdOnce() {
        // ZXJL is not shown through showAd; it goes to the game as a VV_SHOW_ZXJL message. A
        // second showNextAd sends nothing because the pending ad was used up.
        ads.setPendingAd("ZXJL");
        ads.showNextAd();
        ads.showNextAd();
        assertEquals(1, gameMessages().stream().filter("VV_SHOW_ZXJL"::equals).count());

        // HFXB is shown through showAd once across two calls, in its container with HFXB_1.
        ads.setPendingAd("HFXB");
        ads.showNextAd();
        ads.showNextAd();
        pass(100);
        assertEquals(Arrays.asList("HFXB"), shown());
        assertEquals("Ad " + HFXB_1, adIn(R.id.hfxb_container));
    }

    @Test
    public void hideAdResetsTheShownAdOfThatSlotOrOfAnyInterstitialType() {
        ads.showSmallBanner();
        ads.showNativeAd1();
        pass(100);
        assertEquals("Ad " + HFXB_1, adIn(R.id.hfxb_container));
        assertEquals("Ad " + CP_1, adIn(R.id.ad_native_frame_small_banner));

        // Hiding HFXB empties its container and makes it INVISIBLE, while the CP native ad in the
        // other frame stays.
        ads.hideAd("HFXB");
        ViewGroup banner = activity.findViewById(R.id.hfxb_container);
        assertEquals(0, banner.getChildCount());
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals("Ad " + CP_1, adIn(R.id.ad_native_frame_small_banner));

        // a YS1 ad's own slot is CP, hidden under the name YS1 as well
        ads.hideAd("YS1");
        assertNull(adIn(R.id.ad_native_frame_small_banner));
    }

    @Test
    public void coldStartShowsTheIconAndBanner10sLaterAndHotStartShowsAgainAfter1s() {
        // Cold start shows CP at once and adds XFTB and HFXB at 10 s. At 100 + 9899 = 9999 ms only
        // CP has been asked for; at 10100 ms all three have.
        ads.showColdStartAd();
        pass(100);
        assertEquals("Ad " + CP_1, adIn(R.id.cp_container));
        pass(9899);
        assertEquals(Arrays.asList("CP"), shown());
        pass(101);
        assertEquals(Arrays.asList("CP", "XFTB", "HFXB"), shown());
        assertEquals("Ad " + HFXB_1, adIn(R.id.hfxb_container));
        View icon = com.petterp.floatingx.a_2.a("XFTB").f();
        assertTrue(((TextView) icon.findViewById(android.R.id.message)).getText().toString().startsWith("Ad "));

        // Hot start empties both containers immediately and shows all three again at 1 s: at 999
        // ms there are still 3 shows, and at 1100 ms there are 6.
        ads.showHotStartAd();
        assertNull(adIn(R.id.hfxb_container));
        assertNull(adIn(R.id.cp_container));
        pass(999);
        assertEquals(3, shown().size());
        pass(101);
        assertEquals(Arrays.asList("CP", "XFTB", "HFXB", "CP", "XFTB", "HFXB"), shown());
        assertTrue(adIn(R.id.hfxb_container).startsWith("Ad "));
    }
}
