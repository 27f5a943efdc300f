// Stand-in for okhttputils' postString request (not served by any registry), under the names the
// code calls: b() starts a request, a(url), b(body), a(mediaType), a() build it, b(callback) sends
// it through OkHttp and hands the answer to the callback on the main looper.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class a_2 {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private String url;
    private String content = "";
    private MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

    public static a_2 b() {
        return new a_2();
    }

    public a_2 a(String url) {
        this.url = url;
        return this;
    }

    public a_2 b(String content) {
        this.content = content;
        return this;
    }

    public a_2 a(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public a_2 a() {
        return this;
    }

    /**
     * Only the callback's success or error method is ever called, with id 0, whereas okhttputils'
     * callbacks also get before, after and progress calls.
     */
    public void b(com.zhy.http.okhttp.b.b callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(url).post(RequestBody.create(mediaType, content)).build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.a(call, null, e, 0));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        main.post(() -> callback.a(body, 0));
                    } else {
                        IOException e = new IOException("HTTP " + response.code());
                        main.post(() -> callback.a(call, response, e, 0));
                    }
                } catch (IOException e) {
                    main.post(() -> callback.a(call, response, e, 0));
                } finally {
                    response.close();
                }
            }
        });
    }
}
