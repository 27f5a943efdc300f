// Stand-in for the Xiaomi MiMo ad SDK class MMFullScreenInterstitialAd (the real SDK isn't served
// by any registry).
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.app.Activity;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdStub;

public class MMFullScreenInterstitialAd {
    private final String adUnitId;
    private final MMAdConfig config;
    private FullScreenInterstitialAdInteractionListener listener;

    MMFullScreenInterstitialAd(String adUnitId, MMAdConfig config) {
        this.adUnitId = adUnitId;
        this.config = config;
    }

    public void setInteractionListener(FullScreenInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        FullScreenInterstitialAdInteractionListener l = listener;
        if (activity == null) {
            if (l != null) {
                l.onAdRenderFail(this, -1, "activity is null");
            }
            return;
        }
        // A dialog with placeholder text stands in for the real SDK's full-screen ad; closing it
        // always reports video complete then closed, and never skipped.
        MMAdStub.showDialog(activity, "Interstitial " + adUnitId, () -> {
            if (l != null) {
                l.onAdClicked(this);
            }
        }, () -> {
            if (l != null) {
                l.onAdVideoComplete(this);
                l.onAdClosed(this);
            }
        });
        if (l != null) {
            l.onAdShown(this);
        }
    }

    public interface FullScreenInterstitialAdInteractionListener {
        void onAdShown(MMFullScreenInterstitialAd ad);

        void onAdVideoSkipped(MMFullScreenInterstitialAd ad);

        void onAdClicked(MMFullScreenInterstitialAd ad);

        void onAdClosed(MMFullScreenInterstitialAd ad);

        void onAdVideoComplete(MMFullScreenInterstitialAd ad);

        void onAdRenderFail(MMFullScreenInterstitialAd ad, int code, String msg);
    }
}
