// Stand-in for okhttputils' string callback (not served by any registry), under the name the code
// calls: a(body, id) on success, a(call, response, error, id) on failure; both on the main looper.
package com.zhy.http.okhttp.b;

import okhttp3.Call;
import okhttp3.Response;

public abstract class b {
    public abstract void a(String response, int id);

    public abstract void a(Call call, Response response, Exception e, int id);
}
