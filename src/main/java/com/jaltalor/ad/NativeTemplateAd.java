/*
 * Shows a mediation template ad, optionally over a mask layer, in containers that AdManager2
 * supplies afresh on each show. The cooldown between shows is cooldownMs per placement and is
 * stamped on click or dismissal. show displays a loaded MMTemplateAd or calls load, and a
 * successful load posts show back through runner so the ad appears once it arrives. update
 * preloads in the background without a listener. load uses loadState to block overlapping requests
 * (1 in flight, 2 loaded, 3 failed, 0 cleared), and reset, posted after a click or dismissal,
 * destroys the ad and hides both container and mask.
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
public class NativeTemplateAd extends BaseAd {

    /**
     * Holds the first ad of the last successful load. It is destroyed and nulled before each
     * request and on reset.
     */
    private MMTemplateAd templateAd;
    /**
     * Replaced on every show by the container AdManager2 holds for adUnitId.
     */
    private FrameLayout container;
    protected MMAdTemplate template;
    private int paddingPx; //设置内边距

    /**
     * maskContainer is also replaced in show by the manager's interstitial container.
     */
    public NativeTemplateAd(String placementId, String adUnitId, long cacheMs, FrameLayout container, FrameLayout maskContainer) {
        // Only stores the arguments. The constructor's containers stay in use until the first show
        // replaces them, so a load started by update before any show renders into the
        // constructor's container.
        this.placementId = placementId;
        this.adUnitId = adUnitId;
        this.cacheMs = cacheMs;
        this.container = container;
        this.maskContainer = maskContainer;
    }

    @Override
    public void show(final AdListener listener) {
        long lastShowTime = lastShowTimes.containsKey(placementId) ? lastShowTimes.get(placementId) : 0;
        // A placement with no recorded time counts as 0 and passes. Example with cooldownMs at
        // 15000: after a dismissal at 200000 ms, a show at 210000 ms is refused with a warning log
        // and the listener is not stored.
        if (System.currentTimeMillis() - lastShowTime < cooldownMs) {
            Logger.logWarn("【NativeTemplate】在冷却中:" + placementId);
            return;
        }

        this.listener = listener;
        Logger.logDebug("NativeTemplate show:" + placementId + "," + adUnitId);
        // Both views are fetched anew on each show, overriding the constructor values; a null
        // container makes show do nothing at all.
        container = AdManager2.getInstance().getContainer(adUnitId);
        // A null mask is allowed: the ad still shows, only without a mask, and load then chooses
        // the larger padding.
        maskContainer = AdManager2.getInstance().getInterstitialContainer();
        if (container != null) {
            // Covers an ad that was never loaded and one past cacheMs. load returns at once if a
            // request is still in flight.
            if (!isReady()) {
                load(true, listener);
            } else {
                if (templateAd != null) { //确保一定展示
                    if (maskContainer != null) {
                        // The mask is made visible before the ad container. reset undoes both,
                        // setting the mask to GONE and the container to INVISIBLE.
                        maskContainer.setVisibility(View.VISIBLE);
                    }
                    container.setVisibility(View.VISIBLE);
                    templateAd.showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                        @Override
                        public void onAdLoaded() {
                            Logger.logDebug(placementId + " NativeTemplate onAdLoaded");
                        }

                        @Override
                        public void onAdRenderFailed() {
                            Logger.logDebug(placementId + " NativeTemplate onAdRenderFailed");
                            AdManager.reportAdState(adUnitId, 2, "onAdRenderFailed");
                        }

                        @Override
                        public void onError(MMAdError mmAdError) {
                            Logger.logDebug(placementId + " NativeTemplate onError");
                            AdManager.reportAdState(adUnitId, 2, mmAdError.errorMessage);
                        }

                        @Override
                        public void onAdShow() {
                            Logger.logDebug(placementId + " NativeTemplate onAdShow");
                            postToast("【原生】广告显示成功：" + placementId);
                            shown = true;
                            checkMask();//检测遮罩事件
                            AdManager.reportAdStateDefault(adUnitId, 3);
                            if (listener != null) {
                                // The listener given to this show wins, and the field is only a
                                // fallback, for example when show was re-entered with a null
                                // target.
                                runner.post(() -> listener.onShow());
                            } else if (NativeTemplateAd.this.listener != null) {
                                runner.post(() -> NativeTemplateAd.this.listener.onShow());
                            }
                        }


                        @Override
                        public void onAdClicked() {
                            Logger.logDebug(placementId + " NativeTemplate onAdClick");
                            // A click ends this ad. ready and shown are cleared now, so isReady
                            // fails immediately, while reset is posted to runner instead of
                            // running inside the SDK callback.
                            ready = false;
                            shown = false;
                            runner.post(() -> reset());
                            BaseAd.lastRewardTime = System.currentTimeMillis();
                            // Setting lastShowTimes here starts the show cooldown from this
                            // moment.
                            lastShowTimes.put(placementId, System.currentTimeMillis());//记录时间，冷却用
                            AdManager.reportAdStateDefault(adUnitId, 4);
                            if (listener != null) {
                                runner.post(() -> listener.onClick());
                            } else if (NativeTemplateAd.this.listener != null) {
                                runner.post(() -> NativeTemplateAd.this.listener.onClick());
                            }
                        }

                        @Override
                        public void onAdDismissed() {
                            Logger.logDebug(placementId + " NativeTemplate onAdDismissed");
                            ready = false;
                            shown = false;
                            // The posted task reads maskContainer when it runs, so it acts on
                            // whatever the latest show stored. hideInterstitialContainer runs
                            // before reset destroys the ad.
                            runner.post(() -> {
                                if (maskContainer != null) {
                                    AdManager2.getInstance().hideInterstitialContainer();
                                }
                                reset();
                            });
                            BaseAd.lastRewardTime = System.currentTimeMillis();
                            // With the cooldown stamped at dismissal, a show within cooldownMs
                            // after this returns early.
                            lastShowTimes.put(placementId, System.currentTimeMillis());//记录时间，冷却用
                            AdManager.reportAdStateDefault(adUnitId, 5);
                            if (listener != null) {
                                runner.post(() -> listener.onClose());
                            } else if (NativeTemplateAd.this.listener != null) {
                                runner.post(() -> NativeTemplateAd.this.listener.onClose());
                            }
                        }
                    });
                    // Set as soon as showAd is called, before onAdShow confirms, so isShown is
                    // true even if rendering later fails.
                    shown = true;
                } else {//强制刷新一次
                    load(true, listener);
                }
            }
        }
    }

    @Override
    public void update() {
        Logger.logDebug("NativeTemplate start update:" + placementId + "," + adUnitId);
        long current = System.currentTimeMillis();
        // This throttle shares lastRequestTime with load. Example with minUpdateIntervalMs at
        // 30000: a request at 50000 ms blocks updates until 80000 ms has passed.
        if (current - lastRequestTime < minUpdateIntervalMs) {//太频繁，则延时
            Logger.logDebug("NativeTemplate update interval limited");
            return;
        }
        //如果广告已准备好，则不继续加载
        if (!isReady()) { //广告未准备好，则继续加载广告
            // Background refresh: listener is cleared and showWhenReady is false, so the loaded ad
            // waits for the next show, or serves one made while it loads.
            loadState = 0;//update时候要重置状态
            lastRequestTime = current;
            ready = false;
            listener = null;
            Logger.logDebug("NativeTemplate update start loading");
            load(false, null);
        } else {
            Logger.logDebug("NativeTemplate update skipped for ad is ready");
        }
    }

    @Override
    protected void load(boolean showWhenReady, final AdListener listener) {//广告加载
        Logger.logDebug("NativeTemplate load:" + placementId + "," + adUnitId);
        long current = System.currentTimeMillis();
        // A loadState stuck at 1 is cleared once more than minUpdateIntervalMs has passed since
        // the last request. Example with 30000: after a request at 0 ms with no callback, a load
        // at 30001 ms proceeds, while one at 20000 ms returns.
        if (current - lastRequestTime > minUpdateIntervalMs) {//足够长时间就重置
            loadState = 0;
        }
        if (loadState == 1) {//正在加载
            Logger.logDebug("NativeTemplate load 正在请求中...");
            return;
        }
        lastRequestTime = current;

        // Runs after the in-flight check, so a call that returns early keeps the current ad.
        if (templateAd != null) {//销毁这个广告，后面重建
            templateAd.destroy();
            templateAd = null;
        }

        MMAdConfig config = new MMAdConfig();
        // Padding is 30 dp on every side with a mask and 40 dp without one. load assumes
        // container is non-null.
        paddingPx = AppContext.dpToPx(AppContext.getApplication(), 30.0F); //默认边距
        // Empties the container before the new request is bound to it.
        container.removeAllViews();
        // maskContainer here is the one show just fetched, or the constructor's value when load
        // comes from update before any show.
        if (maskContainer != null) {
            container.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        } else {
            paddingPx = AppContext.dpToPx(AppContext.getApplication(), 40.0F); //无遮罩时边距取大值
            container.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        }
        // The requested image size is 1080 by 1920 whatever the container's size.
        config.imageWidth = 1080;
        config.imageHeight = 1920;
        config.setTemplateContainer(container);//设置广告展示的容器
        // Set before the SDK request, so shows and loads made while it runs see a request in
        // flight.
        loadState = 1;

        // Creates a new MMAdTemplate for each request, with onCreate called before load.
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
                        // Re-enters show on runner, which fetches the containers and checks the
                        // cooldown again.
                        runner.post(() -> NativeTemplateAd.this.show(target));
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
                // Because 3 is not 1, the next load can request again at once.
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
        // super.reset runs first. The container goes INVISIBLE and keeps its layout space, while
        // the mask goes GONE and gives up its space.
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
        if (maskContainer != null) {
            maskContainer.setVisibility(View.GONE);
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
        // Expiry clears ready as a side effect, so isReady stays false until a new load succeeds.
        if (isExpired()) {
            ready = false;
        }
        return ready;
    }

    /**
     * Only logs. onAdShow calls it after each display.
     */
    private void checkMask(){
        Logger.logDebug("checkMask");
    }
}
