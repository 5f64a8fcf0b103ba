/*
 * Exercises the bridge's notice and date picker handlers end to end on a real WorkActivity page
 * under Robolectric. Each test sends one queued message via WebViewJavascriptBridgeTest.send, then
 * drives the dialog it shows by tapping visible texts. It also advances the main looper's clock to
 * check timed closing, and reads the answer native evaluated back into the page. Because
 * callbackId is set to the handler name, answer() can match a response to the handler that
 * produced it and check its code 200.
 */
package cn.pelnerex.app.msxfapp.jsbridge.handler;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridgeTest;
import cn.pelnerex.app.msxfapp.ui.WorkActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ui.notice.* and ui.datePicker as a WorkActivity page sends them through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class NoticeApiTest {

    private WebView webView;

    @Before
    public void openPage() {
        // setup() runs the activity through resume, so its webview already has the bridge client
        // that send() calls.
        webView = Robolectric.buildActivity(WorkActivity.class).setup().get().findViewById(R.id.webview);
    }

    /** The page queues {handlerName, data, callbackId = handlerName} and signals the bridge. */
    private void send(String handlerName, String data) {
        // Reusing the handler name as callbackId means the responseId checked in answer() names
        // the handler that answered.
        WebViewJavascriptBridgeTest.send(webView, "[{\"handlerName\":\"" + handlerName + "\",\"data\":" + data
                + ",\"callbackId\":\"" + handlerName + "\"}]");
        // idle(0) runs only tasks due now on the main looper, such as showing the dialog, without
        // moving time forward, so timed dialogs are checked from their start.
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The message native last handed the page. */
    private JSONObject toPage() {
        return WebViewJavascriptBridgeTest.toPage(shadowOf(webView).getLastEvaluatedJavascript());
    }

    private JSONObject answer(String handlerName) {
        assertEquals(handlerName, toPage().getString("responseId"));
        JSONObject result = toPage().getJSONObject("responseData");
        // Every handler answer checked here must carry code 200; the handler's own result sits
        // under data.
        assertEquals(200, result.getIntValue("code"));
        return result;
    }

    /**
     * Depth-first collection in layout order of visible views of the given type. A hidden parent
     * is still searched, but only views whose own visibility is VISIBLE are added, so texts()
     * lists what the dialog shows.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            texts.add(view.getText().toString());
        return texts;
    }

    private static void tap(Dialog dialog, String text) {
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if (view.getText().toString().equals(text)) view.performClick();
        idle(0);
    }

    @Test
    public void alertAnswers200FromItsDefaultButton() {
        send("ui.notice.alert", "{\"title\":\"提示\",\"content\":\"已下架\"}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(alert).getTitle());
        assertEquals("已下架", shadowOf(alert).getMessage());
        // No button text was given, so 确定 is the alert's default positive label.
        assertEquals("确定", alert.getButton(BUTTON_POSITIVE).getText().toString());
        tap(alert, "确定");
        answer("ui.notice.alert");
    }

    @Test
    public void confirmAnswersOneAndCancelZero() {
        for (int button : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
            // A fresh dialog is sent for each button. confirmButtonText sets the positive label,
            // and the negative one keeps its default 取消.
            send("ui.notice.confirm", "{\"content\":\"删除?\",\"confirmButtonText\":\"删除\"}");
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("删除", confirm.getButton(BUTTON_POSITIVE).getText().toString());
            assertEquals("取消", confirm.getButton(BUTTON_NEGATIVE).getText().toString());
            tap(confirm, button == BUTTON_POSITIVE ? "删除" : "取消");
            int expected = button == BUTTON_POSITIVE ? 1 : 0;
            // data.confirm is 1 when the positive button is tapped and 0 for the negative one.
            assertEquals(expected, answer("ui.notice.confirm").getJSONObject("data").getIntValue("confirm"));
        }
    }

    @Test
    public void toastShowsForItsDurationThenAnswers() {
        send("ui.notice.showToast", "{\"type\":\"success\",\"content\":\"已保存\",\"duration\":3000}");
        Dialog hud = ShadowDialog.getLatestDialog();
        // Type success puts ✓ before the content.
        assertEquals(Arrays.asList("\u2713", "已保存"), texts(hud));
        // The toast is still open at 2999 ms and gone at 3000 ms, matching duration 3000.
        idle(2999);
        assertTrue(hud.isShowing());
        idle(1);
        assertFalse(hud.isShowing());
        answer("ui.notice.showToast");
    }

    @Test
    public void toastTypeChoosesTheHud() {
        // Each row holds a type and then the texts its HUD shows: fail adds ✗, none shows only the
        // content, and warn adds i. Exception is sent with empty content and shows i with its own
        // fixed message instead.
        String[][] cases = {{"fail", "\u2717", "x"}, {"none", "x"}, {"warn", "i", "x"}, {"exception", "i", "异常消息不能为空"}};
        for (String[] c : cases) {
            send("ui.notice.showToast", "{\"type\":\"" + c[0] + "\",\"content\":\"" + (c[0].equals("exception") ? "" : "x") + "\"}");
            assertEquals(c[0], Arrays.asList(c).subList(1, c.length), texts(ShadowDialog.getLatestDialog()));
        }
    }

    @Test
    public void hideToastAndLoadingCloseTheHudsAndAnswer() {
        // A 60 s duration means only hideToast can close this toast within the test.
        send("ui.notice.showToast", "{\"content\":\"x\",\"duration\":60000}");
        Dialog toast = ShadowDialog.getLatestDialog();
        send("ui.notice.hideToast", "{}");
        assertFalse(toast.isShowing());
        answer("ui.notice.hideToast");

        // With isShowContent "yes" the content is the label. With no duration the loading HUD is
        // still open after 60 s, until hideLoading.
        send("ui.notice.showLoading", "{\"content\":\"加载中\",\"isShowContent\":\"yes\"}");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("加载中"), texts(loading));
        idle(60000);
        assertTrue(loading.isShowing());
        send("ui.notice.hideLoading", "{}");
        assertFalse(loading.isShowing());
        answer("ui.notice.hideLoading");
    }

    @Test
    public void loadingWithADurationClosesItself() {
        send("ui.notice.showLoading", "{\"content\":\"加载中\",\"duration\":1500}");
        Dialog loading = ShadowDialog.getLatestDialog();
        // Without isShowContent the label is Loading... rather than the content; duration 1500
        // closes it at exactly 1500 ms.
        assertEquals(Arrays.asList("Loading..."), texts(loading));
        idle(1499);
        assertTrue(loading.isShowing());
        idle(1);
        assertFalse(loading.isShowing());
    }

    @Test
    public void actionSheetSendsTheTappedIndexToThePage() {
        send("ui.notice.showActionSheet", "{\"title\":\"分享到\",\"message\":\"选一个\",\"items\":[\"微信\",\"微博\"],"
                + "\"cancelButtonText\":\"算了\",\"cancelOnTouchMenuOutside\":\"yes\"}");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's window sits at the bottom, and its texts run title, message, items, then the
        // cancel label.
        assertEquals(Gravity.BOTTOM, sheet.getWindow().getAttributes().gravity);
        assertEquals(Arrays.asList("分享到", "选一个", "微信", "微博", "算了"), texts(sheet));
        assertTrue(shadowOf(sheet).isCancelableOnTouchOutside());
        tap(sheet, "微博");
        assertFalse(sheet.isShowing());
        // Tapping an item sends the page a handler message rather than a response, and its data is
        // a JSON string. Index 1 shows items count from 0 (微博 is the second).
        assertEquals("ui.notice.showActionSheet.onClickLinstener", toPage().getString("handlerName"));
        assertEquals(1, JSON.parseObject(toPage().getString("data")).getIntValue("index"));

        send("ui.notice.showActionSheet", "{\"items\":[\"微信\"]}");
        sheet = ShadowDialog.getLatestDialog();
        // Without cancelButtonText the label defaults to 取消, and without cancelOnTouchMenuOutside
        // the sheet is not cancelable by touching outside.
        assertEquals(Arrays.asList("微信", "取消"), texts(sheet));
        assertFalse(shadowOf(sheet).isCancelableOnTouchOutside());
        tap(sheet, "取消");
        // Cancel sends index -1.
        assertEquals(-1, JSON.parseObject(toPage().getString("data")).getIntValue("index"));
    }

    /** Confirms the date the picker opens on; returns its fields' values. */
    private int[] pick(String data) {
        send("ui.datePicker", data);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<NumberPicker> fields = views(picker.getWindow().getDecorView(), NumberPicker.class, new ArrayList<>());
        tap(picker, "OK");
        // Values are read after OK, from the NumberPickers in layout order, so they give the date
        // the picker opened on.
        return fields.stream().mapToInt(NumberPicker::getValue).toArray();
    }

    @Test
    public void datePickerAnswersThePickedDateInTheDefaultFormat() {
        int[] fields = pick("{\"currentDate\":\"2024-03-05\",\"startDate\":\"2024-01-01\",\"endDate\":\"2024-12-31\"}");
        assertEquals("日期选择", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Fields are year, month counted from 1, and day; the answer zero-pads them into
        // 2024-03-05.
        assertEquals("[2024, 3, 5]", Arrays.toString(fields));
        assertEquals("2024-03-05", answer("ui.datePicker").getJSONObject("data").getString("date"));
    }

    @Test
    public void datePickerFormatChoosesTheFields() {
        int[] fields = pick("{\"format\":\"HH:mm\",\"currentDate\":\"08:30\",\"startDate\":\"00:00\",\"endDate\":\"23:59\"}");
        // Format HH:mm leaves just hour and minute fields, 8 and 30, answered as 08:30.
        assertEquals("[8, 30]", Arrays.toString(fields));
        assertEquals("08:30", answer("ui.datePicker").getJSONObject("data").getString("date"));
    }
}
