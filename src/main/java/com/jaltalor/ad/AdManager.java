/*
 * Holds the server ad configuration and the device id, and sends ad telemetry. requestAdConfig
 * posts an RC4-encrypted, Base64 JSON description of the app and device to the game server. On
 * success it stores the decrypted reply in the shared adResponse and reports a config state to
 * App. reportAdState sends only once that reply is valid and its data.c01 is 1, so it stays silent
 * until a config request has been accepted. Per-key counters live in the app's private
 * SharedPreferences, and reportPosState hides the floating view while a QP or JL position shows
 * and tracks adShowing.
 */
package com.jaltalor.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.jaltalor.common.AppContext;
import com.jaltalor.common.Logger;
import com.jaltalor.common.Rc4Cipher;
import com.jaltalor.game.App;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

public class AdManager {
    public static String tag;
    /**
     * Starts as an empty reply whose valid flag is false, so isAdValid is false until a config
     * request succeeds; in debug builds the failure callback can also mark it valid.
     */
    public static AdResp adResponse = new AdResp();
    public static boolean adShowing = false;
    /**
     * True while the floating view is meant to be visible; only reportPosState changes it.
     */
    private static boolean floatVisible = true;

    /** The game server's base URL; runs and tests point it at this machine. */
    private static String gameApiUrl() {
        return System.getProperty("gameapi.url", "https://gameapi.example");
    }

    /**
     * Null-safe check used as the first gate in reportAdState.
     */
    public static boolean isAdValid() {
        return adResponse != null && adResponse.valid;
    }

    public static void incrementCount(String key) {
        SharedPreferences prefs = AppContext.getApplication().getSharedPreferences(AppContext.getApplication().getPackageName(),
                Context.MODE_PRIVATE);
        // A missing key reads as 0, so the first call stores 1; apply() writes asynchronously.
        int count = prefs.getInt(key, 0) + 1;
        Logger.debug("set key:" + key + ",value:" + count);
        prefs.edit().putInt(key, count).apply();
    }

    public static int getCount(String key) {
        SharedPreferences prefs = AppContext.getApplication().getSharedPreferences(AppContext.getApplication().getPackageName(),
                Context.MODE_PRIVATE);
        int value = prefs.getInt(key, 0);
        Logger.debug("get key:" + key + ",value:" + value);
        return value;
    }

    public static void setCount(String key, int value) {
        SharedPreferences prefs = AppContext.getApplication().getSharedPreferences(AppContext.getApplication().getPackageName(),
                Context.MODE_PRIVATE);
        Logger.debug("set key:" + key + ",value:" + value);
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Same effect as setCount(key, 0), without the log line.
     */
    public static void resetCount(String key) {
        AppContext.getApplication().getSharedPreferences(AppContext.getApplication().getPackageName(),
                Context.MODE_PRIVATE).edit().putInt(key, 0).apply();
    }

    public static void requestAdConfig() {
            JSONObject json = new JSONObject();
            json.put("pkg", AppContext.getPackageName());
            json.put("version", AppContext.getVersionName());
            json.put("uid", getUid());
            // The oaid field is added only when this check on the app instance passes; otherwise
            // the payload has no oaid key.
            if(com.github.gzuliyujiang.oaid.a_2.a(App.getInstance())){
                json.put("oaid", com.github.gzuliyujiang.oaid.b.a(App.getInstance()));
            }
            json.put("sdk_int", Build.VERSION.SDK_INT);
            json.put("model", Build.MODEL);
            // Sends the stored activation counter, or 0 if it was never set.
            json.put("activation", getCount("activation"));
            Logger.info("请求配置：" + json.toJSONString());
            String data;
            try {
                // The body is the JSON encrypted with the shared RC4 key and Base64-encoded, then
                // posted as plain text.
                data = Rc4Cipher.encryptToBase64(json.toJSONString(), Rc4Cipher.key, "utf-8");

                com.zhy.http.okhttp.a_2.b().a(gameApiUrl() + "/mi/bricksking").b(data).a(MediaType
                        .parse("text/plain; charset=utf-8")).a().b(new com.zhy.http.okhttp.b.b() {
                    @Override
                    public void a(String response, int id) {
                        try {
                            // The reply is decrypted with the same key before it is parsed into
                            // AdResp.
                            response = Rc4Cipher.decryptToString(response, Rc4Cipher.key, "utf-8");
                            Logger.debug(response);
                            AdResp resp = (AdResp) AppContext.parseJson(response, AdResp.class);
                            // Code 200 replaces the whole adResponse and sets valid to true
                            // whatever was parsed. It then picks the reward icon: c11 of 0 gives
                            // icon state 0, and any other value gives 1.
                            if (resp.code == 200) {
                                Logger.info("后台配置:" + response);
                                adResponse = resp;
                                adResponse.valid = true;
                                if(adResponse.data.c11 == 0){
                                    App.getInstance().setRewardIcon(0);
                                }else {
                                    App.getInstance().setRewardIcon(1);
                                }
                                App.getInstance().setCfgState(1);
                            } else if (resp.code == 300) {
                                if (Logger.isDebug) {
                                    resp.code = 200;
                                    adResponse = resp;
                                    adResponse.valid = true;
                                    App.getInstance().setCfgState(1);
                                } else {
                                    App.getInstance().setCfgState(-1);
                                }
                            } else {
                                // Any other code leaves adResponse and the config state unchanged.
                                Logger.debug(response);
                            }
                        } catch (UnsupportedEncodingException e) {
                            Logger.debug("getAdData UnsupportedEncodingException");
                            // On a decode or parse failure, the config state is set to 1 only for
                            // packages with this prefix; other packages get no state update.
                            if (AppContext.getPackageName().startsWith("com.zn.bricksking")) {
                                App.getInstance().setCfgState(1);
                            }
                        } catch (Exception ex) {
                            Logger.debug("getAdData UnsupportedEncodingException");
                            if (AppContext.getPackageName().startsWith("com.zn.bricksking")) {
                                App.getInstance().setCfgState(1);
                            }
                        }
                    }

                    @Override
                    public void a(Call call, Response response, Exception e, int id) {
                        // Request failure: debug builds mark the existing, possibly default,
                        // adResponse valid with code 200, so ads proceed on default data. Release
                        // builds set code -1, which leaves valid as it was, and report state 1
                        // only for the prefixed package.
                        Logger.debug(response);
                        if (Logger.isDebug) {
                            adResponse.code = 200;
                            adResponse.valid = true;
                            App.getInstance().setCfgState(1);
                        } else {
                            adResponse.code = -1;
                            if (AppContext.getPackageName().startsWith("com.zn.bricksking")) {
                                App.getInstance().setCfgState(1);
                            }
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                // If encryption fails, no request is sent and no config state is reported.
                e.printStackTrace();
            }
    }

    /**
     * Reports with an empty error string.
     */
    public static void reportAdStateDefault(String id, int type) {
        reportAdState(id, type, "");
    }

    public static void reportAdState(String id, int type, String error) {
        if (!isAdValid()){
            Logger.debug("reportAdState isValid false");
            return;
        }
        // c01 comes from the last accepted reply; with default Data it is 0, so nothing is sent.
        if (adResponse == null || adResponse.data == null || adResponse.data.c01 != 1) {
            Logger.debug("reportAdState v01 != 1");
            return;
        }
        // c01 为 1 时上报广告状态（加载:1,错误:2,点击:4,关闭:5）
        JSONObject json = new JSONObject();
        json.put("adid", id);
        json.put("atype", type);
        json.put("error", error);
        json.put("uid", getUid());
        json.put("pkg", AppContext.getPackageName());
        json.put("version", AppContext.getVersionName());
        Logger.debug("上报广告状态:" + json.toJSONString());
        String data;
        try {
            data = Rc4Cipher.encryptToBase64(json.toJSONString(), Rc4Cipher.key, "utf-8");
            // Fire-and-forget: the success response is ignored, and a failure is only logged.
            com.zhy.http.okhttp.a_2.b().a(gameApiUrl() + "/idata").b(data).a(MediaType
                    .parse("text/plain; charset=utf-8")).a().b(new com.zhy.http.okhttp.b.b() {
                @Override
                public void a(Call call, Response response, Exception e, int id) {
                    Logger.debug(response);
                }

                @Override
                public void a(String response, int id) {

                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    public static void reportPosSimple(String position, int state) {
        reportPosState(position, state, "", "");
    }

    public static void reportPosStateIgnoringError(String position, int state, String error) {
        reportPosState(position, state, "", "");
    }

    /**
     * 上报广告位状态；QP、JL 位置展示（status 为 1）时隐藏浮窗，下一次上报时恢复浮窗。
     * status 为 1 时标记广告显示中，为 4 时取消标记。
     */
    public static void reportPosState(String position, int status, String error, String xiaomisign) {
        Logger.debug("reportPosState:" + position + "," + status + "," + error + "," + xiaomisign);
        // Worked case: a QP report with status 1 hides the view and clears floatVisible. The next
        // call, of any position and status, takes the else branch and shows the view again. While
        // the view is visible, other positions or statuses change nothing here.
        if (floatVisible) {
            if ((position.equals("QP") || position.equals("JL"))) {
                if (status == 1) {
                    View view = com.petterp.floatingx.a_2.a("FLOAT_SERVICE").f();
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }
                    floatVisible = false;
                }
            }
        } else {
            View view = com.petterp.floatingx.a_2.a("FLOAT_SERVICE").f();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            floatVisible = true;
        }
        // adShowing is set by status 1 and cleared by 4; other statuses leave it as it is.
        if (status == 1) {
            adShowing = true;
        } else if (status == 4) {
            adShowing = false;
        }
    }

    public static String getUid() {
        SharedPreferences prefs = AppContext.getApplication().getSharedPreferences(AppContext.getApplication().getPackageName(),
                Context.MODE_PRIVATE);
        String uid = "";
        // Source order: the value from the oaid call when its check passes and the value is
        // non-empty, then the stored uid, then a fresh random UUID.
        if(com.github.gzuliyujiang.oaid.a_2.a(App.getInstance())){
            uid = com.github.gzuliyujiang.oaid.b.a(App.getInstance());
        }
        if (TextUtils.isEmpty(uid)) {
            uid = prefs.getString("uid", null);
            if (TextUtils.isEmpty(uid)) {
                uid = UUID.randomUUID().toString();
            }
        }
        // The chosen value is written back on each call, so a generated UUID persists and later
        // calls without an oaid return it.
        if (!TextUtils.isEmpty(uid)) {
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}
