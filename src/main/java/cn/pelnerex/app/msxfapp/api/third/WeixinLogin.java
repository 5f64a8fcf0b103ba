package cn.pelnerex.app.msxfapp.api.third;

import android.content.Context;

import cn.pelnerex.app.msxfapp.common.ToastUtils;

import com.thirdsdk.login.LoginClient;

/**
 * 微信登录: asks the WeChat sign-in SDK for a login and shows its refusal as a toast.
 */
public class WeixinLogin {

    private final Context context;

    public WeixinLogin(Context context) {
        this.context = context;
    }

    public void login() {
        new LoginClient("weixin").login(message -> ToastUtils.show(context, "微信登录失败：" + message));
    }
}
