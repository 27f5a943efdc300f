// Shared helper of the stand-in for the Xiaomi MiMo ad SDK (the real SDK isn't served by any
// registry). Not part of the real SDK.
package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MMAdStub {
    public static final String TAG_LABEL = "ad_label";
    public static final String TAG_CLOSE = "ad_close";
    public static final int LOAD_ERROR_CODE = -100;

    /** Set only by tests: when true, every load answers with an MMAdError instead of an ad. */
    public static boolean failLoads = false;

    private MMAdStub() {
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static MMAdError loadError(String adUnitId) {
        return new MMAdError(LOAD_ERROR_CODE, "stub load failed: " + adUnitId);
    }

    /** A vertical layout with a label (tag "ad_label") and a "Close" button (tag "ad_close"). */
    public static View makeAdView(Context context, String text, Runnable onClick, Runnable onClose) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView label = new TextView(context);
        label.setId(android.R.id.message);
        label.setTag(TAG_LABEL);
        label.setContentDescription(TAG_LABEL);
        label.setText(text);
        label.setOnClickListener(v -> onClick.run());
        layout.addView(label);

        Button close = new Button(context);
        close.setId(android.R.id.button1);
        close.setTag(TAG_CLOSE);
        close.setContentDescription(TAG_CLOSE);
        close.setText("Close");
        close.setOnClickListener(v -> onClose.run());
        layout.addView(close);
        return layout;
    }

    /** Puts a labelled ad view into the container; its Close removes it, then runs onDismiss. */
    public static View showIn(ViewGroup container, String text, Runnable onClick, Runnable onDismiss) {
        View[] view = new View[1];
        view[0] = makeAdView(container.getContext(), text, onClick, () -> {
            remove(view[0]);
            onDismiss.run();
        });
        container.addView(view[0]);
        return view[0];
    }

    /** Takes an ad view out of its container, if it is in one. */
    public static void remove(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Shows a dialog holding the ad view. onClose runs once, when the Close button is tapped
     * (right away) or when the dialog is dismissed another way (e.g. back press).
     */
    public static Dialog showDialog(Activity activity, String text, Runnable onClick, Runnable onClose) {
        Dialog dialog = new Dialog(activity);
        boolean[] closed = {false};
        Runnable closeOnce = () -> {
            if (!closed[0]) {
                closed[0] = true;
                onClose.run();
            }
        };
        dialog.setContentView(makeAdView(activity, text, onClick, () -> {
            dialog.dismiss();
            closeOnce.run();
        }));
        dialog.setOnDismissListener(d -> closeOnce.run());
        dialog.show();
        return dialog;
    }
}
