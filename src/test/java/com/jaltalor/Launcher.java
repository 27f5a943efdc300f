package com.jaltalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltalor.ad.AdManager2;
import com.jaltalor.game.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * The start: runs the app as Android would (README), with Robolectric as the host. Left out of the
 * default test run; started with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final Set<String> TAGS = Set.of("jaltalor", "Unity", "MiCommplatform", "MMAd");

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int logIndex, toastCount;

    @Test
    public void start() throws Exception {
        App.PACK_TYPE = Integer.getInteger("pack.type", 2);
        // The host's media player: every data source plays for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Context context = RuntimeEnvironment.getApplication();
        start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        pass(2000);
        show("start, PACK_TYPE " + App.PACK_TYPE);
        for (String tap : list("taps")) {
            if (tap.equals("wait")) pass(10000);
            else if (tap.equals("back")) back();
            else tap(tap);
            pass(1500);
            if (!show("tap " + tap)) return;
        }
        for (String call : list("calls")) {
            String result = call(call);
            pass(1500);
            if (!show("call " + call + result)) return;
        }
    }

    private static List<String> list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? List.of() : List.of(value.split(","));
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().pause();
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Lets time pass on the main looper, with real time for the network's answers; follows started and finished activities. */
    private void pass(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
        }
    }

    private void follow() throws ClassNotFoundException {
        ActivityController<? extends Activity> top = stack.peek();
        Intent next = top == null ? null : shadowOf(top.get()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            start(next);
            if (top.get().isFinishing()) {
                stack.remove(top);
                top.stop().destroy();
            } else {
                top.stop();
            }
        } else if (top != null && top.get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume();
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void tap(String name) {
        Context context = top();
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        if (id == 0) id = context.getResources().getIdentifier(name, "id", "android");
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) view = top().getWindow().getDecorView().findViewById(id);
        if (view == null) throw new IllegalStateException("no view " + name + " on screen");
        view.performClick();
    }

    private void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
            return;
        }
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A call the game makes: a method of the activity, else of AdManager2; name:arg passes one string. */
    private String call(String call) throws Exception {
        String[] parts = call.split(":", 2);
        Object[] args = parts.length > 1 ? new Object[] {parts[1]} : new Object[0];
        for (Object target : new Object[] {top(), AdManager2.getInstance()}) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(parts[0]) && method.getParameterCount() == args.length) {
                        method.setAccessible(true);
                        Object result = method.invoke(target, args);
                        return method.getReturnType() == void.class ? "" : " -> " + result;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no call " + call);
    }

    /** False once the app has closed: its last activity finished, or the process was ended. */
    private boolean show(String step) {
        if (stack.isEmpty() || ShadowProcess.wasKilled(android.os.Process.myPid())) {
            System.out.println("== " + step + ": app closed");
            return false;
        }
        System.out.println("== " + step + ": " + top().getClass().getSimpleName());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logIndex < logs.size(); logIndex++) {
            ShadowLog.LogItem item = logs.get(logIndex);
            if (TAGS.contains(item.tag)) System.out.println("  log " + item.tag + ": " + item.msg);
        }
        List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastCount < toasts.size(); toastCount++)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        print(top().getWindow().getDecorView(), "  screen");
        Dialog dialog = dialog();
        if (dialog != null) print(dialog.getWindow().getDecorView(), "  dialog");
        return true;
    }

    private static void print(View view, String where) {
        if (!view.isShown()) return;
        String id = "";
        try {
            if (view.getId() > 0) id = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            // a view without a resource id
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(where + " " + id + ": " + ((TextView) view).getText());
        else if (view instanceof ImageView && !id.isEmpty())
            System.out.println(where + " [" + id + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), where);
    }
}
