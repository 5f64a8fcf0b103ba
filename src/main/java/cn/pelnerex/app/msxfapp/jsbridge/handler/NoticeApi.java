/*
 * Turns the page's "ui.notice.*" and "ui.datePicker" bridge calls into native feedback: alert and
 * confirm dialogs, HUD toasts and a loading indicator, an action sheet and a date picker.
 * registerHandlers wires each name to a private method. Alert, confirm, toast, action sheet and
 * picker are posted through handler so they run on its thread, while hideToast, showLoading and
 * hideLoading run on the bridge's calling thread. The constructor builds two HUDs that are kept
 * across calls, one for toasts and one for loading, so each hide call affects only its own kind.
 * Replies use code, msg and data, except for the action sheet.
 */
package cn.pelnerex.app.msxfapp.jsbridge.handler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.common.ActionSheet;
import cn.pelnerex.app.msxfapp.common.DateUtils;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge.BridgeCallback;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge.BridgeHandler;
import cn.pelnerex.macohud.SVProgressHUD;
import cn.pelnerex.macohud.SVProgressHUD.SVProgressHUDMaskType;
import cn.pelnerex.macohud.listener.OnDismissListener;
import cn.pelnerex.macopicker.builder.TimePickerBuilder;
import cn.pelnerex.macopicker.listener.OnTimeSelectListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * H5与应用交互
 */
public class NoticeApi {

    private final AppContext appContext = AppContext.getInstance();

    private final Context context;
    private final Handler handler;
    private final WebViewJavascriptBridge bridge;

    public String tag = "JSBridgeApi_UINoticeHandle";

    /**
     * Toast HUD shared by every toast; showToast replaces its dismiss listener on each call, and
     * hideToast dismisses it.
     */
    SVProgressHUD toastHud;

    /**
     * Separate HUD for the loading indicator, opened by showLoading and closed by hideLoading or
     * by showLoading's own timer.
     */
    SVProgressHUD loadingHud;

    public NoticeApi(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
        this.toastHud = new SVProgressHUD(context);
        this.loadingHud = new SVProgressHUD(context);
    }

    /**
     * Reads a title, a format and optional currentDate, startDate and endDate strings, all parsed
     * with that format, and opens a picker whose selection is sent back in the same pattern.
     */
    private void showDatePicker(final Object data, final BridgeCallback callback) {
        try {
            JSONObject obj = JSON.parseObject(JSON.toJSONString(data));
            String title = obj.getString("title");
            if (StringUtils.isEmpty(title)) {
                title = "日期选择";
            }
            String format = obj.getString("format");
            if (StringUtils.isEmpty(format)) {
                format = "yyyy-MM-dd";
            }
            String currentDate = obj.getString("currentDate");
            String startDate = obj.getString("startDate");
            String endDate = obj.getString("endDate");
            Calendar startDateCalendar = Calendar.getInstance();
            // A missing start date becomes now, rendered in format and handed to DateUtils.parse
            // with the same pattern, so anything finer than the format is dropped; with
            // "yyyy-MM-dd" the hour and minute are lost.
            startDateCalendar.setTime(DateUtils.parse(StringUtils.isEmpty(startDate) ? new SimpleDateFormat(format, Locale.ENGLISH).format(new Date().getTime()) : startDate, format));
            Calendar currentDateCalendar = Calendar.getInstance();
            // The initially selected date defaults to now in the same way as the start date.
            currentDateCalendar.setTime(DateUtils.parse(StringUtils.isEmpty(currentDate) ? new SimpleDateFormat(format, Locale.ENGLISH).format(new Date().getTime()) : currentDate, format));
            Calendar endDateCalendar = Calendar.getInstance();
            if (StringUtils.isEmpty(endDate)) {
                // With no end date, the range ends one hour after now at the format's precision:
                // at 14:30 with "yyyy-MM-dd HH:mm" the last selectable time is 15:30, while with
                // "yyyy-MM-dd" the truncated day only gains an hour, so the latest selectable day
                // stays today.
                endDateCalendar.setTime(DateUtils.parse(new SimpleDateFormat(format, Locale.ENGLISH).format(new Date().getTime()), format));
                endDateCalendar.add(Calendar.HOUR, 1);
            } else {
                endDateCalendar.setTime(DateUtils.parse(endDate, format));
            }
            String pattern;
            // Six column flags; the cases below show the first five lining up with the yyyy, MM,
            // dd, HH and mm fields of the format, and the sixth is false in every case.
            boolean[] type;
            switch (format) {
                case "yyyy":
                    type = new boolean[]{true, false, false, false, false, false};
                    break;
                case "yyyy-MM":
                    type = new boolean[]{true, true, false, false, false, false};
                    break;
                case "yyyy-MM-dd":
                    type = new boolean[]{true, true, true, false, false, false};
                    break;
                case "yyyy-MM-dd HH:mm":
                    type = new boolean[]{true, true, true, true, true, false};
                    break;
                case "HH:mm":
                    type = new boolean[]{false, false, false, true, true, false};
                    break;
                case "MM-dd":
                    type = new boolean[]{false, true, true, false, false, false};
                    break;
                case "MM-dd HH:mm":
                    type = new boolean[]{false, true, true, true, true, false};
                    break;
                // An unrecognized format shows year, month and day columns, but the same format is
                // still used to parse the inputs and to format the reply.
                default:
                    type = new boolean[]{true, true, true, false, false, false};
                    break;
            }
            // format is reassigned above, so it is not effectively final and the anonymous
            // listener could not capture it; pattern is assigned once and can be captured.
            pattern = format;
            new TimePickerBuilder(context, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    if (callback != null) {
                        // The reply carries the chosen date in the requested pattern; for example,
                        // "HH:mm" returns only the hour and minute.
                        String dateStr = formatDate(pattern, date);
                        JSONObject dataResult = new JSONObject();
                        dataResult.put("date", dateStr);
                        JSONObject resultObj = new JSONObject();
                        resultObj.put("code", 200);
                        resultObj.put("msg", "");
                        resultObj.put("data", dataResult);
                        callback.onResult(resultObj);
                    }
                }
            }).setTitleText(title).setType(type)
                    .setRangeDate(startDateCalendar, endDateCalendar)
                    .setDate(currentDateCalendar)
                    .addOnCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).build().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a new SimpleDateFormat on each call, with an English locale so the output does not
     * depend on the device locale.
     */
    private String formatDate(String format, Date date) {
        return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
    }

    private void hideLoading(final BridgeCallback callback) {
        try {
            // Closes the loading HUD at once, whether or not showLoading's timer is still pending;
            // the reply goes out right after.
            loadingHud.dismissImmediately();
            if (callback != null) {
                JSONObject resultObj = new JSONObject();
                resultObj.put("code", 200);
                resultObj.put("msg", "");
                resultObj.put("data", "");
                callback.onResult(resultObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Answers the page right after asking the toast HUD to close; the payload is not read.
     */
    private void hideToast(final BridgeCallback callback) {
        try {
            toastHud.dismiss();
            if (callback != null) {
                JSONObject resultObj = new JSONObject();
                resultObj.put("code", 200);
                resultObj.put("msg", "");
                resultObj.put("data", "");
                callback.onResult(resultObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void postAlert(final Object data, final BridgeCallback callback) {
        try {
            // The dialog is built inside the posted Runnable so it is created on handler's thread,
            // while the bridge call itself returns immediately.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showAlertDialog(data, callback);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void postConfirm(final Object data, final BridgeCallback callback) {
        try {
            // Posted in the same way as postAlert, for the two-button dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showConfirmDialog(data, callback);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds an ActionSheet from a title, a message, cancel text and an items array. The page's
     * callback is not used: every outcome is reported by calling the page-side handler
     * "ui.notice.showActionSheet.onClickLinstener" with an index.
     */
    private void showActionSheet(Object data) {
        try {
            JSONObject obj = JSON.parseObject(JSON.toJSONString(data));
            String title = obj.getString("title");
            String message = obj.getString("message");
            String cancelButtonText = obj.getString("cancelButtonText");
            String cancelOnTouchMenuOutside = obj.getString("cancelOnTouchMenuOutside");
            JSONArray items = obj.getJSONArray("items");
            ActionSheet actionSheet = new ActionSheet(context);
            if (!StringUtils.isEmpty(title)) {
                actionSheet.setTitle(title);
            }
            if (!StringUtils.isEmpty(message)) {
                actionSheet.setMessage(message);
            }
            // Cancel text is always set; it defaults to "取消" unless the page supplies other text.
            actionSheet.setCancelText(StringUtils.isEmpty(cancelButtonText) ? "取消" : cancelButtonText);
            if (items != null && !items.isEmpty()) {
                actionSheet.addItems(items);
            }
            actionSheet.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onCancel() {
                    JSONObject dataObj = new JSONObject();
                    // -1 marks a cancel, while an item tap reports the index that ActionSheet
                    // passes to onItemClick.
                    dataObj.put("index", -1);
                    bridge.callHandler("ui.notice.showActionSheet.onClickLinstener", dataObj.toJSONString());
                }

                @Override
                public void onItemClick(int index) {
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("index", index);
                    bridge.callHandler("ui.notice.showActionSheet.onClickLinstener", dataObj.toJSONString());
                }
            });
            // Only the exact string "yes" lets an outside tap close the menu; a missing value, or
            // a value such as "true", keeps the menu open.
            if ("yes".equals(cancelOnTouchMenuOutside)) {
                actionSheet.setCancelOnTouchMenuOutside(true);
            } else {
                actionSheet.setCancelOnTouchMenuOutside(false);
            }
            actionSheet.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a one-button dialog. The reply, with an empty data field, is sent only when that
     * button is pressed, so closing the dialog any other way leaves the page without an answer.
     */
    private void showAlertDialog(final Object data, final BridgeCallback callback) {
        try {
            JSONObject obj = JSON.parseObject(JSON.toJSONString(data));
            String title = obj.getString("title");
            String content = obj.getString("content");
            String buttonText = obj.getString("buttonText");
            // Title and content are passed on as read, possibly null; only the button text gets a
            // default.
            buttonText = StringUtils.isEmpty(buttonText) ? "确定" : buttonText;

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle(title);
            builder.setMessage(content);
            builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject resultObj = new JSONObject();
                    resultObj.put("code", 200);
                    resultObj.put("msg", "");
                    resultObj.put("data", "");
                    callback.onResult(resultObj);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Two-button dialog; data.confirm in the reply is 1 for the positive button and 0 for the
     * negative one, and both replies carry code 200.
     */
    private void showConfirmDialog(final Object data, final BridgeCallback callback) {
        try {
            JSONObject obj = JSON.parseObject(JSON.toJSONString(data));
            String title = obj.getString("title");
            String content = obj.getString("content");

            String confirmButtonText = obj.getString("confirmButtonText");
            confirmButtonText = StringUtils.isEmpty(confirmButtonText) ? "确定" : confirmButtonText;
            String cancelButtonText = obj.getString("cancelButtonText");
            cancelButtonText = StringUtils.isEmpty(cancelButtonText) ? "取消" : cancelButtonText;

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle(title);
            builder.setMessage(content);
            builder.setPositiveButton(confirmButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject dataResult = new JSONObject();
                    dataResult.put("confirm", 1);
                    JSONObject resultObj = new JSONObject();
                    resultObj.put("code", 200);
                    resultObj.put("msg", "");
                    resultObj.put("data", dataResult);
                    callback.onResult(resultObj);
                }
            });
            builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject dataResult = new JSONObject();
                    dataResult.put("confirm", 0);
                    JSONObject resultObj = new JSONObject();
                    resultObj.put("code", 200);
                    resultObj.put("msg", "");
                    resultObj.put("data", dataResult);
                    callback.onResult(resultObj);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the loading HUD; callback is never invoked, so the page learns nothing about when the
     * HUD closes.
     */
    private void showLoading(final Object data, final BridgeCallback callback) {
        try {
            JSONObject obj = JSON.parseObject(JSON.toJSONString(data));
            String content = obj.getString("content");
            if (StringUtils.isEmpty(content)) {
                content = "";
            }
            // getLongValue yields 0 when duration is absent.
            long duration = obj.getLongValue("duration");
            String isShowContent = obj.getString("isShowContent");
            // The page's content is shown only when isShowContent is exactly "yes"; otherwise the
            // fixed "Loading..." text appears even if content was given.
            if (!StringUtils.isEmpty(isShowContent) && isShowContent.equals("yes")) {
                loadingHud.showWithStatus(content, SVProgressHUDMaskType.Clear);
            } else {
                loadingHud.showWithStatus("Loading...", SVProgressHUDMaskType.Clear);
            }
            // A duration of 0 or 1 schedules nothing, so the HUD stays up until hideLoading; a
            // duration of 3000 closes it 3000 ms later through handler.
            if (duration > 1) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingHud.dismissImmediately();
                    }
                }, duration);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a toast styled by type and replies only when the toast HUD is dismissed, not when it
     * appears.
     */
    private void showToast(final Object data, final BridgeCallback callback){
        try {
            JSONObject obj = JSON.parseObject(JSON.toJSONString(data));
            Logger.debug(tag, "showToast data: "+data);
            String type = obj.getString("type");
            if (StringUtils.isEmpty(type)) {
                type = "none";
            }
            String content = obj.getString("content");
            if (StringUtils.isEmpty(content)) {
                content = "";
            }
            // An exception toast needs text. Without it, a fixed info message is shown and the
            // method returns before the dismiss listener is set, so the callback never fires.
            if (type.contains("exception") && StringUtils.isEmpty(content)) {
                toastHud.showInfoWithStatus("异常消息不能为空", SVProgressHUDMaskType.Clear);
                return;
            }
            long duration = obj.getLongValue("duration");
            // The listener is replaced on each call, so when a new toast arrives before the old
            // one closes, only the newest caller's callback stays registered.
            toastHud.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(SVProgressHUD hud) {
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("code", 200);
                        result.put("msg", "");
                        result.put("data", "");
                        callback.onResult(result);
                    }
                }
            });
            // A missing duration reaches the HUD as 0.
            toastHud.setDuration(duration);
            // Type is matched by substring in this order, so "success" wins over "fail" in a value
            // holding both. Anything matching none of the three, including an "exception" type
            // with content, gets the info style.
            if (type.contains("success")) {
                toastHud.showSuccessWithStatus(content, SVProgressHUDMaskType.Clear);
            } else if (type.contains("fail")) {
                toastHud.showErrorWithStatus(content, SVProgressHUDMaskType.Clear);
            } else if (type.contains("none")) {
                toastHud.showTextWithStatus(content, SVProgressHUDMaskType.Clear);
            } else {
                toastHud.showInfoWithStatus(content, SVProgressHUDMaskType.Clear);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void registerHandlers() {

        /**
         * 模态对话框
         */
        bridge.registerHandler("ui.notice.alert", (o, h) -> {
            postAlert(o, h);
        });
        /**
         * 确认对话框
         */
        bridge.registerHandler("ui.notice.confirm", (o, h) -> {
            postConfirm(o, h);
        });
        /**
         * 显示 Toast 提示框
         */
        bridge.registerHandler("ui.notice.showToast", new BridgeHandler() {
            @Override
            public void handle(final Object data, final BridgeCallback callback) {
                try {
                    // Posted so the toast HUD is driven from handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(data, callback);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        /**
         * 隐藏 Toast
         */
        bridge.registerHandler("ui.notice.hideToast", new BridgeHandler() {
            // hideToast and hideLoading are called directly on the bridge's thread rather than
            // posted, unlike the show methods for dialogs, toasts and pickers.
            @Override
            public void handle(final Object data, final BridgeCallback callback) {
                try {
                    hideToast(callback);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        /**
         * 显示 loading 提示框
         */
        bridge.registerHandler("ui.notice.showLoading", new BridgeHandler() {
            // showLoading is not posted either, so the loading HUD is shown from the calling
            // thread.
            @Override
            public void handle(final Object data, final BridgeCallback callback) {
                try {
                    showLoading(data, callback);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        /**
         * 隐藏 loading 提示框
         */
        bridge.registerHandler("ui.notice.hideLoading", new BridgeHandler() {
            @Override
            public void handle(final Object data, final BridgeCallback callback) {
                try {
                    hideLoading(callback);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        /**
         * 显示操作菜单
         */
        bridge.registerHandler("ui.notice.showActionSheet", new BridgeHandler() {
            @Override
            public void handle(final Object data, final BridgeCallback callback) {
                try {
                    // The callback is dropped here, because showActionSheet reports through a
                    // separate bridge call instead.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showActionSheet(data);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        /**
         * 时间选择器
         */
        bridge.registerHandler("ui.datePicker", new BridgeHandler() {
            @Override
            public void handle(final Object data, final BridgeCallback callback) {
                try {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDatePicker(data, callback);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

}
