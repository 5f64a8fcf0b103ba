/*
 * Robolectric tests that play the page's side of the JavaScript bridge. Each test feeds message
 * queues into a WebView through the jsbridge test helpers send and toPage, then checks the native
 * replies and the events native code pushes back to the page. The RecordingWebView shadow appends
 * every evaluated script to one static list. events() idles the main looper, turns the list into
 * "handlerName data" strings and empties it, so each call returns only what arrived since the
 * previous one. The @Before method also empties the list, because it outlives single tests. Token
 * storage, server time, lifecycle, network and keyboard events, pushed-window toolbars and menus,
 * and data and file handoff between windows are covered.
 */
package cn.pelnerex.app.msxfapp.ui;

import static cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridgeTest.send;
import static cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridgeTest.toPage;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.api.MsxfComm;
import cn.pelnerex.app.msxfapp.api.TestBackend;
import cn.pelnerex.app.msxfapp.service.NetworkReceiver;
import cn.pelnerex.app.msxfapp.storage.local.CacheStore;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeJobsTest.RecordingWebView.class)
public class BridgeJobsTest {

    /** Keeps every script a WebView ran, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, so a script stays in the list even after later scripts
            // replace it as the shadow's last evaluated one.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The native events the pages got since the last call, as "handlerName data". */
    static List<String> events() {
        // Idling first lets tasks already posted to the main thread run and evaluate their
        // scripts, so events they raise are in the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            // Only scripts that call _handleMessageFromNative with an object that has a
            // handlerName count as events; scripts without one, such as replies to page calls, are
            // skipped.
            if (script.contains("_handleMessageFromNative({") && toPage(script).containsKey("handlerName")) {
                // A missing data value is concatenated as the text null, which is why lifecycle
                // events appear as, for example, "customEvent.onPause null".
                events.add(toPage(script).getString("handlerName") + " " + toPage(script).getString("data"));
            }
        }
        // Clearing makes the next events() call start from scratch, which is what lets a test
        // compare only the events raised by its latest step.
        RecordingWebView.scripts.clear();
        return events;
    }

    /**
     * Sends one message with callbackId "cb" and returns the responseData object of the reply
     * script that send hands back. data is pasted in as raw JSON, so callers pass "{}" or an
     * object literal, and handlerName is not escaped.
     */
    static JSONObject answer(WebView webView, String handlerName, String data) {
        // For example, answer(w, "auth.getToken", "{}") sends
        // [{"handlerName":"auth.getToken","data":{},"callbackId":"cb"}].
        String queue = "[{\"handlerName\":\"" + handlerName + "\",\"data\":" + data + ",\"callbackId\":\"cb\"}]";
        return toPage(send(webView, queue)).getJSONObject("responseData");
    }

    /**
     * Supplies scripted API answers through reply, and take and awaitCalls let a test wait for the
     * request and its handling.
     */
    @Rule
    public TestBackend api = new TestBackend();

    @Before
    public void clear() {
        // The static script list would otherwise carry scripts over from an earlier test into this
        // one's events().
        RecordingWebView.scripts.clear();
    }

    @Test
    public void tokenSetByThePageIsReadBack() {
        WorkActivity work = Robolectric.setupActivity(WorkActivity.class);
        WebView webView = work.findViewById(R.id.webview);
        // A successful set is answered with code 200 and data.status 1.
        JSONObject set = answer(webView, "auth.setToken", "{\"token\":\"t-1\"}");
        assertEquals(200, set.getIntValue("code"));
        assertEquals(1, set.getJSONObject("data").getIntValue("status"));
        assertEquals("t-1", answer(webView, "auth.getToken", "{}").getJSONObject("data").getString("token"));
        // Reading the token through the msxfAPI JavaScript interface as well shows that the bridge
        // handler and the interface see the same stored value.
        assertEquals("t-1", ((MsxfComm) shadowOf(webView).getJavascriptInterface("msxfAPI")).authGetToken());
    }

    @Test
    public void serverTimeComesFromTheApi() throws Exception {
        WebView webView = Robolectric.setupActivity(WorkActivity.class).findViewById(R.id.webview);
        // Two rounds with the same reply text: errCode 0 is a success whose data must reach the
        // page, and errCode 1 is a failure whose message "busy" must become the latest toast.
        for (int errCode = 0; errCode < 2; errCode++) {
            api.reply("/common/serverTime", errCode, "busy", "[1700000000]");
            send(webView, "[{\"handlerName\":\"system.getServerTime\",\"callbackId\":\"cb\"}]");
            // take and awaitCalls let the queued API call finish before events() idles the looper,
            // so the reply script has run and the list is drained before the next round.
            api.take();
            api.awaitCalls();
            events();
            if (errCode == 0) {
                // The last evaluated script is the reply to the page's call, and its data is the
                // API's data passed on unchanged.
                assertEquals("[1700000000]", toPage(shadowOf(webView).getLastEvaluatedJavascript()).getJSONObject("responseData").getString("data"));
            }
        }
        assertEquals("busy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeEventsReachThePage() {
        ActivityController<WorkActivity> controller = Robolectric.buildActivity(WorkActivity.class).setup();
        WorkActivity work = controller.get();
        WebView webView = work.findViewById(R.id.webview);
        // Reports the home page as loaded before any native event is raised.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://apphtml4.bookapp.example/initialization");
        // The connected broadcast must yield onNetworkStatusChangeListener with isConnected 1 and
        // the app's current network type.
        work.sendBroadcast(new Intent(NetworkReceiver.ACTION_NETWORK_STATE).putExtra(NetworkReceiver.EXTRA_CONNECTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        View decor = work.getWindow().getDecorView();
        int height = decor.getHeight();
        // The event reports a height equal to the part of the doubled decor that is covered. With
        // a 800 px decor laid out to 1600 px, the expected height is 800.
        decor.layout(0, 0, decor.getWidth(), height * 2); // the keyboard covers the lower half
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // Pausing adds the third event, and the list is compared in arrival order: network,
        // keyboard, then pause.
        controller.pause();
        assertEquals(List.of("onNetworkStatusChangeListener {\"isConnected\":1,\"networkType\":\"" + work.appContext.getNetworkType() + "\"}",
                "onKeyboardListener {\"status\":\"show\",\"height\":" + height + "}",
                "onAppStatusChangeListener {\"appStatus\":\"pause\"}"), events());

        // One queue holding two messages and no callbackId. The action sheet opens a dialog and
        // pushWindow starts another screen, which pauses this page.
        send(webView, "[{\"handlerName\":\"ui.notice.showActionSheet\",\"data\":{\"items\":[\"A\"]}},"
                + "{\"handlerName\":\"customWindow.pushWindow\",\"data\":{\"url\":\"/detail\"}}]");
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the sheet without a choice is reported as index -1, after the two pause
        // events caused by the pushed window.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(List.of("customEvent.onPagePause null", "customEvent.onPause null",
                "ui.notice.showActionSheet.onClickLinstener {\"index\":-1}"), events());
    }

    @Test
    public void pushedWindowToolbarFollowsThePage() {
        WorkActivity work = Robolectric.setupActivity(WorkActivity.class);
        send(work.findViewById(R.id.webview), "[{\"handlerName\":\"customWindow.pushWindow\",\"data\":"
                + "{\"url\":\"/detail\",\"config\":{\"title\":\"T\",\"backgroundColor\":\"#FF0000\"}}}]");
        // Builds the window from the very intent WorkActivity started, so the title and colour
        // config from pushWindow travels with it.
        AloneWindowActivity window = Robolectric.buildActivity(AloneWindowActivity.class, shadowOf(work).getNextStartedActivity()).setup().get();
        WebView page = window.findViewById(R.id.webview);
        Toolbar toolbar = window.findViewById(R.id.toolbar);
        assertEquals("T", ((TextView) window.findViewById(R.id.toolbar_title)).getText().toString());
        // The config string "#FF0000" is parsed into Color.RED for the toolbar background.
        assertEquals(Color.RED, ((ColorDrawable) toolbar.getBackground()).getColor());
        // Drops the events raised while the window was set up, so the next comparisons see only
        // the menu's events.
        events();

        // Four items: a titled one, a share type, another titled one, and an unknown type. All
        // four stay in the menu; only the unknown type ends up without an icon.
        send(page, "[{\"handlerName\":\"customNavigation.setOptionMenu\",\"data\":{\"items\":[{\"title\":\"A\"},{\"type\":\"share\"},{\"title\":\"C\"},{\"type\":\"nope\"}]}}]");
        events();
        Menu menu = toolbar.getMenu();
        assertEquals(4, menu.size());
        assertNull(menu.getItem(3).getIcon()); // no drawable for that type
        assertEquals("C", menu.getItem(2).getTitle().toString());
        // Id 2 is the third item here, and its click reaches the page as index 2.
        menu.performIdentifierAction(2, 0);
        assertEquals(List.of("customNavigation.setOptionMenuOnClickLinstener {\"index\":2}"), events());
        // An empty items array leaves the existing menu untouched, so it still has 4 items.
        send(page, "[{\"handlerName\":\"customNavigation.setOptionMenu\",\"data\":{\"items\":[]}}]");
        events();
        assertEquals(4, menu.size());
        // Hiding empties the menu. Showing and then sending reset:"1" yields a single item with id
        // 999.
        send(page, "[{\"handlerName\":\"customNavigation.setOptionMenuVisible\",\"data\":{\"status\":\"hide\"}}]");
        events();
        assertEquals(0, menu.size());
        send(page, "[{\"handlerName\":\"customNavigation.setOptionMenuVisible\",\"data\":{\"status\":\"show\"}}]");
        send(page, "[{\"handlerName\":\"customNavigation.setOptionMenu\",\"data\":{\"reset\":\"1\"}}]");
        events();
        assertEquals(1, menu.size());
        assertEquals(999, menu.getItem(0).getItemId());

        View frame = window.findViewById(R.id.toolbarFrame);
        // The whole toolbarFrame is switched between GONE and VISIBLE, not just the toolbar.
        send(page, "[{\"handlerName\":\"customNavigation.setToolbarVisible\",\"data\":{\"status\":\"hide\"}}]");
        events();
        assertEquals(View.GONE, frame.getVisibility());
        send(page, "[{\"handlerName\":\"customNavigation.setToolbarVisible\",\"data\":{\"status\":\"show\"}}]");
        events();
        assertEquals(View.VISIBLE, frame.getVisibility());

        // Choosing "Y" reports index 1, and the dismissal that follows reports index -1, so a
        // chosen popup still sends both events.
        send(page, "[{\"handlerName\":\"customNavigation.showPopMenu\",\"data\":{\"items\":[{\"title\":\"X\"},{\"title\":\"Y\"}]}}]");
        events();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Y", popup.getMenu().getItem(1).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        popup.dismiss();
        assertEquals(List.of("customNavigation.showPopMenuOnClickLinstener {\"index\":1}",
                "customNavigation.showPopMenuOnClickLinstener {\"index\":-1}"), events());
        // backButtonConfig is a JSON string nested inside JSON. After Java and JSON unescaping,
        // the handler receives the text {"type":"nope"}.
        send(page, "[{\"handlerName\":\"customNavigation.setNavigationBar\",\"data\":{\"backButtonConfig\":\"{\\\"type\\\":\\\"nope\\\"}\"}}]");
        events(); // no drawable for that type: the back icon stays
        // The toolbar's ImageButton child is the navigation (back) button; clicking it must finish
        // the window.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick(); // back
        }
        assertTrue(window.isFinishing());
    }

    @Test
    public void windowsHandDataOnAndTakeFiles() {
        // Seeds the cache key that LayerActivity serves to the page as push-window data.
        CacheStore.getInstance(RuntimeEnvironment.getApplication()).put("event_on_pushwindow_data_key", "{\"id\":7}", 300);
        ActivityController<LayerActivity> below = Robolectric.buildActivity(LayerActivity.class,
                new Intent().putExtra("url", "/list").putExtra("hideTitle", "YES")).setup();
        WebView layer = below.get().findViewById(R.id.layer_webview);
        // A relative url extra is placed after the "#" of the bundled index page.
        assertEquals("file:///android_asset/apphtml/index.html#/list", shadowOf(layer).getLastLoadedUrl());
        assertEquals("{\"id\":7}", answer(layer, "customWindow.getPushWindowData", "{}").getString("data"));
        // The data is handed over once: the second ask gets no data.
        assertNull(answer(layer, "customWindow.getPushWindowData", "{}").getString("data"));

        // Pausing the layer first means that resuming it later sends onResume with the data the
        // reader closes with.
        below.pause();
        ReadChapterActivity reader = Robolectric.buildActivity(ReadChapterActivity.class, new Intent().putExtra("url", "/read/1")).setup().get();
        WebView page = reader.findViewById(R.id.reader_webview);
        // FileChooserParams is abstract, so this minimal one asks for images through an
        // ACTION_GET_CONTENT intent.
        FileChooserParams params = new FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        List<Uri[]> picked = new ArrayList<>();
        // Two rounds: an OK result carrying a content Uri, then a null result sent as
        // RESULT_CANCELED. The callback gets an array for the first and null for the second.
        for (Intent result : new Intent[]{new Intent().setData(Uri.parse("content://media/1")), null}) {
            shadowOf(page).getWebChromeClient().onShowFileChooser(page, picked::add, params);
            // Returns the result for the intent the reader just started, as the system would after
            // the picker closes.
            shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivity(), result == null ? RESULT_CANCELED : RESULT_OK, result);
        }
        assertEquals("content://media/1", picked.get(0)[0].toString());
        assertNull(picked.get(1));

        // A result under request code 10001 with a codedContent extra is passed on to the reader's
        // page as {"result":...}.
        reader.onActivityResult(10001, RESULT_OK, new Intent().putExtra("codedContent", "https://s.example/1"));
        assertEquals("{\"result\":\"https://s.example/1\"}", toPage(shadowOf(page).getLastEvaluatedJavascript()).getString("data"));
        // The nested data object {"page":3} is what the layer below receives in
        // customEvent.onResume once it resumes.
        send(page, "[{\"handlerName\":\"reader.closeReadChapter\",\"data\":{\"data\":{\"page\":3}}}]");
        assertTrue(reader.isFinishing());
        below.resume();
        JSONObject resumed = toPage(shadowOf(layer).getLastEvaluatedJavascript());
        assertEquals("customEvent.onResume {\"page\":3}", resumed.getString("handlerName") + " " + resumed.getString("data"));
    }
}
