/*
 * Loads and shows a full-screen interstitial through the mediation SDK, sized to the activity's
 * screen in dp. show is blocked by cooldownMs, counted from the last close. With no cached ad, or
 * one that has expired, show loads with showAfterLoad set; otherwise it attaches a new interaction
 * listener and shows on the current activity. A successful load posts show back through runner,
 * and update preloads without showing when the throttle allows. Close stamps lastInterstitialTime,
 * posts showMore followed by reset, and notifies the listener.
 */
package com.jaltalor.ad;

import android.util.DisplayMetrics;

import com.jaltalor.common.Logger;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;

/**
 * 插屏广告
 */
public class InterstitialAd extends BaseAd {
    /**
     * Request object of the latest load. Each load replaces it with a new one.
     */
    private MMAdFullScreenInterstitial loader;
    /**
     * Ad from the latest successful load. It is kept after close, so show relies on isReady to
     * decide between reusing it and loading again.
     */
    private MMFullScreenInterstitialAd interstitialAd;
    private boolean autoShow = false;

    public InterstitialAd(String placementId, String adUnitId, long cacheMs, boolean autoShow) {
        this.placementId = placementId;
        this.adUnitId = adUnitId;
        this.cacheMs = cacheMs;
        this.autoShow = autoShow;
    }

    @Override
    public void show(AdListener listener) {
        // Example: with cooldownMs 30000 and a close at t, show is blocked until just after
        // t+30000. A cooldownMs of zero or less disables the check.
        if (cooldownMs > 0 && System.currentTimeMillis() - lastInterstitialTime < cooldownMs) {
            postToast("【InterstitialAd】在冷却中");
            return;
        }
        this.listener = listener;
        Logger.log("InterstitialAd show:" + placementId + "," + adUnitId);

        if (interstitialAd != null) {
            if (!isReady()) {
                load(true, listener);
                return;
            }
            //设置广告交互监听
            // A fresh listener is set on every show. Its callbacks read the field listener of the
            // latest show call.
            interstitialAd.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
                @Override
                public void onAdShown(MMFullScreenInterstitialAd ad) {
                    Logger.log("interstitialAd onAdShown");
                    postToast("【插屏】广告显示成功：" + placementId);
                    shown = true;
                    AdManager.reportAdStateDefault(adUnitId, 3);
                    if (InterstitialAd.this.listener != null) runner.post(() -> {
                        InterstitialAd.this.listener.onShow();
                    });
                }

                @Override
                public void onAdVideoSkipped(MMFullScreenInterstitialAd ad) {
                    // Skipping only posts reset and leaves ready unchanged.
                    runner.post(() -> reset());
                    Logger.log("interstitialAd onAdVideoSkipped");
                }

                @Override
                public void onAdClicked(MMFullScreenInterstitialAd ad) {
                    Logger.log("interstitialAd onAdClicked");
                    // Unlike close, a click neither stamps lastInterstitialTime nor calls
                    // showMore.
                    ready = false;
                    shown = false;
                    runner.post(() -> reset());
                    AdManager.reportAdStateDefault(adUnitId, 4);
                    if (InterstitialAd.this.listener != null) runner.post(() -> InterstitialAd.this.listener.onClick());
                }

                @Override
                public void onAdClosed(MMFullScreenInterstitialAd ad) {
                    Logger.log("interstitialAd onAdClosed");
                    // Stamped inside the callback, before the posted work, so the cooldown in show
                    // counts from the moment of closing.
                    lastInterstitialTime = System.currentTimeMillis();
                    ready = false;
                    shown = false;
                    // showMore and then reset run in one task on runner, after this callback
                    // returns.
                    runner.post(() -> {
                        // 广告关闭后的回调
                        AdManager2.getInstance().showMore();
                        reset();
                    });
                    AdManager.reportAdStateDefault(adUnitId, 5);
                    if (InterstitialAd.this.listener != null) runner.post(() -> InterstitialAd.this.listener.onClose());
                }

                @Override
                public void onAdVideoComplete(MMFullScreenInterstitialAd ad) {
                    Logger.log("interstitialAd onAdVideoComplete");
                }

                @Override
                public void onAdRenderFail(MMFullScreenInterstitialAd ad, int code, String message) {
                    Logger.log("interstitialAd onAdRenderFail code:" + code + " msg:" + message);
                    // With ready cleared, the next show loads a new ad instead of reusing this
                    // one.
                    ready = false;
                    AdManager.reportAdState(adUnitId, 2, message);
                }
            });
            // Shows on the activity held by AdManager2. shown is set right after this call, before
            // onAdShown confirms it.
            interstitialAd.showAd(AdManager2.getInstance().getActivity());
            shown = true;
        } else {
            // With no ad loaded yet, this loads with showAfterLoad set. Once loaded, it posts
            // show back.
            load(true, listener);
        }
    }

    @Override
    public void update() {
        Logger.log("InterstitialAd start update:" + placementId + "," + adUnitId);
        long now = System.currentTimeMillis();
        // Calls inside minUpdateIntervalMs of the last request are dropped.
        if (now - lastRequestTime < minUpdateIntervalMs) {
            Logger.log("InterstitialAd update interval limited");
            return;
        }
        if (!isReady()) {
            // Clearing loadState and stamping lastRequestTime lets load proceed at once without
            // being taken as a pending request.
            loadState = 0;
            lastRequestTime = now;
            ready = false;
            listener = null;
            Logger.log("InterstitialAd update start loading");
            load(false, null);
        } else {
            Logger.log("InterstitialAd update skipped for ad is ready");
        }
    }

    @Override
    protected void load(boolean showAfterLoad, AdListener listener) {
        Logger.log("InterstitialAd load:" + placementId + "," + adUnitId);
        long now = System.currentTimeMillis();
        // A request older than minUpdateIntervalMs counts as stale, so a pending state cannot
        // block new loads forever.
        if (now - lastRequestTime > minUpdateIntervalMs) //超过一定时间强制重新请求
            loadState = 0;
        if (loadState == 1) {
            Logger.log("interstitialAd load 正在请求中...");//避免短时间多次loading
            return;
        } // 小于这个时间不能重复请求

        lastRequestTime = now;
        // Sizes are passed in dp: pixels divided by density, truncated to int. Example: 1080 x
        // 2340 px at density 2.75 gives 392 x 850.
        DisplayMetrics dm = AdManager2.getInstance().getActivity().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float density = dm.density;
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true; //允许应用内跳转DeepLink
        adConfig.imageWidth = (int) (screenWidth / density);
        adConfig.imageHeight = (int) (screenHeight / density);
        adConfig.viewWidth = adConfig.imageWidth;
        adConfig.viewHeight = adConfig.imageHeight;
        adConfig.interstitialOrientation = MMAdConfig.Orientation.ORIENTATION_VERTICAL;

        adConfig.setInsertActivity(AdManager2.getInstance().getActivity());

        // Success sets 2 and an error sets 3. Only a 1 set within minUpdateIntervalMs makes load
        // return early.
        loadState = 1;
        loader = new MMAdFullScreenInterstitial(AdManager2.getInstance().getActivity(), adUnitId);
        loader.onCreate();
        loader.load(adConfig, new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {
            @Override
            public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd interstitialAd) {
                Logger.log("interstitialAd onFullScreenInterstitialAdLoaded");
                // target is what loadListener returns for the listener given to load, and it
                // receives both onLoaded and the posted show.
                AdListener target = loadListener(listener);
                loadState = 2;
                InterstitialAd.this.interstitialAd = interstitialAd;
                ready = true;
                AdManager.reportAdStateDefault(adUnitId, 1);
                // Starts the cacheMs window that isExpired measures.
                lastLoadedTime = System.currentTimeMillis();
                if (target != null) runner.post(() -> {
                    target.onLoaded();
                });
                // Reposts show with the same listener, which re-checks the cooldown and
                // readiness.
                if (showAfterLoad || target != null) runner.post(() -> show(target));
            }

            @Override
            public void onFullScreenInterstitialAdLoadError(MMAdError mmAdError) {
                Logger.log("interstitialAd onFullScreenInterstitialAdLoadError " + mmAdError);
                AdListener target = loadListener(listener);
                // An ad from an earlier load stays in interstitialAd, but with ready false show
                // loads again.
                loadState = 3;
                ready = false;
                AdManager.reportAdState(adUnitId, 2, mmAdError.errorMessage);
                if (target != null) runner.post(() -> {
                    target.onError(mmAdError.errorCode, mmAdError.errorMessage);
                });
            }
        });
    }

    @Override
    public void reset() {
        // Only the base state, loadState and shown are cleared here. The ad object and the ready
        // flag are left for isReady and show to handle.
        super.reset();
        loadState = 0;
        shown = false;
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    public boolean isExpired() {
        // Example: with cacheMs 60000 and a load at t, a check at t+60001 counts as expired.
        return System.currentTimeMillis() - lastLoadedTime > cacheMs;
    }

    @Override
    public boolean isReady() {
        // Side effect: once expired, ready stays false until a later load succeeds.
        if (isExpired()) ready = false;
        return ready;
    }
}
