/*
 * Robolectric tests of WorkActivity's third-party features: share, login, opening other apps,
 * payment and analytics. Each test either sends a bridge message from the WebView page or calls
 * the thirdAPI and msxfAPI JavaScript interfaces directly. It then checks toasts, bridge replies,
 * started activities, or the analytics calls kept by the RecordingAnalytics shadow. setUp builds a
 * fresh activity for every test and discards its first started intent, so later reads see only
 * what the test itself started.
 */
package cn.pelnerex.app.msxfapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.api.MsxfComm;
import cn.pelnerex.app.msxfapp.api.Third;
import cn.pelnerex.app.msxfapp.api.third.ThirdQQActivity;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridgeTest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Share, third-party login, opening other apps and payment, tried from a WorkActivity page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkActivityThirdTest.RecordingAnalytics.class)
public class WorkActivityThirdTest {

    private ActivityController<WorkActivity> controller;
    private WorkActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(WorkActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // Drops the intent started during setup, so getNextStartedActivity later returns only
        // intents started by the test.
        shadowOf(activity).getNextStartedActivity();
    }

    /** The page sends one bridge message; returns the script the bridge last ran on the page. */
    private String send(String handlerName, String data) {
        // data is pasted in as raw JSON; the tests use fastjson's lenient form with single quotes
        // and unquoted keys.
        String script = WebViewJavascriptBridgeTest.send(webView, "[{\"handlerName\":\""
                + handlerName + "\",\"data\":" + data + ",\"callbackId\":\"cb\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        return script;
    }

    /**
     * Checks that the reply answers callbackId "cb" and returns responseData.data.status from it.
     */
    private static int status(String reply) {
        JSONObject answer = WebViewJavascriptBridgeTest.toPage(reply);
        assertEquals("cb", answer.getString("responseId"));
        return answer.getJSONObject("responseData").getJSONObject("data").getIntValue("status");
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sharesToTheNamedPlatformOrOpensTheBoard() {
        Third third = (Third) shadowOf(webView).getJavascriptInterface("thirdAPI");
        // A direct interface call that fails is reported in a toast naming the platform in upper
        // case, so 'qq' shows as QQ.
        third.shareToCustomPlatform(JSON.parseObject("{shareType:'pic',sharePic:'p.png',platformString:'qq'}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toast(), toast().startsWith("分享失败") && toast().contains("QQ"));

        // The share board is not completed here: the toast reports the cancel, yet the reply still
        // carries status 1.
        String reply = send("third.showShareMenu", "{shareType:'audio',shareUrl:'https://m.bookapp.example/a'}");
        assertEquals("取消分享", toast());
        assertEquals(1, status(reply));

        // The same upper-case rule holds over the bridge: 'sina' is named as SINA in the failure
        // toast.
        reply = send("third.shareToCustomPlatform", "{shareType:'video',platformString:'sina'}");
        assertTrue(toast(), toast().startsWith("分享失败") && toast().contains("SINA"));
        assertEquals(1, status(reply));
    }

    @Test
    public void loginsReportTheRefusal() {
        // Without the platform's client, weixinLogin ends in a failure toast.
        send("third.weixinLogin", "{}");
        assertTrue(toast(), toast().startsWith("微信登录失败"));

        send("third.qqLogin", "{}");
        // qqLogin starts ThirdQQActivity for a result under code 10010. Built from that intent, it
        // finishes at once with RESULT_CANCELED, and the refusal is toasted.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10010, started.requestCode);
        assertEquals(ThirdQQActivity.class.getName(), started.intent.getComponent().getClassName());
        ThirdQQActivity qq = Robolectric.buildActivity(ThirdQQActivity.class, started.intent).setup().get();
        assertTrue(qq.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(qq).getResultCode());
        assertTrue(toast(), toast().startsWith("QQ登录失败"));
    }

    /**
     * Registers a package with a launcher activity, so a launch intent for it resolves in the
     * shadow package manager.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void opensInstalledAppsAndToastsMissingOnes() {
        install("com.tencent.mm");
        send("third.openApp", "{appName:'weixin'}");
        // 'weixin' resolves to the installed package's launcher activity.
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // QQ missing but TIM there: nothing is launched and nothing is said.
        install("com.tencent.tim");
        // An unknown appName and a missing appName also start nothing and show no toast.
        send("third.openApp", "{appName:'qq'}");
        send("third.openApp", "{appName:'unknown'}");
        send("third.openApp", "{}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());

        // For 'weibo', a missing app is reported in a toast.
        send("third.openApp", "{appName:'weibo'}");
        assertEquals("手机没有安装微博，请安装后再试", toast());
    }

    @Test
    public void paymentsNeedAConnectionAndShowTheUnpaidAnswer() {
        MsxfComm msxf = (MsxfComm) shadowOf(webView).getJavascriptInterface("msxfAPI");
        // With the default network present, both payments run and report the unpaid answer in a
        // toast.
        msxf.alipay("T1", 9.9f);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toast(), toast().startsWith("alipay") && toast().contains("unpaid"));
        msxf.weixinpay("p", "w1", "n", "1", "Sign=WXPay", "s");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toast(), toast().startsWith("weixin") && toast().contains("unpaid"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, alipay is refused before paying, with the offline toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        msxf.alipay("T2", 1f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络已掉线，请先连接网络", toast());
    }

    /** Keeps the analytics calls WorkActivity makes. */
    @Implements(MobclickAgent.class)
    public static class RecordingAnalytics {
        /**
         * Static, so it outlives a single test; the test that reads it empties it first.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onPause(Context context) {
            calls.add("pause " + context.getClass().getSimpleName());
        }

        @Implementation
        protected static void onResume(Context context) {
            calls.add("resume " + context.getClass().getSimpleName());
        }
    }

    @Test
    public void pauseAndResumeReachTheAnalytics() {
        RecordingAnalytics.calls.clear();
        // A pause followed by a resume must produce two calls, in that order, both naming
        // WorkActivity.
        controller.pause().resume();
        assertEquals(List.of("pause WorkActivity", "resume WorkActivity"), RecordingAnalytics.calls);
    }
}
