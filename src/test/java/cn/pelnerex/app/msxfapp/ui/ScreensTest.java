/*
 * Robolectric tests of the app's screens, driven through their views, window attributes, started
 * intents and bridge messages. Small helpers build activities, find WebViews, press back, post
 * bridge messages and pick the next started intent of one class. The TestBackend rule scripts the
 * agreement API answer. BridgeJobsTest's RecordingWebView shadow is used here too, so its static
 * events() works for the scanner test.
 */
package cn.pelnerex.app.msxfapp.ui;

import static cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridgeTest.send;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.KeyEvent;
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
import org.robolectric.android.controller.ActivityController;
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

/** The screens: guide, work page, privacy page, layer, reader, pushed window and scanner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeJobsTest.RecordingWebView.class)
public class ScreensTest {

    @Rule
    public TestBackend api = new TestBackend();

    /**
     * The one application shared by every screen in a test, where started activities, granted
     * permissions and popup windows are tracked.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base of the bundled pages; a route is appended after "#", so "/detail/5" becomes WEB +
     * "/detail/5".
     */
    private static final String WEB = "file:///android_asset/apphtml/index.html#";
    /**
     * Base of the remote pages the work screen loads, such as HOME + "initialization" and HOME +
     * "book/42".
     */
    private static final String HOME = "https://apphtml4.bookapp.example/";

    private static void idle() {
        // Runs the tasks already posted to the main thread, such as UI changes made by bridge
        // handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the returned screen has loaded its page.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static WebView web(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static void back(Activity screen) {
        // Only the down event is dispatched; these screens act on it alone.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The next started activity of this class, skipping others. */
    private Intent next(Class<?> type) {
        // Drains the app's queue of started intents. Intents of other classes are consumed on the
        // way and cannot be read again, and null means the queue ran out.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    private static void post(WebView page, String handler, String data) {
        // No callbackId, so no reply is expected; idling lets the handler's UI work finish before
        // the caller asserts.
        send(page, "[{\"handlerName\":\"" + handler + "\",\"data\":" + data + "}]");
        idle();
    }

    @Test
    public void guideSkipsOrStartsIntoWork() throws Exception {
        // Four rounds over three pages. Rounds 0 to 2 click skip on that page; round 3 stays on
        // the last page (min(3, 2) = 2) and clicks start. Every round must lead to WorkActivity
        // and finish the guide.
        for (int page = 0; page < 4; page++) {
            GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
            // Only the first round starts PermissionActivity, because the permissions granted next
            // stay granted for later rounds in this test.
            assertEquals(page == 0, next(PermissionActivity.class) != null);
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
            ViewPager pager = guide.findViewById(R.id.view_pager);
            assertEquals(3, pager.getAdapter().getCount());
            pager.setCurrentItem(Math.min(page, 2), false);
            idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                // ViewPager keeps neighbouring pages as children; the child whose left edge equals
                // the scroll offset is the one on screen.
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) { // the page on screen
                    pager.getChildAt(i).findViewById(page < 3 ? R.id.skip_btn : R.id.start_btn).performClick();
                }
            }
            assertNotNull(next(WorkActivity.class));
            assertTrue(guide.isFinishing());
        }
    }

    @Test
    public void workLoadsItsPagesAndAsksBeforeLeaving() {
        // With this install code the work screen clears its WebView cache on start, which the
        // deep-link screen below does not do.
        AppContext.getInstance().setProperty("msxfapp_install_code", "0"); // installed before an update
        WorkActivity work = Robolectric.setupActivity(WorkActivity.class);
        WebView web = web(work, R.id.webview);
        assertEquals(HOME + "initialization", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasClearCacheCalled());
        // Even with history to go back to, back on the initialization page asks before leaving,
        // and confirming finishes the screen.
        shadowOf(web).setCanGoBack(true);
        back(work);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(work.isFinishing());

        // The openbook deep link with bookid=42 is turned into HOME + "book/42".
        WorkActivity book = open(WorkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "openbook?bookid=42")));
        web = web(book, R.id.webview);
        assertEquals(HOME + "book/42", shadowOf(web).getLastLoadedUrl());
        assertFalse(shadowOf(web).wasClearCacheCalled());
        shadowOf(web).setCanGoBack(true);
        // On a book page, back with history goes back once in the WebView instead of asking.
        back(book);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // Menu item 1 reloads the page; item 2 opens a dialog.
        shadowOf(book).clickMenuItem(1);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(book).clickMenuItem(2);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the first one was closed
        ((Third) shadowOf(web).getJavascriptInterface("thirdAPI")).setStatusBarColor("#FF0000", "black");
        idle();
        assertEquals(0xFFFF0000, book.getWindow().getStatusBarColor());

        // A link to another host is claimed (true) and handed to an ACTION_VIEW intent; the loop
        // skips started intents that carry no data.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/a"));
        Intent out;
        do out = shadowOf(app).getNextStartedActivity(); while (out.getData() == null);
        assertEquals("https://other.example/a", out.getDataString());
        assertEquals(HOME + "book/42", shadowOf(web).getLastLoadedUrl()); // the page stays
        // From here, starting an activity that nothing resolves fails. The unknown scheme is still
        // claimed, and no error reaches the test.
        shadowOf(app).checkActivities(true); // no app handles this link: it is dropped
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nope://a"));
    }

    @Test
    public void fileInputOffersAlbumOrCancel() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WorkActivity work = Robolectric.setupActivity(WorkActivity.class);
        WebView web = web(work, R.id.webview);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Null params are accepted. The chooser shows its own popup and dims the window to alpha
        // 0.7.
        assertTrue(chrome.onShowFileChooser(web, answers::add, null));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals(0.7f, work.getWindow().getAttributes().alpha, 0);
        // Cancelling restores alpha 1 and answers the page with null, so its file input is not
        // left waiting.
        popup.getContentView().findViewById(R.id.pop_cancel).performClick();
        assertEquals(1f, work.getWindow().getAttributes().alpha, 0);
        assertNull(answers.get(0));
        chrome.onShowFileChooser(web, answers::add, null);
        // Dismissal is a second way out, and it also answers null, making two answers in all.
        shadowOf(app).getLatestPopupWindow().dismiss(); // a touch outside, or the back key
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        chrome.onShowFileChooser(web, answers::add, null);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_album).performClick();
        IntentForResult pick;
        // Skips other started-for-result intents until the album request with code 5175.
        do pick = shadowOf(work).getNextStartedActivityForResult(); while (pick.requestCode != 5175);
        File image = new File(app.getCacheDir(), "photo.png");
        // A real 60×40 PNG on disk serves as the picked file.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", image);
        shadowOf(work).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Uri sent = answers.get(2)[0]; // the image, saved again as the app's own JPEG
        // The answer is a content Uri from the app's own FileProvider authority, ending in .jpg.
        assertEquals(app.getPackageName() + ".fileprovider", sent.getAuthority());
        assertTrue(sent.getPath().endsWith(".jpg"));
    }

    @Test
    public void privacyPageShowsTheAgreementTheApiReturns() throws Exception {
        // One reply serves both agreement kinds.
        api.reply("/agreement/doc", 0, "", "{\"content\":\"<p>条款</p>\"}");
        // Each row holds the agreeType extra, the expected toolbar title, and the agreementType
        // the API must be asked for.
        for (String[] kind : new String[][]{{"terms", "用户协议", "user_id"}, {"privacy", "隐私政策", "user_privacy"}}) {
            PrivacyPolicyActivity policy = open(PrivacyPolicyActivity.class, new Intent().putExtra("agreeType", kind[0]));
            assertEquals(kind[1], ((TextView) policy.findViewById(R.id.toolbar_title)).getText().toString());
            WebView web = web(policy, R.id.web_view_container);
            assertEquals("file:///android_asset/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
            // The content is requested only once the page reports it has finished loading.
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            // take() yields the pending request; its form body must name the agreement type.
            assertTrue(TestBackend.form(api.take()).contains("agreementType=" + kind[2]));
            api.awaitCalls();
            idle();
            assertEquals("setAgreeContent('\\u003cp\\u003e条款\\u003c/p\\u003e');", shadowOf(web).getLastEvaluatedJavascript());
        }
        // The bundled page must define the function the evaluated script calls.
        assertTrue(new Scanner(app.getAssets().open("privacy_policy.html"), "UTF-8").useDelimiter("\\A").next()
                .contains("function setAgreeContent(text)"));

        ActivityController<PrivacyPolicyActivity> closed = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                new Intent().putExtra("agreeType", "terms")).setup();
        WebView web = web(closed.get(), R.id.web_view_container);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Destroying the screen before the reply arrives checks that the late reply, handled
        // below, does not fail the test.
        closed.destroy(); // before the reply comes
        api.take();
        api.awaitCalls();
        idle();
    }

    /**
     * Null arguments are put as null extras, the same as leaving them unset.
     */
    private LayerActivity layer(String windowConfig, String titleConfig, String hideTitle) {
        return open(LayerActivity.class, new Intent().putExtra("url", "/comment").putExtra("windowConfig", windowConfig)
                .putExtra("titleConfig", titleConfig).putExtra("hideTitle", hideTitle));
    }

    @Test
    public void layerSizesTitlesAndClosesItsWindow() throws Exception {
        // Window and title sizes in configs are dp; multiplying by this density gives pixels.
        float dp = app.getResources().getDisplayMetrics().density;
        String title = "{\"title\":\"评论\",\"titleFontSize\":\"16\",\"titleAlign\":\"left\","
                + "\"backgroundColor\":\"#FF0000\",\"closeTitleFontSize\":\"14\"}";
        // A height of "300" sets the window height to (int)(300 * density) pixels.
        LayerActivity layer = layer("{\"height\":\"300\",\"scrollEnabled\":\"NO\"}", title, "NO");
        assertEquals((int) (300 * dp), layer.getWindow().getAttributes().height);
        TextView text = layer.findViewById(R.id.layer_TitleBox_Title);
        assertEquals("评论", text.getText().toString());
        // No title colour in the config leaves the title text black.
        assertEquals(0xFF000000, text.getCurrentTextColor());
        assertEquals(0xFFFF0000, ((ColorDrawable) layer.findViewById(R.id.layer_TitleBox_Frame).getBackground()).getColor());
        TextView close = layer.findViewById(R.id.layer_TitleBox_Close);
        // Without a closeIcon, the close control shows plain text.
        assertEquals("关闭", close.getText().toString());
        close.performClick();
        assertTrue(layer.isFinishing());
        assertEquals(WEB + "/comment", shadowOf(web(layer, R.id.layer_webview)).getLastLoadedUrl());

        // Once the app's files dir has apphtml/index.html, layers load from it instead of the
        // bundled asset.
        File pages = new File(app.getFilesDir(), "apphtml"); // an upgraded page bundle
        pages.mkdirs();
        new File(pages, "index.html").createNewFile();
        layer = layer(null, title.replace("}", ",\"closeIcon\":\"close\"}"), "NO");
        close = layer.findViewById(R.id.layer_TitleBox_Close);
        // With a closeIcon, the close text carries one IconSpan in its first 4 characters.
        assertEquals(1, ((Spanned) close.getText()).getSpans(0, 4, IconSpan.class).length);
        assertEquals("file://" + pages + "/index.html#/comment", shadowOf(web(layer, R.id.layer_webview)).getLastLoadedUrl());
        // No windowConfig gives 400 dp plus 44 dp, each rounded down on its own. At density 1.5
        // that is 600 + 66 = 666 pixels.
        assertEquals((int) (400 * dp) + (int) (44 * dp), layer(null, null, "YES").getWindow().getAttributes().height);

        // the root route, no scrollEnabled, a bare title, no hideTitle: defaults throughout
        layer = open(LayerActivity.class, new Intent().putExtra("url", "/").putExtra("windowConfig", "{\"height\":\"300\"}")
                .putExtra("titleConfig", "{\"title\":\"评论\"}"));
        String upgraded = "file://" + pages + "/index.html#";
        assertEquals(upgraded + "/", shadowOf(web(layer, R.id.layer_webview)).getLastLoadedUrl());
        assertEquals("评论", ((TextView) layer.findViewById(R.id.layer_TitleBox_Title)).getText().toString());
        // Closing through the bridge works with null data too.
        post(web(layer, R.id.layer_webview), "customLayerWindow.closeLayerWindow", "null");
        assertTrue(layer.isFinishing());
        // Without a url extra, the page base is loaded with nothing after "#".
        assertEquals(upgraded, shadowOf(web(open(LayerActivity.class, new Intent()), R.id.layer_webview)).getLastLoadedUrl());
    }

    @Test
    public void readerIsSecureFullscreenAndRedirects() {
        ReadChapterActivity reader = open(ReadChapterActivity.class, new Intent().putExtra("url", "/chapter/1"));
        // Both flags must be set; the mask ignores every other window flag.
        int secure = LayoutParams.FLAG_SECURE | LayoutParams.FLAG_FULLSCREEN;
        assertEquals(secure, reader.getWindow().getAttributes().flags & secure);
        WebView web = web(reader, R.id.reader_webview);
        // The data object is turned into a query string on the route, so {"id":"9"} becomes ?id=9.
        post(web, "customWindow.redirectTo", "{\"url\":\"/chapter/2\",\"data\":{\"id\":\"9\"}}");
        assertEquals(WEB + "/chapter/2?id=9", shadowOf(web).getLastLoadedUrl());
        post(web, "customWindow.redirectTo", "{\"url\":\"/chapter/3\"}");
        assertEquals(WEB + "/chapter/3", shadowOf(web).getLastLoadedUrl());
        // An empty url only shows the toast. The next redirect proves the page still takes loads.
        post(web, "customWindow.redirectTo", "{\"url\":\"\"}");
        assertEquals("页面URL不能为空，请重试", ShadowToast.getTextOfLatestToast());
        post(web, "customWindow.redirectTo", "{\"url\":\"/\"}");
        assertEquals(WEB + "/", shadowOf(web).getLastLoadedUrl());
        post(web, "reader.closeReadChapter", "null");
        assertTrue(reader.isFinishing());
        // With no url extra, the reader loads the bare WEB base.
        assertEquals(WEB, shadowOf(web(open(ReadChapterActivity.class, new Intent()), R.id.reader_webview)).getLastLoadedUrl());
    }

    @Test
    public void pushedWindowLoadsItsPageWithTheData() {
        WebView web = web(Robolectric.setupActivity(WorkActivity.class), R.id.webview);
        // An empty url shows the toast and starts no window.
        post(web, "customWindow.pushWindow", "{\"url\":\"\"}");
        assertEquals("页面URL不能为空，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(next(AloneWindowActivity.class));
        post(web, "customWindow.pushWindow", "{\"url\":\"/detail/5\",\"data\":{\"id\":5},\"config\":{}}");
        // next() consumes the intent WorkActivity started and builds the window from it.
        AloneWindowActivity window = open(AloneWindowActivity.class, next(AloneWindowActivity.class));
        WebView page = web(window, R.id.webview);
        assertEquals(WEB + "/detail/5", shadowOf(page).getLastLoadedUrl());
        // The data given to pushWindow is what the new window's page reads back.
        assertEquals("{\"id\":5}", BridgeJobsTest.answer(page, "customWindow.getPushWindowData", "{}").getString("data"));
        // handed over once: a second ask is answered with none
        assertNull(BridgeJobsTest.answer(page, "customWindow.getPushWindowData", "{}").getString("data"));
    }

    @Test
    public void scannedCodeReachesTheWorkPage() {
        WorkActivity work = Robolectric.setupActivity(WorkActivity.class);
        Intent scanning = new Intent(work, ScanActivity.class);
        // The work screen starts the scanner for a result under 10001, so the scanner's result is
        // routed back under that code.
        work.startActivityForResult(scanning, 10001);
        ScanActivity scan = open(ScanActivity.class, scanning);
        // The scanner immediately starts the capture screen, passing on the same request code.
        IntentForResult capture = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals(10001, capture.requestCode);
        // The scanner passes the codedContent back as an OK result and finishes.
        shadowOf(scan).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", "BOOK-42"));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // Drains earlier events, so the comparison below sees only the scan event.
        BridgeJobsTest.events();
        // Returns the scanner's own result intent to the work screen, whose page then gets
        // customEvent.onScanResult.
        shadowOf(work).receiveResult(scanning, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals(List.of("customEvent.onScanResult {\"result\":\"BOOK-42\"}"), BridgeJobsTest.events());
    }
}
