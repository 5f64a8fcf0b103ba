/*
 * Covers the audio player window and its floating ball from the page side under Robolectric. A
 * plain activity's WebView with a bridge and JsBridgeHandler plays the host page, and post() sends
 * it fire-and-forget messages. pushAudioWindow() turns the activity and service intents that
 * follow into a running AudioWindowActivity and FloatMonkService, and tearDown destroys that
 * service. The ball is found among the window manager's overlay views. Tests then check
 * show/hide/exit state, the audioIsShow property, system-dialog broadcasts, touch handling, the
 * cover image and toolbar styling.
 */
package cn.pelnerex.app.msxfapp.ui;

import static cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridgeTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.floatball.service.FloatMonkService;
import cn.pelnerex.app.msxfapp.floatball.view.FloatLayout;
import cn.pelnerex.app.msxfapp.floatwindow.AudioFloatManager;
import cn.pelnerex.app.msxfapp.jsbridge.JsBridgeHandler;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;
import cn.pelnerex.app.msxfapp.ui.web.CustomWebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioWindowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FloatMonkService> service;
    private WebView host;

    /** A screen's page with its bridge, as every web screen joins it. */
    @Before
    public void setUp() {
        // The ball is only added as an overlay when drawing over other apps is allowed.
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = Robolectric.setupActivity(Activity.class);
        host = new WebView(activity);
        WebViewJavascriptBridge bridge = new WebViewJavascriptBridge(activity, host);
        host.setWebViewClient(new CustomWebViewClient(activity, activity, bridge));
        // Constructed only for its effect on the bridge: nothing else here answers the
        // customWindow.* messages posted to host.
        new JsBridgeHandler(activity, new Handler(), bridge);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    private static void post(WebView page, String handler, String data) {
        send(page, "[{\"handlerName\":\"" + handler + "\",\"data\":" + data + "}]");
        // The messages carry no callbackId, so no answer is awaited. Idling runs what the handler
        // posted to the main looper, such as starting activities or showing toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** pushAudioWindow from the host page; the float ball service it starts, running. */
    private ActivityController<AudioWindowActivity> pushAudioWindow() {
        post(host, "customWindow.pushAudioWindow", "{\"url\":\"/audio/7\"}");
        ActivityController<AudioWindowActivity> audio =
                Robolectric.buildActivity(AudioWindowActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        service = Robolectric.buildService(FloatMonkService.class, shadowOf(app).getNextStartedService()).create();
        return audio;
    }

    private static WebView page(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private View ball() {
        // Robolectric's window manager shadow lists views added to windows; the FloatLayout among
        // them is the ball, and null means none was added.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) if (v instanceof FloatLayout) return v;
        return null;
    }

    private static void touch(View ball, int action, float x, float y) {
        // Down time, event time and meta state are 0; only action and coordinates matter to the
        // ball.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void pushAudioWindowOpensThePlayer() {
        // Before any push, showAudioWindow starts nothing; the assertNull below covers this post
        // and the empty-url one.
        post(host, "customWindow.showAudioWindow", "{}");   // no audio window yet: nothing opens
        post(host, "customWindow.pushAudioWindow", "{\"url\":\"\"}");
        assertEquals("页面URL不能为空，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        AudioWindowActivity audio = pushAudioWindow().get();
        // The url is appended after '#' to the bundled index page, and the toolbar is hidden for
        // the player.
        assertEquals("file:///android_asset/apphtml/index.html#/audio/7", shadowOf(page(audio)).getLastLoadedUrl());
        assertEquals(View.GONE, audio.findViewById(R.id.toolbarFrame).getVisibility());
        assertEquals("yes", AppContext.getInstance().getProperty("audioIsShow"));
        assertTrue(ball() != null);     // the overlay is allowed (setUp)

        // An intent with neither url nor action makes the activity finish during create. The toast
        // is checked after destroy, once the activity is gone.
        ActivityController<AudioWindowActivity> empty = Robolectric.buildActivity(AudioWindowActivity.class, new Intent()).create();
        assertTrue(empty.get().isFinishing()); // neither url nor action
        empty.destroy();
        assertEquals("界面加载失败，请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hiddenPlayerComesBackByTheBall() {
        AudioWindowActivity audio = pushAudioWindow().get();
        post(page(audio), "customWindow.hideAudioWindow", "{}");
        // hideAudioWindow moves the player's task to the back and leaves the ball visible.
        assertTrue(shadowOf(audio).isTaskMovedToBack());
        View ball = ball();
        assertEquals(View.VISIBLE, ball.getVisibility());

        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        // A 4 px move between down and up still counts as a tap. It starts the player with action
        // "show" and hides the ball.
        touch(ball, MotionEvent.ACTION_UP, 10, 14);
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioWindowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("show", show.getStringExtra("action"));
        // Nothing is loaded when the activity is rebuilt from a "show" intent alone.
        assertEquals(View.GONE, ball.getVisibility());
        // the window was gone: a new one opens with nothing to load
        assertNull(shadowOf(page(Robolectric.buildActivity(AudioWindowActivity.class, show).setup().get())).getLastLoadedUrl());
    }

    @Test
    public void showExitHideAndCover() throws Exception {
        ActivityController<AudioWindowActivity> audio = pushAudioWindow();
        View ball = ball(), icon = ball.findViewById(R.id.floatball_id);
        File cover = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Drawable before = icon.getBackground();
        post(host, "customWindow.setAudioWindowFloatData", "{\"cover\":\"" + cover + "\"}");
        // The cover loads off the main thread, so this polls up to 50 times, 20 ms apart, idling
        // the main looper each time until the icon's background changes.
        for (int i = 0; i < 50 && icon.getBackground() == before; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Width 4 matches the 4×4 PNG written above, so the icon now shows the file's bitmap.
        assertEquals(4, ((BitmapDrawable) icon.getBackground()).getBitmap().getWidth());

        AudioFloatManager.getInstance().show();
        post(host, "customWindow.hideFloatWindow", "{}");
        // hideFloatWindow from the host page hides a ball that was just shown.
        assertEquals(View.GONE, ball.getVisibility());

        post(host, "customWindow.showAudioWindow", "{}");
        assertEquals("show", shadowOf(app).getNextStartedActivity().getStringExtra("action"));

        post(page(audio.get()), "customWindow.exitAudioWindow", "{}");
        assertTrue(audio.get().isFinishing());
        // Exiting finishes the player and stops the float ball service; after destroy audioIsShow
        // is "no" and showAudioWindow starts nothing.
        assertEquals(FloatMonkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        audio.destroy();
        assertEquals("no", AppContext.getInstance().getProperty("audioIsShow"));
        post(host, "customWindow.showAudioWindow", "{}");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void system(String reason) {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeKeyShowsOrHidesTheBall() {
        pushAudioWindow();
        View ball = ball();
        // The first Home press fixes the toggle state before the sequence. After an explicit hide,
        // Home shows the ball; lock leaves things alone and recentapps keeps the ball visible.
        system("homekey");          // whatever came before, the state is now "hide"
        AudioFloatManager.getInstance().hide();
        system("homekey");
        assertEquals(View.VISIBLE, ball.getVisibility());
        system("lock");
        system("recentapps");       // state "show": the next Home press hides
        assertEquals(View.VISIBLE, ball.getVisibility());
        system("homekey");
        assertEquals(View.GONE, ball.getVisibility());
    }

    @Test
    public void dragMovesTheBallAndIsNoClick() {
        pushAudioWindow();
        View ball = ball();
        int[] clicks = {0};
        AudioFloatManager.getInstance().setFloatIconCallback(() -> clicks[0]++);
        AudioFloatManager.getInstance().show();
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_UP, 10, 14);
        // Down at (10,10) and up at (10,14) invokes the icon callback once.
        assertEquals(1, clicks[0]);

        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 200, 300);
        touch(ball, MotionEvent.ACTION_UP, 200, 300);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        // The ball ends at 190, 290, the finger's travel from (10,10) to (200,300); the click
        // count stays 1, so a drag is not a click.
        assertEquals(190, lp.x);
        assertEquals(290, lp.y);
        assertEquals(1, clicks[0]);
    }

    @Test
    public void setNavigationBarStylesTheToolbar() {
        AudioWindowActivity audio = pushAudioWindow().get();
        post(page(audio), "customNavigation.setNavigationBar",
                "{\"title\":\"第一章\",\"backgroundColor\":\"#FF0000\",\"backButtonConfig\":\"{\\\"text\\\":\\\"返回\\\"}\"}");
        TextView title = audio.findViewById(R.id.toolbar_title);
        TextView back = audio.findViewById(R.id.toolbar_backtext);
        Toolbar toolbar = audio.findViewById(R.id.toolbar);
        assertEquals("第一章", title.getText().toString());
        // Title text is white on the red background; the back text shows the configured label.
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        assertEquals(0xFFFF0000, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals("返回", back.getText().toString());
        assertEquals(View.VISIBLE, back.getVisibility());

        post(page(audio), "customNavigation.setNavigationBar", "{\"reset\":\"1\"}");
        // reset clears the title, sets black text on white and keeps a navigation icon.
        assertEquals("", title.getText().toString());
        assertEquals(0xFF000000, title.getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertTrue(toolbar.getNavigationIcon() != null);
    }
}
