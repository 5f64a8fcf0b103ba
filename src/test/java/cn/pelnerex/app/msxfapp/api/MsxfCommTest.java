/*
 * Robolectric tests of the msxfAPI interface taken from a freshly opened AloneWindowActivity
 * WebView. They cover app and device facts, stored keyboard and push-window data, toasts, network
 * type, and device roles that follow permissions and notification settings. Before each call,
 * Robolectric shadows set the connectivity, notification, telephony and permission state the
 * interface reads. The StorageInterfacesTest helpers reopen the stores and fetch the interface, so
 * each test starts from the store files alone.
 */
package cn.pelnerex.app.msxfapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridgeTest;
import cn.pelnerex.app.msxfapp.ui.AloneWindowActivity;
import cn.pelnerex.app.msxfapp.ui.WorkActivity;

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


/** The page's msxfAPI, as a window of the app adds it. */
@RunWith(RobolectricTestRunner.class)
public class MsxfCommTest {

    private AppContext app;
    private WebView window;
    private MsxfComm api;

    @Before
    public void setUp() {
        // Fresh store objects, so no test sees another's in-memory state.
        StorageInterfacesTest.reopenStores();
        app = (AppContext) RuntimeEnvironment.getApplication();
        window = StorageInterfacesTest.window();
        api = StorageInterfacesTest.js(window, "msxfAPI");
    }

    @Test
    public void answersAboutTheApp() throws Exception {
        // No device token is registered in this setup, so the empty string comes back.
        assertEquals("", api.getDeviceTokenSync());

        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(pkg.getLongVersionCode(), api.getVersionCode());
        assertEquals(pkg.versionName, api.getVersionName());
        assertEquals(app.getPackageName(), api.getPackageName());
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(), api.getAppName());
        assertEquals("official", api.getChannel());
        String uuid = api.getUUID();
        // The UUID stays the same across calls and is the deviceId that getAppInfo reports.
        assertEquals(uuid, api.getUUID());
        JSONObject info = JSON.parseObject(api.getAppInfo());
        assertEquals(uuid, info.getString("deviceId"));
        assertEquals("yes", api.isNativeTypeSync("Android"));
        // An id is "systemMakeOnResumeEventId_" followed by 32 lowercase hex digits.
        assertTrue(api.layerWindowMakeOnResumeEventId().matches("systemMakeOnResumeEventId_[0-9a-f]{32}"));
        // QQ login is reported enabled and weibo is not.
        assertEquals("yes", api.isThirdLoginEnableSync("QQ"));
        assertEquals("no", api.isThirdLoginEnableSync("weibo"));
    }

    @Test
    public void handsOverStoredPageData() throws Exception {
        // keyBoardStatus reads the same store that dataStorage writes: empty until
        // config_keyboard_status is set.
        assertEquals("", api.keyBoardStatus());
        StorageInterfacesTest.<DataStorage>js(window, "dataStorage").setItem("config_keyboard_status", "show");
        assertEquals("show", api.keyBoardStatus());

        // The setUp window was opened without push data, so there is nothing to hand over.
        assertNull(api.getPushWindowDataSync());
        WorkActivity work = Robolectric.setupActivity(WorkActivity.class);
        WebViewJavascriptBridgeTest.send(work.findViewById(R.id.webview),
                "[{\"handlerName\":\"customWindow.pushWindow\",\"data\":{\"url\":\"/detail\",\"data\":{\"bookId\":7}}}]");
        // Idling runs the bridge's posted handler, which starts AloneWindowActivity with the
        // pushed url and data.
        shadowOf(Looper.getMainLooper()).idle();
        WebView pushed = Robolectric.buildActivity(AloneWindowActivity.class, shadowOf(work).getNextStartedActivity())
                .setup().get().findViewById(R.id.webview);
        MsxfComm pushedApi = StorageInterfacesTest.js(pushed, "msxfAPI");
        // The pushed data is handed over once; a second read gives null.
        assertEquals("{\"bookId\":7}", pushedApi.getPushWindowDataSync());
        assertNull(pushedApi.getPushWindowDataSync());

        // not saved by ApiClient.preloadImages: the address stays
        String url = "https://img.example/7.jpg";
        assertEquals(url, api.loadImageSrc(url));
    }

    @Test
    public void showMsgToastsOnlyText() {
        // Empty text shows no toast; idling first runs any work queued on the main looper before
        // the count is read.
        api.showMsg("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        api.showMsg("Saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    private static NetworkInfo network(int type, boolean up) {
        // Builds a connected or disconnected NetworkInfo of the given type with an LTE subtype;
        // that subtype is what getNetworkType maps to "4g" for mobile.
        return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, TelephonyManager.NETWORK_TYPE_LTE, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void networkFollowsTheConnection() {
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // With no active network the page is offline and the type is "none".
        connectivity.setActiveNetworkInfo(null);
        assertFalse(api.onLine());
        assertEquals("none", api.getNetworkType());
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        assertTrue(api.onLine());
        assertEquals("wifi", api.getNetworkType());
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals("4g", api.getNetworkType());
        // A mobile network that is not connected also counts as offline.
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, false));
        assertFalse(api.onLine());
        assertEquals("none", api.getNetworkType());
    }

    @Test
    public void deviceRolesFollowPermissionsAndNotifications() {
        ShadowApplication shadowApp = shadowOf(app);
        // The notification manager is read through the window's context, the one the interface
        // checks.
        ShadowNotificationManager notifications = shadowOf(window.getContext().getSystemService(NotificationManager.class));
        notifications.setNotificationsEnabled(false);
        // notify follows whether notifications are enabled; camera needs CAMERA and album needs
        // READ_EXTERNAL_STORAGE.
        assertEquals("no", api.isDeviceRoleEnableSync("notify"));
        assertEquals("no", api.isDeviceRoleEnableSync("camera"));
        assertEquals("no", api.isDeviceRoleEnableSync("album"));
        // Without READ_PHONE_NUMBERS the number is empty.
        assertEquals("", api.mobileNumber());

        notifications.setNotificationsEnabled(true);
        shadowApp.grantPermissions(Manifest.permission.CAMERA);
        assertEquals("yes", api.isDeviceRoleEnableSync("notify"));
        assertEquals("yes", api.isDeviceRoleEnableSync("camera"));
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("yes", api.isDeviceRoleEnableSync("album"));
        // location stays "no" because no location permission is ever granted here.
        assertEquals("no", api.isDeviceRoleEnableSync("location"));

        shadowApp.grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        // With READ_PHONE_NUMBERS granted, mobileNumber returns the line-1 number the shadow
        // telephony manager holds.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("13800000000");
        assertEquals("13800000000", api.mobileNumber());
    }
}
