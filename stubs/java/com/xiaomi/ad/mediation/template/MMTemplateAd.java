// Stand-in for the Xiaomi MiMo ad SDK class MMTemplateAd (the real SDK isn't served by any registry).
package com.xiaomi.ad.mediation.template;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdStub;

public class MMTemplateAd {
    private final String adUnitId;
    private final MMAdConfig config;
    private View view;

    MMTemplateAd(String adUnitId, MMAdConfig config) {
        this.adUnitId = adUnitId;
        this.config = config;
    }

    public void showAd(TemplateAdInteractionListener listener) {
        ViewGroup container = config.templateContainer;
        if (container == null) {
            listener.onAdRenderFailed();
            return;
        }
        destroy();
        // Shows a label and a Close button in place of the ad the real SDK renders.
        view = MMAdStub.showIn(container, "Ad " + adUnitId, listener::onAdClicked, listener::onAdDismissed);
        listener.onAdShow();
    }

    public void destroy() {
        MMAdStub.remove(view);
        view = null;
    }

    public interface TemplateAdInteractionListener {
        void onAdLoaded();

        void onAdRenderFailed();

        void onError(MMAdError error);

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();
    }
}
