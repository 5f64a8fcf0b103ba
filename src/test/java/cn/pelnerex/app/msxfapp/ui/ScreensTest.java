package cn.pelnerex.app.msxfapp.ui;

import static cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridgeTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.agree.PrivacyPolicyActivity;
import cn.pelnerex.app.msxfapp.api.TestBackend;
import cn.pelnerex.app.msxfapp.api.Third;
import cn.pelnerex.app.msxfapp.common.IconSpan;
import cn.pelnerex.app.msxfapp.permission.PermissionActivity;
import cn.pelnerex.macoscan.android.CaptureActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeJobsTest.RecordingWebView.class)
public class ScreensTest {

    @Rule
    public TestBackend api = new TestBackend();

    private final Application app = RuntimeEnvironment.getApplication();
    private static final String WEB = "file:///android_asset/apphtml/index.html#";
    private static final String HOME = "https://apphtml4.bookapp.example/";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String url(Activity screen, int id) {
        return shadowOf((WebView) screen.findViewById(id)).getLastLoadedUrl();
    }

    /** The next activity started whose class is the given one, skipping others. */
    private Intent next(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    private static void post(WebView page, String handler, String data) {
        send(page, "[{\"handlerName\":\"" + handler + "\",\"data\":" + data + "}]");
        idle();
    }

    @Test
    public void guideSkipsOrStartsIntoWork() throws Exception {
        for (int page = 0; page < 4; page++) {
            if (page == 1) {
                shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
            }
            GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
            Intent first = shadowOf(app).getNextStartedActivity();
            assertEquals(page == 0 ? PermissionActivity.class.getName() : null, first == null ? null : first.getComponent().getClassName());
            ViewPager pager = guide.findViewById(R.id.view_pager);
            assertEquals(3, pager.getAdapter().getCount());
            pager.setCurrentItem(Math.min(page, 2), false);
            idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                    pager.getChildAt(i).findViewById(page < 3 ? R.id.skip_btn : R.id.start_btn).performClick();
                }
            }
            assertEquals(WorkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(guide.isFinishing());
        }
        assertTrue(api.take() != null); // with a connection the preloads ask the API
    }
}
