/*
 * Drives the app by hand under Robolectric. start launches the package's launch activity, then
 * runs the comma-separated steps of the "taps" property: a view id or link text to tap, "wait",
 * "back", or "call:NAME:ARG...". After each step it prints the top activity, new log lines of a
 * few tags, new toasts and the visible texts, images and web addresses. A stack of activity
 * controllers stands in for the task, with pass advancing the main looper in 100 ms slices and
 * follow moving started and finished activities through their lifecycles. The run ends early once
 * show finds the app closed.
 */
package com.jaltalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * The start: runs the app as Android would (README), with Robolectric as the host. Left out of the
 * default test run; started with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Only log lines with these tags are printed; lines with other tags are still counted past by
     * logIndex.
     */
    private static final Set<String> TAGS = Set.of("jaltalor", "Unity", "MiCommplatform", "MMAd");

    /**
     * The head of the deque is the foreground activity; push and peek both work at the head.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * How many log entries and toasts have already been printed, so that each show prints only new
     * ones.
     */
    private int logIndex, toastCount;

    @Test
    public void start() throws Exception {
        // The pack.type property picks the flavour (2 when it is missing or not a number), and it
        // is set before the first activity is built so that its onCreate sees it.
        App.PACK_TYPE = Integer.getInteger("pack.type", 2);
        // The host's media player: every data source plays for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent names the main activity, as a device's home screen would start it.
        start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        pass(2000);
        show("start, PACK_TYPE " + App.PACK_TYPE);
        // For example, -Dtaps=image_close,wait,back taps the view with id image_close, lets 10 s
        // pass, then presses back, with 1.5 s passing after each step.
        for (String step : list("taps")) {
            String result = "";
            if (step.equals("wait")) pass(10000);
            else if (step.equals("back")) back();
            else if (step.startsWith("call:")) result = call(step.substring("call:".length()));
            else tap(step);
            pass(1500);
            // Stops as soon as the app has closed, since every later step needs a top activity.
            if (!show("step " + step + result)) return;
        }
    }

    private static List<String> list(String property) {
        String value = System.getProperty(property, "");
        // A missing or empty property gives no steps; otherwise the value is split on commas with
        // no trimming, so spaces stay part of a name.
        return value.isEmpty() ? List.of() : List.of(value.split(","));
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        // The class is loaded by name, so any activity the app starts can be built without being
        // known here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The old top is paused before the new one is set up, as Android does; follow stops it
        // afterwards.
        if (!stack.isEmpty()) stack.peek().pause();
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Lets time pass on the main looper, with real time for the network's answers; follows started and finished activities. */
    private void pass(long millis) throws Exception {
        // Each 100 ms of looper time also costs 20 ms of real time, so pass(2000) takes 20 slices
        // and sleeps about 0.4 s. follow runs after every slice, so an activity started midway is
        // built promptly.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
        }
    }

    private void follow() throws ClassNotFoundException {
        ActivityController<? extends Activity> top = stack.peek();
        // getNextStartedActivity consumes the intent, so each start is handled only once.
        Intent next = top == null ? null : shadowOf(top.get()).getNextStartedActivity();
        // Intents without a component are consumed and dropped, and the current activity stays on
        // top.
        if (next != null && next.getComponent() != null) {
            start(next);
            // A top that finished while starting the next one is removed and destroyed; otherwise
            // it is only stopped and stays below, as in a back stack.
            if (top.get().isFinishing()) {
                stack.remove(top);
                top.stop().destroy();
            } else {
                top.stop();
            }
        } else if (top != null && top.get().isFinishing()) {
            // With no new start, a finishing top is torn down and the one below, if any, is
            // restarted and resumed; an empty stack then means the app has closed.
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume();
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** The newest dialog showing over the top activity, or null. */
    private Dialog dialog() {
        // Scanning from the end returns the newest match, and dialogs owned by activities lower in
        // the stack are skipped.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            // A dialog's context may be a wrapper, such as a themed one, around the activity, so
            // wrappers are peeled off until an Activity or a plain context is reached.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity))
                owner = ((ContextWrapper) owner).getBaseContext();
            // Dismissed dialogs stay in the list, hence the isShowing check.
            if (dialogs.get(i).isShowing() && owner == top()) return dialogs.get(i);
        }
        return null;
    }

    /** Taps a shown view by its id, else a link by its text, in the showing dialog first, then the activity. */
    private void tap(String name) {
        Context context = top();
        // getIdentifier gives 0 when the app has no id of that name, and then the framework's ids
        // are tried, for example "button1" for an alert dialog's positive button.
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        int wanted = id != 0 ? id : context.getResources().getIdentifier(name, "id", "android");
        Dialog dialog = dialog();
        View screen = top().getWindow().getDecorView();
        // The dialog's window is searched first because it covers the activity; with no dialog,
        // only the activity's screen is searched.
        for (View root : dialog != null ? List.of(dialog.getWindow().getDecorView(), screen) : List.of(screen)) {
            // A wanted value of 0 means no id matched, so nothing is found by id and the name is
            // tried as link text instead.
            View view = find(root, v -> wanted != 0 && v.getId() == wanted ? v : null);
            // A view found by id gets performClick; otherwise the first ClickableSpan whose text
            // equals the name is used.
            Runnable link = view != null ? view::performClick : find(root, v -> link(v, name));
            if (link != null) {
                link.run();
                return;
            }
        }
        // A misspelled step fails loudly instead of being skipped.
        throw new IllegalStateException("step " + name + ": no such view or link shown");
    }

    /** The first shown view, depth first, for which match answers. */
    private static <T> T find(View view, Function<View, T> match) {
        // Hidden views are skipped together with their whole subtree, since isShown also needs
        // every ancestor to be visible.
        if (!view.isShown()) return null;
        T found = match.apply(view);
        // Children are searched only while nothing has matched, so a parent is checked before its
        // children and the first depth-first match wins.
        if (view instanceof ViewGroup)
            for (int i = 0; found == null && i < ((ViewGroup) view).getChildCount(); i++)
                found = find(((ViewGroup) view).getChildAt(i), match);
        return found;
    }

    /** A tap on the link (ClickableSpan) that covers exactly this text in the view, as LinkMovementMethod makes it. */
    private static Runnable link(View view, String text) {
        if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned)) return null;
        Spanned spanned = (Spanned) ((TextView) view).getText();
        // The span text must equal the name exactly: a span over "Privacy Policy" is found by that
        // step, but not by "Privacy".
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class))
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text))
                return () -> span.onClick(view);
        return null;
    }

    private void back() {
        Dialog dialog = dialog();
        // A showing dialog takes the back press instead of the activity.
        if (dialog != null) {
            dialog.onBackPressed();
            return;
        }
        // Both the down and the up event are sent, so handlers that act on either one see the
        // press.
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A call the game makes: a method of the activity, else of AdManager2; NAME:ARG:ARG... passes arguments typed as the method's. */
    private String call(String call) throws Exception {
        String[] parts = call.split(":");
        // The arguments start as strings in an Object[] so they can be swapped in place for boxed
        // values. For example, call:showAd:XFTB invokes the first one-argument showAd found, in
        // the activity's classes before AdManager2's, with the String "XFTB".
        Object[] args = Arrays.copyOfRange(parts, 1, parts.length, Object[].class);
        for (Object target : new Object[] {top(), AdManager2.getInstance()}) {
            // Walks up through the superclasses, so methods declared in parent activity classes
            // are found too; the first match by name and parameter count wins, and overloads with
            // the same count are not told apart.
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(parts[0]) && method.getParameterCount() == args.length) {
                        Class<?>[] types = method.getParameterTypes();
                        for (int i = 0; i < args.length; i++) {
                            // Only int and boolean parameters are converted; other parameter types
                            // receive the string as it is. Boolean.valueOf gives false for any
                            // text except "true", in any case.
                            if (types[i] == int.class) args[i] = Integer.valueOf(parts[i + 1]);
                            else if (types[i] == boolean.class) args[i] = Boolean.valueOf(parts[i + 1]);
                        }
                        // Lets private methods be called as well.
                        method.setAccessible(true);
                        Object result = method.invoke(target, args);
                        // A non-void result is appended to the step line, for example " -> true".
                        return method.getReturnType() == void.class ? "" : " -> " + result;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no call " + call);
    }

    /** False once the app has closed: its last activity finished, or the process was ended. */
    private boolean show(String step) {
        // wasKilled catches the killProcess in App.exitGame, after which activities may still be
        // on the stack.
        if (stack.isEmpty() || ShadowProcess.wasKilled(android.os.Process.myPid())) {
            System.out.println("== " + step + ": app closed");
            return false;
        }
        System.out.println("== " + step + ": " + top().getClass().getSimpleName());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // logIndex carries over between calls, so each line is examined once and lines with other
        // tags are passed over for good.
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
            // Ids of 0 or below are skipped; an id with no resource entry throws, which leaves the
            // name empty.
            if (view.getId() > 0) id = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            // a view without a resource id
        }
        // A WebView prints its last loaded address, a TextView prints only non-empty text, and an
        // ImageView prints only when it has a resource name; children are walked in every case.
        if (view instanceof WebView)
            System.out.println(where + " web: " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(where + " " + id + ": " + ((TextView) view).getText());
        else if (view instanceof ImageView && !id.isEmpty())
            System.out.println(where + " [" + id + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), where);
    }
}
