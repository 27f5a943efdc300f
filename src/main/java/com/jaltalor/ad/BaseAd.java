/*
 * Shared state and helpers for ad types, whose subclasses implement load, show and update. Static
 * fields such as cooldownMs, lastDismissTime and runner are shared by every ad instance, so one
 * dismiss starts the cooldown for each placement without its own lastShowTimes entry.
 */
package com.jaltalor.ad;

import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jaltalor.common.AppContext;
import com.jaltalor.common.Dispatcher;
import com.jaltalor.common.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseAd {
    public String placementId;//广告位id
    public String adUnitId;//广告id
    public static long cooldownMs;//展示cd时间
    public static long lastDismissTime;
    public static long lastRewardTime;
    public static long lastInterstitialTime;
    protected long cacheMs;//缓存时间
    protected long lastLoadedTime;
    protected long lastRequestTime;
    protected long minUpdateIntervalMs = 30_000L;
    protected boolean ready;
    protected boolean shown;
    protected String tipText;
    protected int loadState = 0; // 0-未加载，1-加载中，2-加载完成，3-加载失败
    protected FrameLayout maskContainer;
    protected AdListener listener;
    /**
     * Must be assigned before any toast or SDK callback posts work, because those calls use it
     * without a null check.
     */
    public static Dispatcher runner;

    
    public String overrideId ;
    //按广告位记录的冷却起算时间戳
    protected static Map<String, Long> lastShowTimes = new HashMap<>();

    public void reset() {
        overrideId = "";
    }

    /**
     * A non-empty overrideId takes precedence; after reset, placementId is used.
     */
    public String getEffectiveId() {
        return !TextUtils.isEmpty(overrideId) ? overrideId : placementId;
    }

    public static void postToast(String msg) {
        // Toasts appear only in debug builds; release builds drop the message, including the log
        // line.
        if (Logger.isDebug) {
            runner.post(() -> makeToast(msg));
            Logger.debug(msg);
        }
    }
    private static void makeToast(String msg){
        Toast.makeText(AppContext.getApplication(), msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * The listener a load's callback answers: the one passed to load, else the one that a show
     * made during a background load left in the field.
     */
    protected AdListener loadListener(AdListener given) {
        return given != null ? given : listener;
    }

    public abstract void update();

    public abstract void show(AdListener listener);

    protected abstract void load(boolean showAfterLoad, AdListener listener);

    public abstract boolean isReady();

    public abstract boolean isShown();

}
