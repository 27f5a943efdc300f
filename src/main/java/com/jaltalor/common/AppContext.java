/*
 * Holds the process-wide Application in a static field, which must be set through setApplication
 * before any helper uses it, and adds small helpers for JSON parsing, dp-to-pixel conversion and
 * package information. getVersionName and getPackageName read the field directly, so they need it
 * to be set.
 */
package com.jaltalor.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Objects;

public final class AppContext {
    private static Application application;

    /**
     * 必须在初始化尽可能早的时候调用，至少要保证在所有的工具类之前。
     */
    public static void setApplication(Application app) {
        if (app == null) {
            Log.e("Utils", "app is null.");
            return;
        }
        // A null app is ignored; any non-null app ends up stored, and the equals check only skips
        // reassigning an equal instance.
        if (application == null) {
            application = app;
        } else if (!application.equals(app)) {
            application = app;
        }
    }

    public static Application getApplication() {
        // If the field was never set, requireNonNull throws a NullPointerException with this
        // message.
        if (application != null) return application;

        Objects.requireNonNull(application, "reflect failed.");
        return application;
    }

    public static Object parseJson(String json, Class type) {
        if (json != null && json.length() != 0) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Snake-case JSON keys such as user_name map to fields named userName; null or empty
            // input returns null without parsing.
            gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            Gson customGson = gsonBuilder.create();
            return customGson.fromJson(json, type);
        }
        return null;
    }

    // region 工具方法
    /**
     * 像素密度变换
     */
    public static int dpToPx(Context context, float dp){
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int)(dp * scale + 0.5f);
    }

    /**
     * 获取App版本名称
     */
    public static String getVersionName() {
        PackageManager packageManager = application.getPackageManager();
        try {
            return packageManager.getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取App包名
     */
    public static String getPackageName() {
        return application.getPackageName();
    }
    // endregion
}
