// Stand-in for the Xiaomi MiMo ad SDK class MMAdBanner (the real SDK isn't served by any registry).
package com.xiaomi.ad.mediation.bannermimo;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdStub;

import java.util.Collections;
import java.util.List;

public class MMAdBanner {
    private final String adUnitId;

    public MMAdBanner(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void onCreate() {
    }

    /**
     * Posts a locally built placeholder ad or error to the main looper; the real SDK requests ads
     * over the network.
     */
    public void load(MMAdConfig config, BannerAdListener listener) {
        boolean fail = MMAdStub.failLoads;
        MMAdStub.post(() -> {
            if (fail) {
                listener.onBannerAdLoadError(MMAdStub.loadError(adUnitId));
            } else {
                listener.onBannerAdLoaded(Collections.singletonList(new MMBannerAd(adUnitId, config)));
            }
        });
    }

    public interface BannerAdListener {
        void onBannerAdLoaded(List<MMBannerAd> ads);

        void onBannerAdLoadError(MMAdError error);
    }
}
