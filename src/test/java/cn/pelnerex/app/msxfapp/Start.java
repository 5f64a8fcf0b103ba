/*
 * Boots the app through its launcher intent under Robolectric and prints a text walk-through
 * rather than asserting anything. For each screen, show builds the activity, prints the visible
 * web page URL, buttons and texts that shown collects, then lets started print and drain the
 * activities it launched. After the first screen, the skip button is clicked and the activity that
 * the click started is shown the same way.
 */
package cn.pelnerex.app.msxfapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

import java.util.ArrayList;
import java.util.List;

/** The README's Start command; no surefire name pattern matches it, so only -Dtest=Start runs it. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Restricting the launcher query to this package makes resolveActivity return the app's
        // own launcher activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
        System.out.println("launcher starts " + launcher.name);
        // setClassName pins the resolved activity so show can load its class by name.
        Activity first = show(launch.setClassName(launcher.packageName, launcher.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        for (View v : shown(first.getWindow().getDecorView())) {
            // Only the first visible view with this id is pressed; its label is printed before the
            // click.
            if (v.getId() == R.id.skip_btn) {
                System.out.println("\npress \"" + ((Button) v).getText() + "\"");
                v.performClick();
                break;
            }
        }
        // Reports whether the click made the first screen finish.
        System.out.println(first.getClass().getSimpleName() + (first.isFinishing() ? " closes" : " stays"));
        // show(first) already drained what the screen started during setup, so started(first) here
        // yields the first activity launched by the click, which is then shown.
        show(started(first));
    }

    private Activity show(Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so the layout is attached
        // and has sizes for shown to test.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        System.out.println("\n== " + screen.getClass().getSimpleName() + " shows:");
        for (View v : shown(screen.getWindow().getDecorView())) {
            // The shadow records the last URL passed to loadUrl; the page itself is not rendered.
            if (v instanceof WebView) System.out.println("  [web page] " + shadowOf((WebView) v).getLastLoadedUrl());
            else if (v instanceof Button) System.out.println("  [button] " + ((Button) v).getText());
            else if (v instanceof TextView && ((TextView) v).length() > 0) System.out.println("  " + ((TextView) v).getText());
        }
        // Prints and drains the activities this screen started during setup; the returned intent
        // is dropped here.
        started(screen);
        return screen;
    }

    private Intent started(Activity screen) {
        Intent first = null;
        // Each getNextStartedActivity call removes one intent, and the update keeps only the
        // first. For intents A then B it prints both and returns A; with none it returns null.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; first = first == null ? i : first) {
            System.out.println("  starts " + i.getComponent().getShortClassName());
        }
        return first;
    }

    /** The views shown inside the window (a WebView has no size here). */
    private List<View> shown(View view) {
        List<View> views = new ArrayList<>();
        // A view that is not shown, or has an empty visible rect, is left out together with its
        // whole subtree.
        if (view.isShown() && (view.getGlobalVisibleRect(new Rect()) || view instanceof WebView)) {
            views.add(view);
            // A WebView's own children are never walked.
            for (int i = 0; view instanceof ViewGroup && !(view instanceof WebView) && i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }
}
