/*
 * Loads a single template ad from the mediation SDK into a FrameLayout and shows it there, with
 * show, load and reset sharing the ready, shown and loadState flags inherited from BaseAd. show
 * applies a 15-second cooldown per placement and may switch to a container found in a float view.
 * When no usable ad is cached, show falls back to load with showAfterLoad set, and a successful
 * load posts show again through runner. update preloads without showing and is throttled by
 * minUpdateIntervalMs. Click and dismiss clear the flags, stamp the cooldown and post reset, which
 * empties and hides the container and destroys the ad.
 */
package com.jaltalor.ad;

import android.view.View;
import android.widget.FrameLayout;

import app.res.ids.FloatIds;
import com.jaltalor.common.AppContext;
import com.jaltalor.common.Logger;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.List;

/**
 * 原生模版广告，只能加载模板广告。
 */
public class IconAd extends BaseAd {
    /**
     * Ad from the last successful load. It is null until a load succeeds, and both load (before a
     * new request) and reset destroy and clear it.
     */
    private MMTemplateAd templateAd;
    private int padding;
    protected MMAdTemplate adTemplate;
    /**
     * Rendering target. show may replace it with the float layout, and if it is null, show stores
     * the listener and does nothing else.
     */
    private FrameLayout container;

    /**
     * Holds the fallback container. show may swap it for the float container, and load and reset
     * act on whichever container is current.
     */
    public IconAd(String placementId, String adUnitId, long cacheMs, FrameLayout container) {
        this.placementId = placementId;
        this.adUnitId = adUnitId;
        this.cacheMs = cacheMs;
        this.container = container;
    }

    @Override
    public void show(AdListener listener) {
        // A placement with no entry counts as 0, so its first show passes. The map is stamped on
        // click or dismiss. Example: dismissed at t, show at t+10000 gives 10000 < 15000, so a
        // toast is posted and nothing loads.
        long showTime = lastShowTimes.containsKey(placementId) ? lastShowTimes.get(placementId) : 0L;
        if (System.currentTimeMillis() - showTime < 15000) {
            postToast("【IconAd】在冷却中:" + placementId);
            return;
        }
        // Stored before the container checks, so it is already set when this call hands over to
        // load.
        this.listener = listener;
        Logger.log("IconAd show:" + placementId + "," + adUnitId);
        // 浮窗存在时优先使用浮窗中的容器
        View floatView = com.petterp.floatingx.a_2.a("XFTB").f();
        // The switch is sticky: container keeps the float layout for later calls until another
        // float view replaces it.
        if (floatView != null) {
            FrameLayout layout = floatView.findViewById(FloatIds.container);
            if (layout != null) {
                Logger.log("IconAd show: use float container");
                container = layout;
            }
        }
        if (container != null) {
            // Unloaded or expired ads are loaded with showAfterLoad set. That posts show again
            // once the ad arrives.
            if (!isReady()) {
                load(true, listener);
                return;
            }
            if (templateAd != null) {
                // Made visible again because reset leaves the container INVISIBLE.
                container.setVisibility(View.VISIBLE);
                templateAd.showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                    @Override
                    public void onAdLoaded() {
                        Logger.log(placementId + " IconAd onAdLoaded");
                    }

                    @Override
                    public void onAdRenderFailed() {
                        Logger.log(placementId + " IconAd onAdRenderFailed");
                        AdManager.reportAdState(adUnitId, 2, "onAdRenderFailed");
                    }

                    @Override
                    public void onError(MMAdError mmAdError) {
                        Logger.log(placementId + " IconAd onError:" + mmAdError.errorMessage);
                        AdManager.reportAdState(adUnitId, 2, mmAdError.errorMessage);
                    }

                    @Override
                    public void onAdShow() {
                        Logger.log(placementId + " IconAd onAdShow");
                        postToast("【原生】广告显示成功：" + placementId);
                        shown = true;
                        checkMask();
                        AdManager.reportAdStateDefault(adUnitId, 3);
                        // The listener passed to show wins. The field is only a fallback, and
                        // update can set it to null.
                        if (listener != null) runner.post(() -> {
                            listener.onShow();
                        });
                        else if (IconAd.this.listener != null) runner.post(() -> {
                            IconAd.this.listener.onShow();
                        });
                    }

                    @Override
                    public void onAdClicked() {
                        Logger.log(placementId + " IconAd onAdClick");
                        // Clearing ready makes the next show load a fresh ad. reset is posted to
                        // runner rather than run inside this SDK callback.
                        ready = false;
                        shown = false;
                        runner.post(() -> reset());
                        lastRewardTime = System.currentTimeMillis();
                        // Starts the 15-second cooldown checked at the top of show.
                        lastShowTimes.put(placementId, System.currentTimeMillis());
                        AdManager.reportAdStateDefault(adUnitId, 4);
                        if (listener != null) runner.post(() -> {
                            listener.onClick();
                        });
                        else if (IconAd.this.listener != null) runner.post(() -> {
                            IconAd.this.listener.onClick();
                        });
                    }

                    @Override
                    public void onAdDismissed() {
                        Logger.log(placementId + " IconAd onAdDismissed");
                        // Same teardown as a click, so after a dismiss show stays blocked for 15
                        // seconds and then reloads.
                        ready = false;
                        shown = false;
                        runner.post(() -> reset());
                        lastRewardTime = System.currentTimeMillis();
                        lastShowTimes.put(placementId, System.currentTimeMillis());
                        AdManager.reportAdStateDefault(adUnitId, 5);
                        if (listener != null) runner.post(() -> {
                            listener.onClose();
                        });
                        else if (IconAd.this.listener != null) runner.post(() -> {
                            IconAd.this.listener.onClose();
                        });
                    }
                });
                // Set as soon as showAd returns, before onAdShow arrives and sets it again.
                shown = true;
            } else
                load(true, listener);
        }
    }

    @Override
    public void update() {
        Logger.log("IconAd start update:" + placementId + "," + adUnitId);
        long now = System.currentTimeMillis();
        // A call within minUpdateIntervalMs of the last request, whether that request came from
        // update or load, is ignored.
        if (now - lastRequestTime < minUpdateIntervalMs) {
            Logger.log("IconAd update interval limited");
            return;
        }
        if (!isReady()) {
            // loadState is cleared and lastRequestTime stamped first, so load skips its stale
            // check and never returns early as already loading.
            loadState = 0;
            lastRequestTime = now;
            ready = false;
            // With the stored listener dropped, a preload started here notifies no earlier show
            // caller.
            listener = null;
            Logger.log("IconAd update start loading");
            load(false, null); //会使用当前的container
        } else {
            Logger.log("IconAd update skipped for ad is ready");
        }
    }

    @Override
    protected void load(boolean showAfterLoad, AdListener listener) {
        Logger.log("IconAd load:" + placementId + "," + adUnitId);
        long now = System.currentTimeMillis();
        // A request older than minUpdateIntervalMs counts as stale, so loadState 1 blocks new
        // requests only inside that window.
        if (now - lastRequestTime > minUpdateIntervalMs) //超过一定时间强制重新请求
            loadState = 0;
        if (loadState == 1) {
            Logger.log("IconAd load 正在请求中...");//避免短时间多次loading
            return;
        } // 小于这个时间不能重复请求

        lastRequestTime = now;
        // The previous ad is destroyed before requesting, so until the new one arrives, show finds
        // templateAd null and calls load.
        if (templateAd != null) {
            templateAd.destroy();
            templateAd = null;
        }
        // 加载模板广告
        final MMAdTemplate loader = new MMAdTemplate(AdManager2.getInstance().getActivity(), adUnitId);
        loader.onCreate();
        MMAdConfig adConfig = new MMAdConfig();
        // 10 dp converted to pixels by AppContext.dpToPx, applied on all four sides.
        padding = AppContext.dpToPx(AppContext.getApplication(), 10.0F);
        // The SDK renders into this container, so old views are removed first. container must be
        // non-null here.
        container.removeAllViews();
        container.setPadding(padding, padding, padding, padding);
        adConfig.setTemplateContainer(container);

        // Set just before the request. Success sets 2 and a load error sets 3.
        loadState = 1;
        adTemplate = new MMAdTemplate(AdManager2.getInstance().getActivity(), adUnitId);
        adTemplate.onCreate();
        loader.load(adConfig, new MMAdTemplate.TemplateAdListener() {

            /**
             * 广告加载成功
             */
            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> ads) {
                Logger.log("IconAd onTemplateAdLoaded:" + placementId + "," + adUnitId);
                // target is whatever loadListener returns for the listener given to load. Every
                // notification below goes to it through runner.
                AdListener target = loadListener(listener);
                // Only the first ad of a non-empty list is kept.
                if (ads != null && ads.size() > 0) {
                    templateAd = ads.get(0);
                    ready = true;
                    loadState = 2;
                    // Starts the cacheMs window that isExpired measures.
                    lastLoadedTime = System.currentTimeMillis();
                    AdManager.reportAdStateDefault(adUnitId, 1);
                    if (target != null) runner.post(() -> {
                        target.onLoaded();
                    });
                    // Posted to the runner so show runs after this SDK callback returns.
                    if (showAfterLoad || target != null) runner.post(() -> show(target));
                } else {
                    // loadState stays 1 on an empty list, so further load calls return early until
                    // minUpdateIntervalMs has passed since this request.
                    ready = false;
                    AdManager.reportAdState(adUnitId, 2, "MMTemplateAd list 空");
                    if (target != null) runner.post(() -> {
                        target.onError(-1, "MMTemplateAd list 空");
                    });
                }
            }

            /**
             * 广告加载失败
             */
            @Override
            public void onTemplateAdLoadError(MMAdError mmAdError) {
                Logger.log("IconAd onAdFailed " + mmAdError);
                AdListener target = loadListener(listener);
                ready = false;
                loadState = 3;
                AdManager.reportAdState(adUnitId, 2, mmAdError.toString());
                if (target != null) runner.post(() -> {
                    target.onError(mmAdError.errorCode, mmAdError.errorMessage);
                });
            }
        });
    }

    @Override
    public void reset() {
        // BaseAd state is cleared first, then this class's flags, views and ad.
        super.reset();
        loadState = 0;
        ready = false;
        shown = false;
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.INVISIBLE);
        }

        if (templateAd != null) {
            templateAd.destroy();
            templateAd = null;
        }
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

    private void checkMask() {
        Logger.log("checkMask");
    }
}
