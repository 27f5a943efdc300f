// Stand-in for the Android OAID library's OAID getter (not served by any registry), under the name
// the code calls: with no vendor ID service there is no OAID.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public class b {
    public static String a(Context context) {
        return "";
    }
}
