/*
 * Shows a mediation template ad inside the one FrameLayout given at construction, with a 15-second
 * cooldown per placement between shows. show either displays an already loaded MMTemplateAd or
 * calls load, and a successful load posts show back through runner so the ad appears once it
 * arrives. update is the background path that preloads without a listener. load uses loadState to
 * block overlapping requests: 1 while a request is in flight, 2 after success, 3 after failure and
 * 0 when cleared. Clicks and dismissals tear the ad down, record the cooldown start and forward
 * the event to the listener.
 */
package com.jaltalor.ad;

import android.view.View;
import android.widget.FrameLayout;

import com.jaltalor.common.AppContext;
import com.jaltalor.common.Logger;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.List;

/*小米原生模板*/
public class NativeBannerAd extends BaseAd {

    /**
     * Holds the first ad of the last successful load. It is destroyed and nulled before each new
     * request and on reset, so a non-null value means a loaded ad that has not yet been destroyed.
     */
    private MMTemplateAd templateAd;
    protected MMAdTemplate template;
    private int paddingPx; //设置内边距
    private FrameLayout container;

    /**
     * Only stores the arguments; nothing loads until show or update. cacheMs bounds how long a
     * loaded ad counts as ready (see isExpired).
     */
    public NativeBannerAd(String placementId, String adUnitId, long cacheMs, FrameLayout container) {
        this.placementId = placementId;
        this.adUnitId = adUnitId;
        this.cacheMs = cacheMs;
        this.container = container;
    }

    @Override
    public void show(final AdListener listener) {
        // A placement with no recorded time counts as 0, so it passes. Example: with the last
        // click at 100000 ms and now 110000 ms, 10000 < 15000, so the call only posts a toast and
        // returns without storing the listener.
        long lastShowTime = lastShowTimes.containsKey(placementId) ? lastShowTimes.get(placementId) : 0;
        if (System.currentTimeMillis() - lastShowTime < 15000) {
            postToast("【NativeBanner】在冷却中:" + placementId);
            return;
        }

        // The listener is stored before the container check, so even with a null container the
        // call stores it and then does nothing else.
        this.listener = listener;
        Logger.logDebug("NativeBanner show:" + placementId + "," + adUnitId);
        if (container != null) {
            if (!isReady()) {
                // Covers an ad that was never loaded and one past cacheMs. If a request is already
                // in flight, load returns early and makes no new request.
                load(true, listener);
            } else {
                if (templateAd != null) { //确保一定展示
                    // Made visible here because reset leaves the container INVISIBLE.
                    container.setVisibility(View.VISIBLE);
                    templateAd.showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                        @Override
                        public void onAdLoaded() {
                            Logger.logDebug(placementId + " NativeBanner onAdLoaded");
                        }

                        @Override
                        public void onAdRenderFailed() {
                            Logger.logDebug(placementId + " NativeBanner onAdRenderFailed");
                            AdManager.reportAdState(adUnitId, 2, "onAdRenderFailed");
                        }

                        @Override
                        public void onError(MMAdError mmAdError) {
                            Logger.logDebug(placementId + " NativeBanner onError");
                            AdManager.reportAdState(adUnitId, 2, mmAdError.errorMessage);
                        }

                        @Override
                        public void onAdShow() {
                            Logger.logDebug(placementId + " NativeBanner onAdShow");
                            postToast("【原生】广告显示成功：" + placementId);
                            shown = true;
                            checkMask();//检测遮罩事件
                            AdManager.reportAdStateDefault(adUnitId, 3);
                            if (listener != null) {
                                // The listener passed to this show wins, and the field is only a
                                // fallback, for example when show was re-entered from a load
                                // callback with a null target.
                                runner.post(() -> listener.onShow());
                            } else if (NativeBannerAd.this.listener != null) {
                                runner.post(() -> NativeBannerAd.this.listener.onShow());
                            }
                        }


                        @Override
                        public void onAdClicked() {
                            Logger.logDebug(placementId + " NativeBanner onAdClick");
                            // A click ends this ad. ready and shown are cleared at once, so
                            // isReady fails immediately, while reset, which destroys the ad and
                            // empties the container, is posted to runner instead of running inside
                            // the SDK callback.
                            ready = false;
                            shown = false;
                            runner.post(() -> reset());
                            // Setting lastShowTimes here starts the show cooldown from this
                            // moment.
                            BaseAd.lastRewardTime = System.currentTimeMillis();
                            lastShowTimes.put(placementId, System.currentTimeMillis());//记录时间，冷却用
                            AdManager.reportAdStateDefault(adUnitId, 4);
                            if (listener != null) {
                                runner.post(() -> listener.onClick());
                            } else if (NativeBannerAd.this.listener != null) {
                                runner.post(() -> NativeBannerAd.this.listener.onClick());
                            }
                        }

                        @Override
                        public void onAdDismissed() {
                            Logger.logDebug(placementId + " NativeBanner onAdDismissed");
                            // Same teardown as a click. Because the cooldown is stamped here, a
                            // show within 15000 ms of dismissal is refused.
                            ready = false;
                            shown = false;
                            runner.post(() -> reset());
                            BaseAd.lastRewardTime = System.currentTimeMillis();
                            lastShowTimes.put(placementId, System.currentTimeMillis());//记录时间，冷却用
                            AdManager.reportAdStateDefault(adUnitId, 5);
                            if (listener != null) {
                                runner.post(() -> listener.onClose());
                            } else if (NativeBannerAd.this.listener != null) {
                                runner.post(() -> NativeBannerAd.this.listener.onClose());
                            }
                        }
                    });
                    // Set as soon as showAd is called, before onAdShow confirms, so isShown
                    // reports true even if rendering later fails.
                    shown = true;
                } else {//强制刷新一次
                    load(true, listener);
                }
            }
        }
    }

    @Override
    public void update() {
        Logger.logDebug("NativeBanner start update:" + placementId + "," + adUnitId);
        long current = System.currentTimeMillis();
        // This throttle shares lastRequestTime with load. Example with minUpdateIntervalMs at
        // 30000: a request at 50000 ms blocks updates until 80000 ms has passed.
        if (current - lastRequestTime < minUpdateIntervalMs) {//太频繁，则延时
            Logger.logDebug("NativeBanner update interval limited");
            return;
        }
        if (!isReady()) { //广告未准备好，则继续加载广告
            // Background refresh: listener is cleared and showWhenReady is false, so the loaded ad
            // waits for the next show, or serves one made while it loads.
            loadState = 0;//update时候要重置状态
            lastRequestTime = current;
            ready = false;
            listener = null;
            Logger.logDebug("NativeBanner update start loading");
            load(false, null);
        } else {
            Logger.logDebug("NativeBanner update skipped for ad is ready");
        }
    }

    @Override
    protected void load(boolean showWhenReady, final AdListener listener) {//广告加载
        Logger.logDebug("NativeBanner load:" + placementId + "," + adUnitId);
        long current = System.currentTimeMillis();
        // A loadState stuck at 1 because no callback ever came is cleared once more than
        // minUpdateIntervalMs has passed since the last request, so a new request can start.
        if (current - lastRequestTime > minUpdateIntervalMs) {//足够长时间就重置
            loadState = 0;
        }
        if (loadState == 1) {//正在加载
            Logger.logDebug("NativeBanner load 正在请求中...");
            return;
        }
        lastRequestTime = current;

        // Runs only after the in-flight check, so a call that returns early keeps the current ad.
        if (templateAd != null) {//销毁这个广告，后面重建
            templateAd.destroy();
            templateAd = null;
        }

        MMAdConfig config = new MMAdConfig();
        config.setFeedActivity(AdManager2.getInstance().getActivity());

        // Left, top and right get 25 dp through dpToPx, while the bottom gets the literal 10,
        // passed to setPadding without conversion.
        paddingPx = AppContext.dpToPx(AppContext.getApplication(), 25.0F);
        int paddingBottom = 10;//底部边距
        container.setPadding(paddingPx, paddingPx, paddingPx, paddingBottom);
        config.setTemplateContainer(container);

        // Set before the SDK request, so any show or load made while it runs sees a request in
        // flight.
        loadState = 1;

        template = new MMAdTemplate(AdManager2.getInstance().getActivity(), adUnitId);
        template.onCreate();
        template.load(config, new MMAdTemplate.TemplateAdListener() {
            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> list) {
                Logger.logDebug("NativeTemplate onTemplateAdLoaded:" + placementId + "," + adUnitId);
                AdListener target = loadListener(listener);
                if (list != null && list.size() > 0) {
                    templateAd = list.get(0);
                    ready = true;
                    loadState = 2;
                    lastLoadedTime = System.currentTimeMillis();
                    AdManager.reportAdStateDefault(adUnitId, 1);
                    if (target != null) {
                        runner.post(() -> target.onLoaded());
                    }
                    // Even with showWhenReady false, show is posted whenever loadListener yields a
                    // non-null target.
                    if (showWhenReady || target != null) {
                        // Re-enters show on runner, which checks the cooldown and readiness
                        // again.
                        runner.post(() -> NativeBannerAd.this.show(target));
                    }
                } else {
                    // loadState stays 1 here, so later loads return early until
                    // minUpdateIntervalMs has passed since this request.
                    ready = false;
                    AdManager.reportAdState(adUnitId, 2, "MMTemplateAd list 空");
                    if (target != null) {
                        runner.post(() -> target.onError(-1, "MMTemplateAd list 空"));
                    }
                }
            }

            @Override
            public void onTemplateAdLoadError(MMAdError mmAdError) {
                Logger.logDebug("NativeTemplate onAdFailed " + mmAdError);
                AdListener target = loadListener(listener);
                ready = false;
                // Because 3 is not 1, the next load may request again at once.
                loadState = 3;
                AdManager.reportAdState(adUnitId, 2, mmAdError.toString());
                if (target != null) {
                    runner.post(() -> target.onError(mmAdError.errorCode, mmAdError.errorMessage));
                }
            }
        });
    }

    @Override
    public void reset() {
        // super.reset runs first, and then this class clears its own state. INVISIBLE keeps the
        // container's space in the layout.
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
        // Example: an ad loaded at 1000000 ms with cacheMs 600000 counts as expired from 1600001
        // ms.
        return System.currentTimeMillis() - lastLoadedTime > cacheMs;
    }

    @Override
    public boolean isReady() {
        // Expiry clears ready as a side effect, so once a cached ad is too old, isReady stays
        // false until a new load succeeds.
        if (isExpired()) {
            ready = false;
        }
        return ready;
    }

    /**
     * Only logs. onAdShow calls it after each successful display.
     */
    private void checkMask(){
        Logger.logDebug("checkMask");
    }
}
