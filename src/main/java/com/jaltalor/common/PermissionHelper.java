/*
 * Checks a fixed set of permissions and asks the system for the missing ones, at most once per
 * hour. checkPermission adds each missing permission to the shared static pendingPermissions list,
 * and requestAll requests that list. The time of the last request is stored in SharedPreferences.
 * requestAll returns true only when nothing is pending or the platform grants permissions at
 * install time.
 */
package com.jaltalor.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper
{
    static List<String> pendingPermissions = new ArrayList<>();

    /**
     * 权限调用。
     * @param requestPermissionCode to wait for grant result
     * @return true: permission are all granted, false: waiting to grant
     */
    public static boolean requestAll(Activity activity, int requestPermissionCode)
    {
        // The preferences file is named after the package, which requires
        // AppContext.setApplication to have run.
        SharedPreferences sp = AppContext.getApplication().getSharedPreferences(AppContext.getApplication().getPackageName(), Context.MODE_PRIVATE);
        long lastReqPermissionTime = sp.getLong("LAST_REQ_PERMISSION_TIME", 0);

        // sdk version 23 later calls relative permissions from system; before it they are granted
        // at install
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // The shared list is cleared first, so entries from earlier checks are not requested
        // again.
        pendingPermissions.clear();
        checkPermission(activity, Manifest.permission.INTERNET);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            checkPermission(activity, Manifest.permission.READ_PHONE_STATE);
        }
        checkPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE);
        // storage permission
        checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        checkPermission(activity, Manifest.permission.ACCESS_WIFI_STATE);
        checkPermission(activity, Manifest.permission.REQUEST_INSTALL_PACKAGES);
        checkPermission(activity, Manifest.permission.WAKE_LOCK);

        // request permission
        if (pendingPermissions.size() > 0) {
            // 3600000 ms is one hour: if the last request was 20 minutes ago, false is returned
            // and no dialog is shown.
            if((System.currentTimeMillis() - lastReqPermissionTime) < 3600000) {
                return false;
            }
            else {
                // The timestamp is saved before the request, so the hour counts from when the
                // dialog was asked for, whatever the user answers.
                sp.edit().putLong("LAST_REQ_PERMISSION_TIME", System.currentTimeMillis()).apply();
            }
            String[] permissions = new String[pendingPermissions.size()];
            pendingPermissions.toArray(permissions);
            // The result arrives later in the Activity's permission result callback with
            // requestPermissionCode, which is why false is returned here.
            activity.requestPermissions(permissions, requestPermissionCode);
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * 检查权限。
     * @param permission，example：Manifest.permission.INTERNET
     * @return true 已赋权，false 未赋权
     */
    public static boolean checkPermission(Activity activity, String permission) {
        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return result;
        }
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return result;
        }
        else {
            result = false;
            Logger.logObject("checkPermissions：" + permission + "->FALSE");
            // Besides returning false, a missing permission is appended to pendingPermissions, so
            // direct calls add entries until the next requestAll clears them.
            pendingPermissions.add(permission);
        }
        return result;
    }
}
