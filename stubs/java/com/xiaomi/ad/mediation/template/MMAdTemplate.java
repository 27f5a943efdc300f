// Stand-in for the Xiaomi MiMo ad SDK class MMAdTemplate (the real SDK isn't served by any registry).
package com.xiaomi.ad.mediation.template;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdStub;

import java.util.Collections;
import java.util.List;

public class MMAdTemplate {
    private final String adUnitId;

    public MMAdTemplate(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void onCreate() {
    }

    /**
     * Posts a locally built placeholder ad or error to the main looper; the real SDK requests ads
     * over the network.
     */
    public void load(MMAdConfig config, TemplateAdListener listener) {
        boolean fail = MMAdStub.failLoads;
        MMAdStub.post(() -> {
            if (fail) {
                listener.onTemplateAdLoadError(MMAdStub.loadError(adUnitId));
            } else {
                listener.onTemplateAdLoaded(Collections.singletonList(new MMTemplateAd(adUnitId, config)));
            }
        });
    }

    public interface TemplateAdListener {
        void onTemplateAdLoaded(List<MMTemplateAd> ads);

        void onTemplateAdLoadError(MMAdError error);
    }
}
