// Stand-in for the Xiaomi MiMo ad SDK class MMAdFullScreenInterstitial (the real SDK isn't served
// by any registry).
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdStub;

public class MMAdFullScreenInterstitial {
    private final String adUnitId;

    public MMAdFullScreenInterstitial(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void onCreate() {
    }

    /**
     * Posts a locally built placeholder ad or error to the main looper; the real SDK requests ads
     * over the network.
     */
    public void load(MMAdConfig config, FullScreenInterstitialAdListener listener) {
        boolean fail = MMAdStub.failLoads;
        MMAdStub.post(() -> {
            if (fail) {
                listener.onFullScreenInterstitialAdLoadError(MMAdStub.loadError(adUnitId));
            } else {
                listener.onFullScreenInterstitialAdLoaded(new MMFullScreenInterstitialAd(adUnitId, config));
            }
        });
    }

    public interface FullScreenInterstitialAdListener {
        void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad);

        void onFullScreenInterstitialAdLoadError(MMAdError error);
    }
}
