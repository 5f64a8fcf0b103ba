package cn.pelnerex.app.msxfapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridgeTest;
import cn.pelnerex.app.msxfapp.jsbridge.handler.AuthApi;
import cn.pelnerex.app.msxfapp.storage.local.CacheStore;
import cn.pelnerex.app.msxfapp.ui.web.CustomWebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/** The page's msxfAPI, made as the screens make it. */
@RunWith(RobolectricTestRunner.class)
public class MsxfCommTest {

    private AppContext app;
    private Activity activity;
    private Handler handler;
    private MsxfComm api;

    @Before
    public void setUp() {
        StorageInterfacesTest.reopenStores();
        app = (AppContext) RuntimeEnvironment.getApplication();
        activity = Robolectric.setupActivity(Activity.class);
        handler = new Handler(Looper.getMainLooper());
        api = new MsxfComm(activity, handler);
    }

    @Test
    public void answersAboutTheApp() throws Exception {
        WebView webView = new WebView(activity);
        WebViewJavascriptBridge bridge = new WebViewJavascriptBridge(activity, webView);
        webView.setWebViewClient(new CustomWebViewClient(activity, activity, bridge));
        new AuthApi(activity, handler, bridge).registerHandlers();
        assertEquals("", api.authGetToken());
        WebViewJavascriptBridgeTest.send(webView, "[{\"handlerName\":\"auth.setToken\",\"data\":{\"token\":\"t-1\"}}]");
        assertEquals("t-1", api.authGetToken());
        assertEquals("", api.getDeviceTokenSync());

        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(pkg.getLongVersionCode(), api.getVersionCode());
        assertEquals(pkg.versionName, api.getVersionName());
        assertEquals(app.getPackageName(), api.getPackageName());
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(), api.getAppName());
        assertEquals("official", api.getChannel());
        String uuid = api.getUUID();
        assertEquals(uuid, api.getUUID());
        JSONObject info = JSON.parseObject(api.getAppInfo());
        assertEquals(uuid, info.getString("deviceId"));
        assertEquals("Android", api.getDeviceSystem());
        assertEquals("yes", api.isNativeTypeSync("Android"));
        assertEquals("no", api.isNativeTypeSync("ios"));
        assertTrue(api.layerWindowMakeOnResumeEventId().matches("systemMakeOnResumeEventId_[0-9a-f]{32}"));
        assertEquals("yes", api.isThirdLoginEnableSync("QQ"));
        assertEquals("no", api.isThirdLoginEnableSync("weibo"));
    }

    @Test
    public void handsOverStoredPageData() throws Exception {
        assertEquals("", api.keyBoardStatus());
        new DataStorage(activity).setItem("config_keyboard_status", "show");
        assertEquals("show", api.keyBoardStatus());

        // as the pushWindow handler leaves it for the next window
        CacheStore.getInstance(activity).put("event_on_pushwindow_data_key", "{\"bookId\":7}", 300);
        assertEquals("{\"bookId\":7}", api.getPushWindowDataSync());
        assertNull(api.getPushWindowDataSync());

        // as ApiClient.preloadImages saves an image
        String url = "https://img.example/7.jpg";
        assertEquals(url, api.loadImageSrc(url));
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))));
        File saved = new File(app.getFilesDir(), "preloadImages/" + md5 + ".jpg");
        assertTrue(saved.getParentFile().mkdirs() | saved.createNewFile());
        assertEquals("file://" + saved.getAbsolutePath(), api.loadImageSrc(url));
    }

    @Test
    public void showMsgToastsOnlyText() {
        api.showMsg("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        api.showMsg("Added to shelf");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Added to shelf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkFollowsTheConnection() {
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        connectivity.setActiveNetworkInfo(null);
        assertFalse(api.onLine());
        assertEquals("none", api.getNetworkType());
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(api.onLine());
        assertEquals("wifi", api.getNetworkType());
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("4g", api.getNetworkType());
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(api.onLine());
        assertEquals("none", api.getNetworkType());
    }

    @Test
    public void deviceRolesFollowPermissionsAndNotifications() {
        ShadowApplication shadowApp = shadowOf(app);
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        notifications.setNotificationsEnabled(false);
        assertEquals("no", api.isDeviceRoleEnableSync("notify"));
        assertEquals("no", api.isDeviceRoleEnableSync("camera"));
        assertEquals("no", api.isDeviceRoleEnableSync("album"));
        assertEquals("", api.mobileNumber());

        notifications.setNotificationsEnabled(true);
        shadowApp.grantPermissions(Manifest.permission.CAMERA);
        assertEquals("yes", api.isDeviceRoleEnableSync("notify"));
        assertEquals("yes", api.isDeviceRoleEnableSync("camera"));
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("yes", api.isDeviceRoleEnableSync("album"));
        assertEquals("no", api.isDeviceRoleEnableSync("location"));

        shadowApp.grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("13800000000");
        assertEquals("13800000000", api.mobileNumber());
    }
}
