package cn.pelnerex.app.msxfapp.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.pelnerex.app.msxfapp.floatball.service.FloatMonkService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FloatMonkService> service;

    /** The ball as the audio window starts it: AudioFloatManager.show(context) starts the service. */
    private View startBall() {
        ShadowSettings.setCanDrawOverlays(true);
        AudioFloatManager.getInstance().show(app);
        service = Robolectric.buildService(FloatMonkService.class, shadowOf(app).getNextStartedService()).create();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews().get(0);
    }

    @After
    public void stopBall() {
        if (service != null) service.destroy();
    }

    private void system(String reason) {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeKeyShowsOrHidesTheBall() {
        View ball = startBall();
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

    private void touch(View ball, int action, float x, float y) {
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void dragMovesTheBallAndIsNoClick() {
        View ball = startBall();
        int[] clicks = {0};
        AudioFloatManager.getInstance().setFloatIconCallback(() -> clicks[0]++);
        AudioFloatManager.getInstance().show();
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_UP, 10, 14);
        assertEquals(1, clicks[0]);

        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 200, 300);
        touch(ball, MotionEvent.ACTION_UP, 200, 300);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        assertEquals(190, lp.x);
        assertEquals(290, lp.y);
        assertEquals(1, clicks[0]);
    }
}
