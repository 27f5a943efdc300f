// Stand-in for FloatingX's entry point (not served by any registry), under the names the code
// calls: a(config) installs a float view (its layout inflated once, then attached at the config's
// gravity and margins to each activity that resumes); a(tag) looks one up, and its f() gives the
// view, or null when no float of that tag is installed.
package com.petterp.floatingx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final Map<String, a_2> INSTALLED = new HashMap<>();

    private final View view;

    private a_2(View view) {
        this.view = view;
    }

    public static a_2 a(com.petterp.floatingx.assist.a.a_2 config) {
        a_2 old = INSTALLED.get(config.tag);
        if (old != null && old.view != null && old.view.getParent() != null)
            ((ViewGroup) old.view.getParent()).removeView(old.view);
        View view = LayoutInflater.from(config.context).inflate(config.layoutId, null);
        a_2 control = new a_2(view);
        INSTALLED.put(config.tag, control);
        ((Application) config.context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Attacher(config, control));
        return control;
    }

    public static a_2 a(String tag) {
        a_2 control = INSTALLED.get(tag);
        return control != null ? control : new a_2(null);
    }

    public View f() {
        return view;
    }

    private static class Attacher implements Application.ActivityLifecycleCallbacks {
        private final com.petterp.floatingx.assist.a.a_2 config;
        private final a_2 control;

        Attacher(com.petterp.floatingx.assist.a.a_2 config, a_2 control) {
            this.config = config;
            this.control = control;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (INSTALLED.get(config.tag) != control) return;
            View view = control.view;
            ViewGroup root = activity.findViewById(android.R.id.content);
            if (root == null || view.getParent() == root) return;
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            // Places the view only by the config's gravity and margins; its edge adsorption,
            // border and log settings are not read, and the view is not made draggable, whereas
            // FloatingX lets the user drag a float view and can snap it to screen edges.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    config.gravity.gravity);
            params.setMargins(config.marginLeft, config.marginTop, config.marginRight, config.marginBottom);
            root.addView(view, params);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
