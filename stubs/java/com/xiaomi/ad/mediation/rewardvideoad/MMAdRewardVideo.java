// Stand-in for the Xiaomi MiMo ad SDK class MMAdRewardVideo (the real SDK isn't served by any
// registry).
package com.xiaomi.ad.mediation.rewardvideoad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdStub;

public class MMAdRewardVideo {
    private final String adUnitId;

    public MMAdRewardVideo(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void onCreate() {
    }

    /**
     * Posts a locally built placeholder ad or error to the main looper; the real SDK requests ads
     * over the network.
     */
    public void load(MMAdConfig config, RewardVideoAdListener listener) {
        boolean fail = MMAdStub.failLoads;
        MMAdStub.post(() -> {
            if (fail) {
                listener.onRewardVideoAdLoadError(MMAdStub.loadError(adUnitId));
            } else {
                listener.onRewardVideoAdLoaded(new MMRewardVideoAd(adUnitId, config));
            }
        });
    }

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoaded(MMRewardVideoAd ad);

        void onRewardVideoAdLoadError(MMAdError error);
    }
}
