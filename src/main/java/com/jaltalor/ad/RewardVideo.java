/*
 * Loads and plays one rewarded-video ad through the mediation SDK, keeping its state in fields
 * inherited from BaseAd (ready, shown, loadState, listener, request and load times). A call to
 * show plays the cached ad when isReady holds; otherwise it calls load with showAfterLoaded true,
 * and the load-success callback posts show again, which now finds the ad ready. update is a
 * throttled preload that only requests when no ready ad exists. loadState is set to 1 while a
 * request is in flight, 2 on success and 3 on failure, and reset or a timeout returns it to 0.
 * Close, reward and skip callbacks each post reset through runner.
 */
package com.jaltalor.ad;

import android.util.DisplayMetrics;

import com.jaltalor.common.Logger;
import com.jaltalor.game.App;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

public class RewardVideo extends BaseAd
{
    private MMAdRewardVideo loader;
    private MMRewardVideoAd rewardAd;

    /**
     * cacheMillSeconds becomes cacheMs, the longest age a loaded ad may reach before isExpired
     * reports it stale.
     */
    public RewardVideo(String placementId, String unitId, long cacheMillSeconds)
    {
        super();
        this.placementId = placementId;
        this.adUnitId = unitId;
        this.cacheMs = cacheMillSeconds;
    }

    @Override
    public void show(AdListener listener)
    {
        this.listener = listener;
        Logger.log("RewardVideo show:" + placementId + "," + adUnitId);
        // With no ad object, or one that is not ready or has expired, show falls back to a load
        // whose success callback calls show again.
        if (rewardAd != null) {
            if (isReady()) {
                // The interaction listener is installed on each show and reads the listener field
                // at callback time, so a later show with a new listener redirects these callbacks.
                rewardAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
                    @Override
                    public void onAdShown(MMRewardVideoAd rewardVideoAd) {
                        Logger.log("rewardVideo onAdShown");
                        postToast("【激励视频】广告显示成功："+placementId);
                        // Clearing ready here stops a second show from replaying an ad that is
                        // already on screen.
                        ready = false;
                        shown = true;
                        AdManager.reportAdStateDefault(adUnitId, 3);
                        if (null != RewardVideo.this.listener) {
                            runner.post(() -> RewardVideo.this.listener.onShow());
                        }
                    }

                    @Override
                    public void onAdClicked(MMRewardVideoAd rewardVideoAd) {
                        Logger.log("rewardVideo onAdClicked");
                        AdManager.reportAdStateDefault(adUnitId, 4);
                        if (null != RewardVideo.this.listener) {
                            runner.post(() -> RewardVideo.this.listener.onClick());
                        }
                    }

                    @Override
                    public void onAdError(MMRewardVideoAd rewardVideoAd, MMAdError error) {
                        Logger.log("rewardVideo onAdError");
                        // A display error clears ready but leaves shown as set after showAd; only
                        // close or reset clears shown.
                        ready = false;
                        AdManager.reportAdState(adUnitId, 2, error.toString());
                        if (null != RewardVideo.this.listener) {
                            runner.post(() -> RewardVideo.this.listener.onError(error.errorCode, error.errorMessage));
                        }
                    }

                    @Override
                    public void onAdVideoComplete(MMRewardVideoAd rewardVideoAd) {
                        Logger.log("rewardVideo onAdVideoComplete");
                    }

                    @Override
                    public void onAdClosed(MMRewardVideoAd rewardVideoAd) {
                        Logger.log("rewardVideo onAdClosed");
                        shown = false;
                        ready = false;
                        // reset is posted rather than called inline; it clears shown and loadState
                        // so the next show or update starts a fresh load.
                        runner.post(() -> reset());
                        AdManager.reportAdStateDefault(adUnitId, 5);
                        if (null != RewardVideo.this.listener) {
                            runner.post(() -> RewardVideo.this.listener.onClose());
                        }
                    }

                    @Override
                    public void onAdReward(MMRewardVideoAd rewardVideoAd, MMAdReward mmAdReward) {
                        // 广告激励，根据业务需求处理正常激励情况下的业务逻辑。  Advertising incentives, according to business needs to deal with the normal incentive conditions of business logic.
                        Logger.log("rewardVideo onAdReward");
                        ready = false;
                        runner.post(() -> reset());
                        // The reward is granted on the reward callback, not on close, so it is
                        // granted even if the user never closes the ad normally.
                        App.getInstance().grantReward(0);
                    }

                    @Override
                    public void onAdVideoSkipped(MMRewardVideoAd rewardVideoAd) {
                        // 广告跳过，根据业务需求处理用户跳过的业务逻辑。 Ad skip, handle the user skip business logic according to business requirements.
                        Logger.log("rewardVideo onAdVideoSkipped");
                        ready = false;
                        runner.post(() -> reset());
                    }
                });
                rewardAd.showAd(AdManager2.getInstance().getActivity());
                // shown is set right after showAd, before onAdShown arrives, so isShown is already
                // true while the ad is opening.
                shown = true;
            } else {
                load(true, listener);
            }
        } else {
            load(true, listener);
        }
    }

    @Override
    public void update()
    {
        Logger.log("RewardVideo start update:" + placementId + "," + adUnitId);
        long currentMillSeconds = System.currentTimeMillis();
        // Calls within minUpdateIntervalMs of the last request return without loading, e.g. with a
        // 30000 ms interval a call 10000 ms after the last request does nothing.
        if (currentMillSeconds - lastRequestTime < minUpdateIntervalMs) {
            // 频繁更新限制
            Logger.log("RewardVideo update interval limited");
            return;
        }
        if (!isReady()) {
            // loadState is forced to 0 so that an earlier request still marked in flight cannot
            // block this preload; the listener is cleared and load gets no listener and
            // showAfterLoaded false.
            loadState = 0; // 强制重置，使可以发起请求
            lastRequestTime = currentMillSeconds;
            ready = false;
            listener = null;
            Logger.log("RewardVideo update start loading");
            load(false, null);
        }
        else {
            Logger.log("RewardVideo update skipped for ad is ready");
        }
    }

    @Override
    protected void load(boolean showAfterLoaded, AdListener l)
    {
        Logger.log("RewardVideo load:" + placementId + "," + adUnitId);
        long currentMillSeconds = System.currentTimeMillis();
        // A request older than minUpdateIntervalMs counts as timed out, so loadState 1 is dropped
        // even if its callback never arrived.
        if (currentMillSeconds - lastRequestTime > minUpdateIntervalMs) {
            loadState = 0; // 超时重置
        }
        if (loadState == 1) {
            Logger.log("RewardVideo load 正在请求中...");
            return;
        }
        lastRequestTime = currentMillSeconds;
        // The previous ad object is destroyed before a new request, so at most one ad is held at a
        // time.
        if (null != rewardAd) {
            rewardAd.destroy();
            rewardAd = null;
        }
        DisplayMetrics displayMetrics = AdManager2.getInstance().getActivity().getResources().getDisplayMetrics();
        int widthPixel = displayMetrics.widthPixels;
        int heightPixel = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true; // 是否支持小米商店直接
        // Sizes are in dp: pixels divided by density, e.g. 1080 px wide at density 3.0 gives 360.
        adConfig.imageWidth = adConfig.viewWidth = (int) (widthPixel / density);
        adConfig.imageHeight = adConfig.viewHeight = (int) (heightPixel / density);
        adConfig.rewardCount = 200;         // 激励视频奖励的虚拟物品数量
        adConfig.rewardName = "Dollar";     // 激励视频奖励的虚拟物品名称
        adConfig.userId = AdManager.tag;    // 用于标识用户
        adConfig.setRewardVideoActivity(AdManager2.getInstance().getActivity());   // 展示激励视频的 Activity
        // loadState 1 is set before the request starts, so load calls made while it is pending
        // return early.
        loadState = 1;
        // A new loader is created for each request, and onCreate must run before load.
        loader = new MMAdRewardVideo(AdManager2.getInstance().getActivity(), adUnitId);
        loader.onCreate();
        loader.load(adConfig, new MMAdRewardVideo.RewardVideoAdListener()
        {
            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd rewardVideoAd) {
                Logger.log("rewardVideo onRewardVideoAdLoaded");
                AdListener target = loadListener(l);
                loadState = 2;
                rewardAd = rewardVideoAd;
                ready = true;
                lastLoadedTime = System.currentTimeMillis();
                AdManager.reportAdStateDefault(adUnitId, 1);
                if (null != target) {
                    runner.post(() -> target.onLoaded());
                }
                // show is posted when a display was asked for or a listener is waiting, and the ad
                // is now ready for it.
                if (showAfterLoaded || null != target) {
                    runner.post(() -> show(target));
                }
            }

            @Override
            public void onRewardVideoAdLoadError(MMAdError error) {
                Logger.log("rewardVideo onRewardVideoAdLoadError "+error);
                AdListener target = loadListener(l);
                // loadState 3 does not block later loads, since only state 1 makes load return
                // early.
                loadState = 3;
                ready = false;
                AdManager.reportAdState(adUnitId, 2, error.toString());
                if (null != target) {
                    runner.post(() -> target.onError(error.errorCode, error.errorMessage));
                }
            }
        });
    }

    @Override
    public boolean isReady()
    {
        // Expiry clears ready for good; only a new successful load sets it again.
        if (isExpired()) {
            ready = false;
        }
        return ready;
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    public boolean isExpired()
    {
        // For example, with cacheMs 1800000 an ad loaded 1900000 ms ago is expired.
        return System.currentTimeMillis() - lastLoadedTime > cacheMs;
    }

    @Override
    public void reset()
    {
        // After the base reset, shown and loadState are cleared so that load no longer sees a
        // pending request.
        super.reset();
        shown = false;
        loadState = 0;
    }
}
