/*
 * Lays an Android overlay over the Unity game: a splash image, a close button that later gives way
 * to a floating icon, a banner area, dialogs and looping background music. onCreate builds a
 * main-looper Dispatcher and registers the activity with AdManager2 before the overlay is
 * inflated. What happens at startup, on resume and on the back key depends on whether
 * App.PACK_TYPE is 2, 1 or anything else. Timed steps are all posted through that one dispatcher,
 * and fields such as viewDetached, splashDelay and bgmPosition carry state from onPause/onStop and
 * showSplashAd into onResume.
 */
package com.jaltalor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.R;
import com.jaltalor.ad.AdManager;
import com.jaltalor.ad.AdManager2;
import com.jaltalor.common.Dispatcher;
import com.jaltalor.common.Logger;
import com.jaltalor.game.App;
import com.jaltalor.game.UnityPlayerActivity;

import java.io.IOException;

public class AdxActivity extends UnityPlayerActivity {

    /**
     * Built on the main looper in onCreate; every postDelayed in this class goes through it.
     */
    protected Dispatcher handler;

    protected View overlayView;
    protected View contentView;
    protected ImageView splashImage, floatIcon, closeButton, logoView;

    protected RelativeLayout bannerLayout;
    protected MediaPlayer bgmPlayer;

    /**
     * Milliseconds. closeDelay is how long the close button stays before switchToFloat.
     * splashDelay is the splash wait, and showSplashAd resets it to 0, which onResume reads as
     * "splash finished".
     */
    protected long closeDelay = 10000, splashDelay = 3000;
    protected boolean paused = false, musicEnabled = false;

    /**
     * viewDetached is set in onStop so the next onResume re-attaches the overlay. adShown limits
     * the cold-start ad to one request per activity instance.
     */
    private boolean viewDetached = false, adShown = false, launchFlag = false;
    /**
     * Offset in ms saved by pauseBgm and applied by the prepared listener in playBgm.
     */
    private int bgmPosition = 0;

    private Dialog promoDialog, tipDialog;

    /**
     * The dispatcher must exist before setupOverlay, because setupOverlay posts delayed splash
     * callbacks on it.
     */
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        handler = new Dispatcher(Looper.getMainLooper());
        AdManager2.getInstance().setActivity(this);
        setupOverlay();
    }

    private void setupOverlay() {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflated with no parent because it is attached through mUnityPlayer.addViewToPlayer
        // below rather than setContentView.
        overlayView = inflater.inflate(R.layout.activity_main, null);
        // Pack type 2 hands AdManager2 the overlay view itself; every other type only binds the
        // activity.
        if (App.PACK_TYPE == 2)
            AdManager2.getInstance().init(this, overlayView);
        else
            AdManager2.getInstance().bindActivity(this);

        contentView = overlayView.findViewById(R.id.showLayout);
        splashImage = overlayView.findViewById(R.id.image_splash);
        closeButton = overlayView.findViewById(R.id.image_close);
        closeButton.setImageResource(R.drawable.close_default);
        splashImage.setImageResource(R.drawable.splash);
        logoView = overlayView.findViewById(R.id.image_logo);
        bannerLayout = overlayView.findViewById(R.id.layout_banner);
        closeButton.setOnClickListener(this::onCloseClicked);

        mUnityPlayer.addViewToPlayer(overlayView, false);

        // Worked timings with the defaults: type 2 shows the splash and calls showColdStartAd
        // after 3000 ms. Type 1 waits 3000 + 2000 = 5000 ms, then only hides the splash and shows
        // the close button. Any other type calls showSplashAd at once.
        if (App.PACK_TYPE == 2) {
            splashImage.setVisibility(View.VISIBLE);
            handler.postDelayed(this::showColdStartAd, splashDelay);
        } else if (App.PACK_TYPE == 1) {
            splashImage.setVisibility(View.VISIBLE);
            handler.postDelayed(this::onSplashTimeout, splashDelay + 2000);
        } else {
            showSplashAd();
            // 隐藏浮球
            hideFloatButton();
        }

        // Both floats are registered with the floating library only for pack types 1 and 2; for
        // other types the configs are built and not registered.
        setupFloatService();
        setupXftbFloat();

    }

    /* 设置开屏广告关闭后弹窗 */
    private void onCloseClicked(View view) {
        showRewardDialog();
    }

    /* 显示冷启动广告 */
    private void showColdStartAd() {
        showSplashAd();
        Logger.info("显示冷启动【开屏广告】");
    }

    /* 隐藏开屏图，显示关闭按钮 */
    private void onSplashTimeout() {
        splashImage.setVisibility(View.GONE);
        showCloseButton();
    }

    /** 组装「浮球」 */
    private void setupFloatService() {
        // Builds a float from the app context, tagged "FLOAT_SERVICE", using AdManager2's gravity
        // and its margins at indexes 0 to 3 and the view_float layout. onResume looks the float up
        // by this same tag.
        com.petterp.floatingx.assist.a.a_2 config = com.petterp.floatingx.assist.a.a_2.f()
                .a(getApplicationContext())
                .a("FLOAT_SERVICE")
                .a(false)
                .a(AdManager2.getInstance()
                .getFloatGravity()).b(AdManager2.getInstance().getFloatMargin(0),
                AdManager2.getInstance().getFloatMargin(1),
                AdManager2.getInstance().getFloatMargin(2),
                AdManager2.getInstance().getFloatMargin(3))
                .a(R.layout.view_float).
                        e().a(30f, 0, 30f, 0).b();
        if (App.PACK_TYPE == 2) {
            com.petterp.floatingx.a_2.a(config);
        } else if (App.PACK_TYPE == 1) {
            com.petterp.floatingx.a_2.a(config);
        }
    }

    /** 组装「XFTB」浮球 */
    private void setupXftbFloat() {
        // Same construction as setupFloatService but tagged "XFTB", with its own gravity, margins
        // and layout, and zeros where that config passes 30f.
        com.petterp.floatingx.assist.a.a_2 config = com.petterp.floatingx.assist.a.a_2.f()
                .a(getApplicationContext())
                .a("XFTB")
                .a(false)
                .a(AdManager2.getInstance().getXftbGravity())
                .b(AdManager2.getInstance().getXftbMargin(0),
                        AdManager2.getInstance().getXftbMargin(1),
                        AdManager2.getInstance().getXftbMargin(2),
                        AdManager2.getInstance().getXftbMargin(3)
                )
                .a(R.layout.view_float_xftb)
                .e().a(0f, 0, 0f, 0).b();
        if (App.PACK_TYPE == 2) {
            com.petterp.floatingx.a_2.a(config);
        } else if (App.PACK_TYPE == 1) {
            com.petterp.floatingx.a_2.a(config);
        }
    }

    protected void onResume() {
        super.onResume();
        if (App.PACK_TYPE == 1 || App.PACK_TYPE == 2) {
            // floatIcon is assigned only here, so its click listener is bound on each resume. The
            // lookup can return null before the float exists.
            View view = com.petterp.floatingx.a_2.a("FLOAT_SERVICE").f();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                floatIcon = view.findViewById(R.id.view_icon);
                floatIcon.setOnClickListener(this::onFloatClicked);
            }
        }
        // After onStop the overlay is removed and added again so it sits on the Unity player once
        // more.
        if (viewDetached) {
            mUnityPlayer.removeViewFromPlayer(overlayView);
            mUnityPlayer.addViewToPlayer(overlayView, false);
            viewDetached = false;
        }
        // splashDelay == 0 means showSplashAd already ran, so a splash image still showing is
        // hidden.
        if (splashImage != null && splashDelay == 0 && splashImage.getVisibility() == View.VISIBLE)
            splashImage.setVisibility(View.GONE);
        // pauseBgm released the player in onPause, so playBgm builds a new one starting at
        // bgmPosition.
        if (musicEnabled) playBgm();
        paused = false;
    }

    private void onFloatClicked(View view) {
        showPrivacyDialog();
    }

    protected void onPause() {
        Logger.debug("onPause");
        super.onPause();
        if (musicEnabled) pauseBgm();
        paused = true;
    }

    protected void onStop() {
        super.onStop();
        Logger.debug("onStop");
        // Only flags the overlay; the re-attach itself happens in onResume.
        viewDetached = true;
    }

    protected void onDestroy() {
        super.onDestroy();
        // Dismisses whichever of the four dialogs is still showing, so none outlives the activity
        // window.
        if (rewardDialog != null && rewardDialog.isShowing())
            rewardDialog.dismiss();
        if (privacyDialog != null && privacyDialog.isShowing())
            privacyDialog.dismiss();
        if (promoDialog != null && promoDialog.isShowing())
            promoDialog.dismiss();
        if (tipDialog != null && tipDialog.isShowing())
            tipDialog.dismiss();
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key press is consumed in every pack type and never reaches Unity. Type 2 exits
        // through AdManager2, type 1 through App, and any other type kills the process at once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Logger.debug("调用退出接口---->");
            if (App.PACK_TYPE == 2)
                AdManager2.getInstance().exitGame();
            else if (App.PACK_TYPE == 1)
                App.getInstance().exitGame(this);
            else
                android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private Dialog privacyDialog;

    /* 用户协议，隐私政策弹窗 */
    private void showPrivacyDialog() {

        // The early return stops repeated float clicks from stacking dialogs. Because the dialog
        // is not cancelable, only the agree button closes it.
        if (privacyDialog != null && privacyDialog.isShowing())
            return;
        privacyDialog = new Dialog(this, R.style.dialog_style);
        privacyDialog.setCancelable(false);
        privacyDialog.setContentView(R.layout.view_dialog_privacy);
        TextView textV = privacyDialog.findViewById(R.id.dialog_privacy_text);
        Button buttonV = privacyDialog.findViewById(R.id.button_agree);
        String str = getResources().getString(R.string.userPrivacy);
        // The link ranges come from finding the two four-character words in the userPrivacy text.
        // For example, a word found at index 10 gives the range 10 to 14. The resource must
        // contain both words, because a missing one yields -1 and setSpan rejects that range.
        int docsStart = str.indexOf("用户协议");
        int docsEnd = docsStart + "用户协议".length();
        int privacyStart = str.indexOf("隐私政策");
        int privacyEnd = privacyStart + "隐私政策".length();
        SpannableString ss = new SpannableString(getResources().getString(R.string.userPrivacy));
        ForegroundColorSpan docsSpan = new ForegroundColorSpan(getResources().getColor(R.color.user_link_color));
        // Each range gets a colour span plus a WebLinkSpan. Taps reach the WebLinkSpan only
        // because LinkMovementMethod is installed below.
        ss.setSpan(docsSpan, docsStart, docsEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new WebLinkSpan(getResources().getString(R.string.userDocs)), docsStart, docsEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan privacySpan = new ForegroundColorSpan(getResources().getColor(R.color.user_link_color));
        ss.setSpan(privacySpan, privacyStart, privacyEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new WebLinkSpan(getResources().getString(R.string.userPrivacyPolicy)), privacyStart, privacyEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textV.setText(ss);
        textV.setMovementMethod(LinkMovementMethod.getInstance());
        buttonV.setOnClickListener(this::onPrivacyAgree);
        privacyDialog.show();
        buttonV.requestFocus();
    }

    /**
     * Opens WebActivity with its url as the "url" extra. The empty updateDrawState drops
     * ClickableSpan's default link colour and underline, leaving the colour to the separate
     * ForegroundColorSpan.
     */
    class WebLinkSpan extends ClickableSpan {
        String url;

        public WebLinkSpan(String u) {
            url = u;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(AdxActivity.this, WebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {

        }
    }

    /**
     * Nothing is recorded, so the dialog appears again on the next float click.
     */
    private void onPrivacyAgree(View view) {
        // 同意协议
        privacyDialog.dismiss();
    }

    private Dialog rewardDialog;

    /* 显示弹窗，并延时恢复 Unity */
    private void showRewardDialog() {
        if (rewardDialog != null && rewardDialog.isShowing())
            return;
        rewardDialog = new Dialog(this, R.style.dialog_style);
        rewardDialog.setCancelable(false);
        rewardDialog.setContentView(R.layout.view_dialog_reward);
        TextView textV = rewardDialog.findViewById(R.id.reward_text);
        // The splashDialog string is formatted with the fixed argument 8.
        textV.setText(String.format(getResources().getString(R.string.splashDialog), 8));
        Button buttonV = rewardDialog.findViewById(R.id.button_agree);
        buttonV.setOnClickListener(this::onRewardConfirm);
        rewardDialog.show();
        buttonV.requestFocus();
        // Unity is resumed 1000 ms after the dialog opens, whether or not it has been dismissed.
        handler.postDelayed(this::resumeUnity, 1000);
    }

    private void onRewardConfirm(View view) {
        rewardDialog.dismiss();
    }

    private void resumeUnity() {
        mUnityPlayer.resume();
    }

    protected void showSplashAd() {
        // Zero marks the splash as done for onResume's check.
        splashDelay = 0;
        splashImage.setVisibility(View.GONE);
        showCloseButton();

        // The ad is requested at most once, and only when the config's c12 equals 1.
        // AdManager.adResponse.data must already be loaded when this runs.
        if (!adShown && AdManager.adResponse.data.c12 == 1) {
            adShown = true;
            AdManager2.getInstance().showColdStartAd();
        }
    }

    private void showCloseButton() {
        // Called from both the type-1 timeout and showSplashAd. After closeDelay (10000 ms by
        // default) the close button is swapped for the float icon.
        closeButton.setVisibility(View.VISIBLE);
        // 延时后切换到浮球显示
        handler.postDelayed(this::switchToFloat, closeDelay);
    }

    protected void hideFloatButton() {
        if (floatIcon != null)
            floatIcon.setVisibility(View.GONE);
    }

    protected void switchToFloat() {
        // floatIcon may still be null because it is assigned only in onResume.
        if (closeButton != null)
            closeButton.setVisibility(View.GONE);
        if (floatIcon != null)
            floatIcon.setVisibility(View.VISIBLE);
    }

    protected void playBgm() {
        if (bgmPlayer != null) {
            // Any earlier player is stopped and released first, so only one bgm player is kept.
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = null;
        }
        bgmPlayer = new MediaPlayer();
        try {
            // The asset is opened through a descriptor with an offset and a length because it can
            // sit inside the package file rather than in a file of its own.
            AssetFileDescriptor descriptor = getAssets().openFd("bgm.mp3");
            bgmPlayer.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength()
            );
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The field can already be null if pauseBgm released the player before the async
                // prepare finished.
                if (bgmPlayer != null) {
                    // For example, a saved position of 65000 ms on a 60000 ms track restarts
                    // playback at 0.
                    if (bgmPosition >= bgmPlayer.getDuration())
                        bgmPosition = 0;
                    bgmPlayer.seekTo(bgmPosition);
                    bgmPlayer.start();
                }
            }
        });
        bgmPlayer.setLooping(true);
        bgmPlayer.prepareAsync();
    }

    /**
     * Stops and releases the player instead of pausing it, keeping only the position; playBgm then
     * builds a fresh player.
     */
    protected void pauseBgm() {
        if (bgmPlayer != null) {
            bgmPosition = bgmPlayer.getCurrentPosition();
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = null;
        }
    }

    protected void showBanner() {
        if (bannerLayout != null) {
            // The early return keeps the interstitial from being scheduled twice while the banner
            // is up.
            if (bannerLayout.getVisibility() == View.VISIBLE) return;
            bannerLayout.setVisibility(View.VISIBLE);
            handler.postDelayed(AdxActivity::showInterstitial, 1000);

            bannerLayout.findViewById(R.id.banner_close).setOnClickListener(this::onOnlineRewardClick);
            bannerLayout.findViewById(R.id.banner_dismiss).setOnClickListener(this::onBannerCloseClick);
        }
    }

    /**
     * If showFullScreen(true) returns true it follows with showFullScreen(false), otherwise it
     * calls showInterstitial. Both paths mark "YS1" as pending, the same id the banner buttons
     * hide.
     */
    private static void showInterstitial() {
        boolean suc = AdManager2.getInstance().showFullScreen(true);
        if (suc) {
            AdManager2.getInstance().showFullScreen(false);
            AdManager2.getInstance().setPendingAd("YS1");
        } else {
            AdManager2.getInstance().showInterstitial();
            AdManager2.getInstance().setPendingAd("YS1");
        }
    }

    private void onOnlineRewardClick(View view) {
        // The banner_close button reports event 101, hides the banner and the "YS1" ad, shows the
        // small banner, then opens OnlineRewardActivity.
        App.getInstance().reportEvent(101);
        hideBanner();
        AdManager2.getInstance().hideAd("YS1");
        AdManager2.getInstance().showSmallBanner();
        startActivity(new Intent(this, OnlineRewardActivity.class));
    }

    private void onBannerCloseClick(View view) {
        // The banner_dismiss button reports event 100 and does the same hiding, then shows a
        // reward video instead of opening an activity.
        App.getInstance().reportEvent(100);
        AdManager2.getInstance().hideAd("YS1");
        // 显示小盒子
        AdManager2.getInstance().showSmallBanner();
        hideBanner();
        // 展示视频广告
        AdManager2.getInstance().showRewardVideo();
    }

    protected void hideBanner() {
        // Setting it to GONE also lets the next showBanner call pass its visibility check.
        if (bannerLayout != null)
            bannerLayout.setVisibility(View.GONE);
    }
}
