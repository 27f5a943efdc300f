// Stand-in for the Xiaomi game SDK's MiCommplatform (not served by any registry): it only records
// that the user agreed to the privacy terms.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.util.Log;

public class MiCommplatform {
    private static final MiCommplatform INSTANCE = new MiCommplatform();

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public void onUserAgreed(Activity activity) {
        Log.i("MiCommplatform", "onUserAgreed " + activity.getClass().getSimpleName());
    }
}
