package cn.pelnerex.app.msxfapp.api.third;

import android.app.Activity;
import android.os.Bundle;

import cn.pelnerex.app.msxfapp.common.ToastUtils;

import com.thirdsdk.login.LoginClient;

/**
 * QQ登录: started for result 10010; asks the QQ sign-in SDK for a login, shows its refusal as a
 * toast and finishes with RESULT_CANCELED.
 */
public class ThirdQQActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LoginClient("qq").login(message -> {
            ToastUtils.show(this, "QQ登录失败：" + message);
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
