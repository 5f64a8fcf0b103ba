/*
 * Robolectric tests that drive the app's update and download code through the object a
 * WorkActivity WebView registers as "msxfAPI", and through bridge messages sent to that WebView.
 * APKs are served by a TestBackend or a local MockWebServer. A download is accepted only when the
 * fake archive info for the expected file matches the app's package and signer. setUp must reset
 * FileProvider's static cache, mark storage mounted, and set the installed app's signature before
 * the activity is built. Downloads finish off the main thread, so the helpers poll the main looper
 * for the started activity or the toast that ends each case.
 */
package cn.pelnerex.app.msxfapp.update;

import static cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridgeTest.send;
import static cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridgeTest.toPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.api.MsxfComm;
import cn.pelnerex.app.msxfapp.api.TestBackend;
import cn.pelnerex.app.msxfapp.common.DateUtils;
import cn.pelnerex.app.msxfapp.permission.PermissionActivity;
import cn.pelnerex.app.msxfapp.ui.AudioWindowActivity;
import cn.pelnerex.app.msxfapp.ui.BroadCast;
import cn.pelnerex.app.msxfapp.ui.WorkActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Scanner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * APK download and install, app updates and notifications, tried from a WorkActivity page; APKs
 * come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * OURS is set as the installed app's signer in setUp. OTHER gives an archive whose signer
     * differs from the installed app's.
     */
    private static final Signature OURS = new Signature("0a0b"), OTHER = new Signature("0c0d");

    /**
     * TestBackend answers the app's own API paths. MockWebServer, as a rule, starts before each
     * test and shuts down after it, and serves APKs by direct URL.
     */
    @Rule public final TestBackend api = new TestBackend();
    @Rule public final MockWebServer local = new MockWebServer();

    private AppContext app;
    private WebView webView;
    private MsxfComm msxf;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static; each test has a new files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so it is reached by reflection.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = AppContext.getInstance();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The downloaded archive's signer is compared with this array, so archive(..., OURS)
        // passes and OTHER fails.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{OURS};
        webView = Robolectric.buildActivity(WorkActivity.class).setup().get().findViewById(R.id.webview);
        // Calls on msxf reach the Java interface directly, without running any JavaScript.
        msxf = (MsxfComm) shadowOf(webView).getJavascriptInterface("msxfAPI");
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /**
     * Expected download path. archive() registers its fake info under this exact absolute path, so
     * it must be built the same way, on the same date, as the file the app writes.
     */
    private File apk() {
        return new File(app.getFilesDir(), "apk/app_update_newversion_" + DateUtils.getCurrentDate() + ".apk");
    }

    /** What getPackageArchiveInfo reads from the downloaded APK. */
    private void archive(String packageName, Signature signature) {
        // Returned by the shadow package manager's getPackageArchiveInfo for apk(), in place of
        // parsing the bytes served.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{signature};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk().getAbsolutePath(), info);
    }

    /**
     * Queues one response with body "APK" and registers a matching archive (own package, OURS), so
     * a single download of the returned URL passes the check.
     */
    private String localApk(String path) {
        local.enqueue(new MockResponse().setBody("APK"));
        archive(app.getPackageName(), OURS);
        return local.url(path).toString();
    }

    /** Runs the main looper (10 s at most) until an activity is started; returns its intent. */
    private Intent awaitStart() throws InterruptedException {
        // 1000 rounds of 10 ms give at most 10 s; null means nothing started. sleep lets the
        // download thread progress, idle runs what it posted, and getNextStartedActivity consumes
        // the intent it returns.
        Intent next = null;
        for (int i = 0; i < 1000 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    /**
     * Same 10 s polling as awaitStart, then fails with the expected text as the message.
     */
    private void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 1000 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text, ShadowToast.showedToast(text));
    }

    private StatusBarNotification[] notifications() {
        // Runs queued main-looper work first, so notifications posted from there are counted.
        shadowOf(Looper.getMainLooper()).idle();
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    private static String title(StatusBarNotification n) {
        return n.getNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Reads responseData.code from the script the bridge sends back to the page.
     */
    private static int code(String script) {
        return toPage(script).getJSONObject("responseData").getIntValue("code");
    }

    @Test
    public void downApkInstallsTheFileThroughAContentUri() throws Exception {
        // localApk registered own package and OURS, so this download passes the check and an
        // install intent follows.
        msxf.downApk(localApk("/a.apk"));
        Intent install = awaitStart();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Reading through the content resolver proves the FileProvider URI resolves to the
        // downloaded file, whose body is "APK".
        assertEquals("APK", new Scanner(app.getContentResolver().openInputStream(install.getData())).next());
        assertTrue(apk().isFile());
        String name = app.getProperty("appName");
        assertTrue(ShadowToast.showedToast("开始下载APP: " + name));
        StatusBarNotification[] shown = notifications();
        // Exactly one notification; its content intent must also carry a content: URI, not a file
        // path.
        assertEquals(1, shown.length);
        assertEquals(name + " 下载完成", title(shown[0]));
        Intent opens = shadowOf(shown[0].getNotification().contentIntent).getSavedIntent();
        assertEquals("content", opens.getData().getScheme());
    }

    @Test
    public void updateApkDownloadsTheAppOfItsType() throws Exception {
        api.route("/apk.php", new MockResponse().setBody("APK"));
        archive(app.getPackageName(), OURS);
        // "xsauthor" is sent as appType unchanged and the toast names its app. "comic" below is
        // sent as "xsnovel".
        msxf.updateApk("xsauthor");
        assertNotNull(awaitStart());
        assertEquals("xsauthor", api.take().getRequestUrl().queryParameter("appType"));
        assertTrue(ShadowToast.showedToast("开始下载APP: 先森作家助手"));
        msxf.updateApk("comic");
        assertNotNull(awaitStart());
        assertEquals("xsnovel", api.take().getRequestUrl().queryParameter("appType"));
    }

    @Test
    public void systemHandlersStartTheUpdate() throws Exception {
        api.route("/apk.php", new MockResponse().setBody("APK"));
        archive(app.getPackageName(), OURS);
        // The handler without data still answers code 200 and downloads the default appType.
        assertEquals(200, code(send(webView, "[{handlerName:'system.releaseUpdateAppVersion',callbackId:'r'}]")));
        assertNotNull(awaitStart());
        assertEquals("xsnovel", api.take().getRequestUrl().queryParameter("appType"));

        // forceUpdateAppVersion takes its download URL from data.config.url; the request path on
        // the local server proves it.
        String config = "{config:{url:'" + localApk("/f.apk") + "'}}";
        assertEquals(200, code(send(webView, "[{handlerName:'system.forceUpdateAppVersion',data:" + config + ",callbackId:'f'}]")));
        assertNotNull(awaitStart());
        assertEquals("/f.apk", local.takeRequest().getPath());
    }

    @Test
    public void webRootIsThePageBundleElseTheAssets() throws Exception {
        assertEquals("file:///android_asset/apphtml", msxf.getAppWebRootSync());
        assertEquals("file://", msxf.getAppWebProtocolSync());
        File bundle = new File(app.getFilesDir(), "apphtml");
        bundle.mkdirs();
        new File(bundle, "index.html").createNewFile();
        assertEquals("file://" + bundle.getAbsolutePath(), msxf.getAppWebRootSync());
        assertEquals("file://", msxf.getAppWebProtocolSync());
    }

    @Test
    public void broadCastOpensTheAudioWindow() throws Exception {
        // setPackage keeps the broadcast to this app; idle delivers it so the receiver can start
        // the window.
        app.sendBroadcast(new Intent(BroadCast.resumeWindowAction).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent window = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioWindowActivity.class.getName(), window.getComponent().getClassName());
        assertEquals("show", window.getStringExtra("action"));
    }

    @Test
    public void requestContactAsksForContactsThenChecksTheVersion() throws Exception {
        msxf.requestContact();
        // Without READ_CONTACTS only the permission screen starts, and the backend receives no
        // request.
        assertEquals(PermissionActivity.class.getName(), awaitStart().getComponent().getClassName());
        assertEquals(0, api.server.getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        int versionCode = Integer.parseInt(app.getProperty("appVersionCode"));
        String url = ",url:'" + localApk("/n.apk") + "'}";
        // The same versionCode as installed must not download. The one response queued by localApk
        // is kept for the newer version below.
        api.reply("/apk/version", 0, "", "{versionCode:" + versionCode + url);
        msxf.requestContact();
        shadowOf(Looper.getMainLooper()).idle();
        // The version request is sent as a form that carries a sign field.
        assertTrue(TestBackend.form(api.take()).contains("&sign="));
        api.awaitCalls();
        api.reply("/apk/version", 0, "", "{versionCode:" + (versionCode + 1) + url);
        msxf.requestContact();
        assertNotNull(awaitStart());
        assertEquals("/n.apk", local.takeRequest().getPath());
        // One request in total shows the equal-version reply downloaded nothing.
        assertEquals(1, local.getRequestCount());
    }

    @Test
    public void anApkOfAnotherPackageOrSignerIsDeleted() throws Exception {
        for (String packageName : new String[]{"cn.other.app", app.getPackageName()}) {
            String url = localApk("/x.apk");
            // First a foreign package with our signer, then our package with another signer; this
            // overrides what localApk registered.
            archive(packageName, packageName.equals(app.getPackageName()) ? OTHER : OURS);
            msxf.downApk(url);
            // Each case ends with the failure toast, the file removed and no install started.
            // reset stops the second round from seeing the first toast.
            awaitToast("下载失败，请重试");
            assertFalse(apk().exists());
            ShadowToast.reset();
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noStorageOrNetworkDownloadsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        msxf.downApk(local.url("/a.apk").toString());
        awaitToast("SD卡不可用，请检查是否正确安装");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Storage is still unmounted here, so this passes only if the network message is shown
        // despite that. Neither call reaches the local server.
        msxf.downApk(local.url("/a.apk").toString());
        awaitToast("网络不给力，请先连接网络");
        assertEquals(0, local.getRequestCount());
    }

    @Test
    public void anEmptyConfigIsToldAndAnswered() {
        // An empty data object is still answered 200, and the toast appears without polling.
        assertEquals(200, code(send(webView, "[{handlerName:'system.forceUpdateAppVersion',data:{},callbackId:'e'}]")));
        assertEquals("更新版本的数据为空", ShadowToast.getTextOfLatestToast());
    }
}
