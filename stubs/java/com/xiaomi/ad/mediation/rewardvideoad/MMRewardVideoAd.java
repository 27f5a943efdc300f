// Stand-in for the Xiaomi MiMo ad SDK class MMRewardVideoAd (the real SDK isn't served by any
// registry).
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.app.Dialog;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdStub;

public class MMRewardVideoAd {
    private final String adUnitId;
    private final MMAdConfig config;
    private RewardVideoAdInteractionListener listener;
    private Dialog dialog;

    MMRewardVideoAd(String adUnitId, MMAdConfig config) {
        this.adUnitId = adUnitId;
        this.config = config;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        RewardVideoAdInteractionListener l = listener;
        if (activity == null) {
            if (l != null) {
                l.onAdError(this, new MMAdError(-1, "activity is null"));
            }
            return;
        }
        dialog = MMAdStub.showDialog(activity, "Reward video " + adUnitId, () -> {
            if (l != null) {
                l.onAdClicked(this);
            }
        }, () -> {
            dialog = null;
            if (l != null) {
                l.onAdVideoComplete(this);
                // Closing the dialog grants a valid reward from the config's rewardName and
                // rewardCount however soon it happens, unlike a real reward video, where the
                // reward depends on the video being watched.
                l.onAdReward(this, new MMAdReward(true, config.rewardName, config.rewardCount));
                l.onAdClosed(this);
            }
        });
        if (l != null) {
            l.onAdShown(this);
        }
    }

    /** Closes a dialog still showing, without any callbacks. */
    public void destroy() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd ad);

        void onAdClicked(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdVideoSkipped(MMRewardVideoAd ad);
    }
}
