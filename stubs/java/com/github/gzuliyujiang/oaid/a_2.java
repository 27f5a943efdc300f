// Stand-in for the Android OAID library's support check (not served by any registry), under the
// name the code calls: no vendor ID service runs on this host, so OAID is never supported.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public class a_2 {
    public static boolean a(Context context) {
        return false;
    }
}
