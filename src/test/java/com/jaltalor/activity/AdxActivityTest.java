/*
 * Runs MainActivity under Robolectric with fresh statics for each test and checks how PACK_TYPE
 * and the server switches shape the overlay: splash, close button, float ball, banner, dialogs,
 * back key, music and overlay order. Each test picks a flavour through start, which sets PACK_TYPE
 * before the activity is built, then moves looper time with pass and reads views, dialogs, logged
 * game messages and started intents. Ad views are recognised by a child tagged "ad_label" whose
 * text names the ad.
 */
package com.jaltalor.activity;

import static com.jaltalor.TestSupport.config;
import static com.jaltalor.TestSupport.gameMessages;
import static com.jaltalor.TestSupport.logs;
import static com.jaltalor.TestSupport.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.res.R;
import com.jaltalor.TestSupport;
import com.jaltalor.ad.AdManager;
import com.jaltalor.game.App;
import com.jaltalor.game.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AdxActivityTest {
    /**
     * Kept so that tests can drive pause, stop, restart and destroy on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every test begins from default statics, so switches and floats from earlier tests do not
        // leak in.
        TestSupport.freshProcess();
    }

    private void start(int packType) {
        // Set before buildActivity so that onCreate reads this test's flavour.
        App.PACK_TYPE = packType;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private int visibility(int id) {
        // Searches only inside the overlay view; an id missing there makes getVisibility throw a
        // NullPointerException.
        return activity.overlayView.findViewById(id).getVisibility();
    }

    private static View floatBall() {
        return com.petterp.floatingx.a_2.a("FLOAT_SERVICE").f();
    }

    private static String adText(View container) {
        View label = container.findViewWithTag("ad_label");
        // Null when the container holds no tagged label, that is, when no ad was rendered into it.
        return label == null ? null : ((TextView) label).getText().toString();
    }

    private static Dialog dialog() {
        // getLatestDialog may return one that is already dismissed, so only a showing dialog
        // counts; an older dialog still showing under a dismissed newer one is not seen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void packTypeTwoShowsSplashThenColdStartAdThenCloseButtonThenFloatBall() throws Exception {
        config("c12", 1, "c03", 1);
        start(2);
        assertEquals(View.VISIBLE, visibility(R.id.image_splash));

        // 3000 ms of looper time ends the splash under flavour 2, against 5000 ms under flavour 1
        // below.
        pass(3000);
        assertEquals(View.GONE, visibility(R.id.image_splash));
        assertEquals(View.VISIBLE, visibility(R.id.image_close));
        assertNotNull(adText(activity.overlayView.findViewById(R.id.cp_container)));

        // At 13 s after start in total, the close button is hidden again and the float ball hangs
        // directly under android.R.id.content.
        pass(10000);
        assertEquals(View.GONE, visibility(R.id.image_close));
        assertEquals(View.VISIBLE, floatBall().findViewById(R.id.view_icon).getVisibility());
        assertSame(activity.findViewById(android.R.id.content), floatBall().getParent());
    }

    @Test
    public void packTypeOneShowsSplashForFiveSecondsWithoutAds() {
        start(1);
        // 4900 ms followed by 100 ms pins the end of the splash at exactly 5000 ms; no "showAd"
        // log line means flavour 1 loads no ads.
        pass(4900);
        assertEquals(View.VISIBLE, visibility(R.id.image_splash));
        pass(100);
        assertEquals(View.GONE, visibility(R.id.image_splash));
        assertEquals(View.VISIBLE, visibility(R.id.image_close));
        assertTrue(logs().stream().noneMatch(line -> line.startsWith("showAd")));
    }

    @Test
    public void packTypeZeroHasNoSplashAndNoFloatBall() {
        start(0);
        // Flavour 0 skips the splash entirely, so the close button is visible at once.
        assertEquals(View.GONE, visibility(R.id.image_splash));
        assertEquals(View.VISIBLE, visibility(R.id.image_close));
        assertNull(floatBall());
    }

    @Test
    public void closeButtonShowsTheRewardDialogAndResumesUnityASecondLater() {
        start(1);
        pass(5000);
        activity.overlayView.findViewById(R.id.image_close).performClick();

        Dialog dialog = dialog();
        // The reward text is the splashDialog string formatted with 8.
        assertEquals(String.format(activity.getString(R.string.splashDialog), 8),
                ((TextView) dialog.findViewById(R.id.reward_text)).getText().toString());
        // Counts the Unity log lines so far; the next one must appear at exactly 1000 ms (not at
        // 999) and must be the player's resume.
        int resumes = ShadowLog.getLogsForTag("Unity").size();
        pass(999);
        assertEquals(resumes, ShadowLog.getLogsForTag("Unity").size());
        pass(1);
        assertEquals("resume", ShadowLog.getLogsForTag("Unity").get(resumes).msg);

        dialog.findViewById(R.id.button_agree).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void floatBallOpensOnePrivacyDialogThatOnlyItsButtonCloses() {
        start(1);
        // A second tap must not open another dialog: the latest dialog is still the first one.
        floatBall().findViewById(R.id.view_icon).performClick();
        Dialog dialog = dialog();
        floatBall().findViewById(R.id.view_icon).performClick();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Back is ignored and the dialog stays; only its agree button closes it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        TextView text = dialog.findViewById(R.id.dialog_privacy_text);
        Spanned spanned = (Spanned) text.getText();
        // Clicks the first link span directly; it starts WebActivity with the userDocs string as
        // the url extra.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(activity.getString(R.string.userDocs), web.getStringExtra("url"));

        dialog.findViewById(R.id.button_agree).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void xftbFloatHostsTheIconAd() {
        start(2);
        // Shows the XFTB ad through AdManager2; 100 ms later its float view holds the icon ad in
        // the FloatIds.container frame.
        com.jaltalor.ad.AdManager2.getInstance().showAd("XFTB");
        pass(100);
        View xftb = com.petterp.floatingx.a_2.a("XFTB").f();
        assertEquals("Ad 99b8a76d9db21b0c03999e35d57b8914", adText(xftb.findViewById(app.res.ids.FloatIds.container)));
    }

    private void pressBack() {
        // dispatchKeyEvent must report the back key as handled under every flavour.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void backKeyFollowsPackType() {
        start(2);
        pressBack();
        // Flavour 2 brings AdManager's "exitGame" count to 1 and shows an alert dialog; the
        // activity is destroyed before the next flavour starts.
        assertEquals(1, AdManager.getCount("exitGame"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        controller.pause().stop().destroy();

        start(1);
        pressBack();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_tip), shadowOf(confirm).getMessage().toString());
        // Under flavour 1 the process ends only on confirming: before the positive click,
        // wasKilled is still false.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // pass(0) runs the tasks already posted, so the click's handling completes.
        pass(0);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Still 1, because the count is static and flavour 1's back press added nothing to it.
        assertEquals(1, AdManager.getCount("exitGame"));

        // Clears the recorded kill so that flavour 0's check is not met by the earlier one.
        ShadowProcess.clearKilledProcesses();
        start(0);
        pressBack();
        // Flavour 0 ends the process at once, with no confirmation.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void bannerShowsAnInterstitialAndItsCloseOpensTheOnlineReward() {
        start(2);
        activity.showBanner();
        assertEquals(View.VISIBLE, visibility(R.id.layout_banner));
        // No dialog at first; 1000 ms later an interstitial ad dialog is showing.
        assertNull(dialog());
        pass(1000);
        assertTrue(adText(dialog().getWindow().getDecorView()).startsWith("Interstitial"));

        activity.overlayView.findViewById(R.id.banner_close).performClick();
        // banner_close sends VV_EVENT_101, hides the banner and starts OnlineRewardActivity, which
        // is then built from that same intent and claimed.
        assertEquals("VV_EVENT_101", gameMessages().get(gameMessages().size() - 1));
        assertEquals(View.GONE, visibility(R.id.layout_banner));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnlineRewardActivity.class.getName(), intent.getComponent().getClassName());

        OnlineRewardActivity reward = Robolectric.buildActivity(OnlineRewardActivity.class, intent).setup().get();
        reward.findViewById(R.id.button_claim).performClick();
        assertEquals("VV_REWARD_1", gameMessages().get(gameMessages().size() - 1));
        assertTrue(reward.isFinishing());
    }

    @Test
    public void bannerDismissPlaysTheRewardVideo() {
        start(2);
        activity.showBanner();
        activity.overlayView.findViewById(R.id.banner_dismiss).performClick();
        // banner_dismiss sends VV_EVENT_100 instead and, 100 ms later, a reward video ad dialog is
        // showing.
        assertTrue(gameMessages().contains("VV_EVENT_100"));
        assertEquals(View.GONE, visibility(R.id.layout_banner));
        pass(100);
        Dialog video = dialog();
        assertTrue(adText(video.getWindow().getDecorView()).startsWith("Reward video"));
    }

    @Test
    public void musicPlaysOnResumeAndContinuesFromWhereItPaused() {
        start(1);
        pass(10);
        MediaPlayer first = activity.bgmPlayer;
        assertTrue(first.isPlaying());
        pass(1200);
        controller.pause();
        // After 1200 ms of play, pause releases the player to its END state and clears the field.
        assertNull(activity.bgmPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        controller.resume();
        pass(10);
        // resume creates a new player that continues near the paused point: between 1200 and 1500
        // ms, allowing for the small passes.
        assertNotEquals(first, activity.bgmPlayer);
        assertTrue(activity.bgmPlayer.isPlaying());
        int position = activity.bgmPlayer.getCurrentPosition();
        assertTrue("position " + position, position >= 1200 && position < 1500);
    }

    @Test
    public void overlayIsReattachedOnTopAfterStopAndDialogsGoOnDestroy() {
        start(1);
        ViewGroup player = (ViewGroup) activity.overlayView.getParent();
        // Adds an extra child above the overlay; after stop and restart, the overlay must be the
        // last child again, so it is drawn on top.
        player.addView(new View(activity));
        controller.pause().stop().restart().resume();
        assertSame(activity.overlayView, player.getChildAt(player.getChildCount() - 1));

        pass(5000);
        activity.overlayView.findViewById(R.id.image_close).performClick();
        Dialog reward = dialog();
        floatBall().findViewById(R.id.view_icon).performClick();
        Dialog privacy = dialog();
        // Destroying the activity must dismiss both the reward dialog and the privacy dialog.
        controller.pause().stop().destroy();
        assertFalse(reward.isShowing());
        assertFalse(privacy.isShowing());
    }
}
