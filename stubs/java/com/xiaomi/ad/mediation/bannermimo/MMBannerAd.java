// Stand-in for the Xiaomi MiMo ad SDK class MMBannerAd (the real SDK isn't served by any registry).
package com.xiaomi.ad.mediation.bannermimo;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdStub;

public class MMBannerAd {
    private final String adUnitId;
    private final MMAdConfig config;
    private View view;

    MMBannerAd(String adUnitId, MMAdConfig config) {
        this.adUnitId = adUnitId;
        this.config = config;
    }

    public void show(AdBannerActionListener listener) {
        ViewGroup container = config.bannerContainer;
        if (container == null) {
            listener.onAdRenderFail(-1, "banner container is null");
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

    public interface AdBannerActionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onAdRenderFail(int code, String msg);
    }
}
