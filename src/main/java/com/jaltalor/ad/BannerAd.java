/*
 * Drives one banner slot through the mediation SDK. show checks the cooldown, then either displays
 * a loaded, unexpired banner in the given container or starts a load with showAfterLoad set. load
 * tracks progress in loadState, replaces any previous banner and the centered child layout, and on
 * success stores the first returned banner and posts a show through runner. update runs a
 * throttled background load with no listener. Click, dismiss or render failure clear ready and
 * report state through AdManager, and reset empties and hides the container.
 */
package com.jaltalor.ad;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaltalor.common.Logger;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;

import java.util.List;

public class BannerAd extends BaseAd {
    /**
     * Host view supplied by the caller; without it, show returns early and nothing is displayed.
     */
    private FrameLayout bannerContainer;
    /**
     * Child layout that is recreated on each load and added, centered, to bannerContainer.
     */
    private FrameLayout layoutContainer;
    protected MMAdBanner adBanner;
    protected MMBannerAd bannerAd;

    public BannerAd(String placementId, String adUnitId, long cacheMs, FrameLayout frameLayout) {
        this.placementId = placementId;
        this.adUnitId = adUnitId;
        this.cacheMs = cacheMs;
        this.bannerContainer = frameLayout;
    }

    @Override
    public void show(AdListener listener) {
        // The cooldown counts from this placement's entry in lastShowTimes, or from the shared
        // lastDismissTime if it has none. With cooldownMs 30000 and a dismiss 10000 ms ago, the
        // show is refused for 20000 ms more.
        long lastTs = lastShowTimes.containsKey(placementId)
                ? lastShowTimes.get(placementId) : lastDismissTime;
        if (System.currentTimeMillis() - lastTs < cooldownMs) {
            postToast("【Banner广告】在冷却中");
            return;
        }

        // The listener is stored before the container check, so a background load already in
        // flight can answer it through loadListener.
        this.listener = listener;
        Logger.debug("BannerAd show:" + this.placementId + "," + this.adUnitId);
        if (bannerContainer == null) {
            return;
        }

        // isReady also expires a stale banner, so an old cached one triggers a fresh load instead
        // of being shown.
        if (!isReady()) {
            load(true, listener);
        } else {
            if (bannerAd != null) {
                bannerContainer.setVisibility(View.VISIBLE);
                if (layoutContainer != null) {
                    layoutContainer.setVisibility(View.VISIBLE);
                }
                bannerAd.show(new MMBannerAd.AdBannerActionListener() {
                    @Override
                    public void onAdShow() {
                        Logger.debug("bannerAd onAdShow");
                        postToast("【横幅】广告显示成功：" + placementId);
                        shown = true;
                        tipText = "";
                        if (BannerAd.this.listener != null) {
                            BannerAd.this.listener.onShow();
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        Logger.debug("bannerAd onAdClicked");
                        // A click is handled like a dismiss: the banner is dropped, the shared
                        // dismiss time restarts the cooldown, and reset runs through runner.
                        ready = false;

                        shown = false;
                        lastDismissTime = System.currentTimeMillis();
                        runner.post(() -> resetAfterClick());
                        AdManager.reportAdStateDefault(adUnitId, 4);
                    }
                    private void resetAfterClick(){
                        BannerAd.this.reset();
                    }

                    @Override
                    public void onAdDismissed() {
                        Logger.debug("bannerAd onAdDismissed");
                        ready = false;
                        shown = false;
                        lastDismissTime = System.currentTimeMillis();
                        runner.post(() -> resetAfterDismiss());
                        AdManager.reportAdStateDefault(adUnitId, 5);
                    }
                    private void resetAfterDismiss(){
                        BannerAd.this.reset();
                    }

                    @Override
                    public void onAdRenderFail(int code, String msg) {
                        Logger.debug("bannerAd onAdRenderFail code=" + code + " msg=" + msg);
                        ready = false;
                        AdManager.reportAdState(adUnitId, 2, msg);
                        // The listener is captured first, so the posted error reaches the listener
                        // that was active at the failure even if the field changes later.
                        AdListener l = BannerAd.this.listener;
                        if (l != null) {
                            runner.post(() -> notifyRenderError(l, code, msg));
                        }
                    }
                    private void notifyRenderError(AdListener listener, int code, String msg){
                        listener.onError(code, msg);
                    }
                });
                // shown is set as soon as show is called, before onAdShow confirms that the banner
                // was displayed.
                shown = true;
            } else {
                load(true, listener);
            }
        }
    }

    @Override
    public void update() {
        Logger.debug("BannerAd update:" + placementId + "," + adUnitId);
        long now = System.currentTimeMillis();
        // Example: with the 30000 ms minimum, an update 12000 ms after the last request returns
        // without loading.
        if (now - lastRequestTime < minUpdateIntervalMs) {
            Logger.debug("BannerAd update interval limited");
            return;
        }
        // Only a banner that is not ready is reloaded. The listener is dropped, so this load's
        // callbacks answer only a show made while the request is in flight.
        if (!isReady()) {
            loadState = 0;
            lastRequestTime = now;
            ready = false;
            listener = null;
            Logger.debug("BannerAd update start loading");
            load(false, null);
        } else {
            Logger.debug("BannerAd update skipped for ad is ready");
        }
    }

    @Override
    protected void load(boolean showAfterLoad, AdListener listener) {
        Logger.debug("BannerAd load:" + placementId + "," + adUnitId);
        long now = System.currentTimeMillis();
        // A request older than the interval counts as finished, so a loadState stuck at 1 cannot
        // block loads for longer than 30000 ms by default.
        if (now - lastRequestTime > minUpdateIntervalMs) {
            loadState = 0;
        }

        if (loadState == 1) {
            Logger.debug("banner 正在请求中...");
            return;
        }
        lastRequestTime = now;
        // The previous banner is destroyed and the container cleared before each request, so only
        // one banner lives in the slot.
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }

        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        // Requested banner size is 600 by 90.
        adConfig.viewWidth = 600;
        adConfig.viewHeight = 90;
        layoutContainer = new FrameLayout(AdManager2.getInstance().getActivity());
        if (bannerContainer != null) {
            bannerContainer.addView(layoutContainer, createLayoutParams());
        }
        adConfig.setBannerContainer(bannerContainer);
        adConfig.setBannerActivity(AdManager2.getInstance().getActivity());
        // Set before the request, so a second call while it is in flight returns early.
        loadState = 1;
        adBanner = new MMAdBanner(AdManager2.getInstance().getActivity(), adUnitId);
        adBanner.onCreate();

        adBanner.load(adConfig, new MMAdBanner.BannerAdListener() {
            @Override
            public void onBannerAdLoaded(List<MMBannerAd> list) {
                Logger.debug("bannerAd onBannerAdLoaded");
                // The listener passed to load wins; for a background load it is null, and the
                // field set by a later show is used.
                AdListener target = loadListener(listener);
                if (list != null && list.size() > 0) {
                    Logger.debug("bannerAd onBannerAdLoaded ready");
                    ready = true;
                    bannerAd = list.get(0);
                    loadState = 2;
                    lastLoadedTime = System.currentTimeMillis();
                    AdManager.reportAdStateDefault(adUnitId, 1);
                    if (target != null) {
                        target.onLoaded();
                    }
                    // Shows when asked to, or when some listener is waiting; the show is posted
                    // and checks cooldown and readiness again.
                    if (showAfterLoad || target != null) {
                        runner.post(() -> showOnLoaded(target));
                    }
                } else {
                    // An empty list is reported as an error and reaches the listener as code -1.
                    Logger.debug("bannerAd onBannerAdLoaded list empty");
                    ready = false;
                    AdManager.reportAdState(adUnitId, 2, "MMTemplateAd list 空");
                    if (target != null) {
                        runner.post(() -> notifyEmptyList(target));
                    }
                }
            }
            private void notifyEmptyList(AdListener listener){
                listener.onError(-1, "MMBannerAd list 空");
            }
            private void showOnLoaded(AdListener listener){
                BannerAd.this.show(listener);
            }

            @Override
            public void onBannerAdLoadError(MMAdError mmAdError) {
                Logger.debug("BannerAd onAdFailed " + mmAdError);
                AdListener target = loadListener(listener);
                ready = false;
                // State 3 lets the next load proceed at once, without waiting for the interval.
                loadState = 3;
                AdManager.reportAdState(adUnitId, 2, mmAdError.toString());
                if (target != null) {
                    runner.post(() -> notifyLoadError(target, mmAdError));
                }
            }
            private void notifyLoadError(AdListener listener, MMAdError mmAdError){
                listener.onError(mmAdError.errorCode, mmAdError.errorMessage);
            }
        });
    }
    private FrameLayout.LayoutParams createLayoutParams(){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

    @Override
    public void reset() {
        // super.reset clears overrideId; ready and bannerAd are not touched here, so callers clear
        // ready themselves.
        super.reset();
        loadState = 0;
        shown = false;
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            bannerContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    public boolean isExpired() {
        // lastLoadedTime starts at 0, so a banner that was never loaded is expired. Example:
        // cacheMs 600000 and a load 700000 ms ago gives expired.
        return (System.currentTimeMillis() - lastLoadedTime) > cacheMs;
    }

    @Override
    public boolean isReady() {
        // Checking readiness has a side effect: an expired banner stays marked not ready until the
        // next successful load.
        if (isExpired()){
            ready = false;
        }
        return ready;
    }
}
