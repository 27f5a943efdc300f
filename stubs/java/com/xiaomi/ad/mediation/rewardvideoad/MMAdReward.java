// Stand-in for the Xiaomi MiMo ad SDK class MMAdReward (the real SDK isn't served by any registry).
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
    public boolean isValid;
    public String name;
    public int count;

    public MMAdReward(boolean isValid, String name, int count) {
        this.isValid = isValid;
        this.name = name;
        this.count = count;
    }
}
