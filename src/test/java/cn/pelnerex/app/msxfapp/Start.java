package cn.pelnerex.app.msxfapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does and prints its screens (README, "Start"). Surefire's default
 * includes skip this class: only `-Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Nothing leaves this machine: https and http go through a local port nobody listens on.
        for (String p : new String[]{"https", "http"}) {
            System.setProperty(p + ".proxyHost", "127.0.0.1");
            System.setProperty(p + ".proxyPort", "9");
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        System.out.println("launcher starts " + info.activityInfo.name);

        Activity first = launchFrom(launch);
        Button skip = null;
        for (View v : shown(first.getWindow().getDecorView())) {
            if (v.getId() == R.id.skip_btn) {
                skip = (Button) v;
                break;
            }
        }
        System.out.println("press \"" + skip.getText() + "\"");
        skip.performClick();
        ShadowLooper.idleMainLooper();
        System.out.println(first.getClass().getSimpleName() + (first.isFinishing() ? " closes" : " stays"));
        launchFrom(started(first));
    }

    private Activity launchFrom(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("\n== " + type.getSimpleName() + " shows:");
        for (View v : shown(activity.getWindow().getDecorView())) {
            if (v instanceof WebView) {
                System.out.println("  [web page] " + shadowOf((WebView) v).getLastLoadedUrl());
            } else if (v instanceof Button) {
                System.out.println("  [button] " + ((Button) v).getText());
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println("  " + ((TextView) v).getText());
            }
        }
        started(activity);
        return activity;
    }

    /** Prints each activity the given one started; returns the first. */
    private Intent started(Activity activity) {
        Intent found = null;
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            String name = intent.getComponent() == null ? intent.toString() : intent.getComponent().getShortClassName();
            System.out.println("  starts " + name);
            if (found == null) {
                found = intent;
            }
        }
        return found;
    }

    /** The views on screen, in drawing order: shown and inside the window (a WebView has no size here). */
    private java.util.List<View> shown(View root) {
        java.util.List<View> views = new java.util.ArrayList<>();
        Rect r = new Rect();
        if (root.isShown() && (root.getGlobalVisibleRect(r) || root instanceof WebView)) {
            views.add(root);
            if (root instanceof ViewGroup && !(root instanceof WebView)) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    views.addAll(shown(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return views;
    }
}
