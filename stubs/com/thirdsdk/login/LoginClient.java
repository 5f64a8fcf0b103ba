// Stand-in for the outside sign-in SDKs (WeChat and QQ login) behind api.third.WeixinLogin and
// api.third.ThirdQQActivity: reaches no one and invents no account. Every login is refused at once.
package com.thirdsdk.login;

public class LoginClient {

    public interface Listener {
        void onError(String message);
    }

    private final String platform;

    public LoginClient(String platform) {
        this.platform = platform;
    }

    /** Asks for a sign-in: none is available here, so the listener hears onError. */
    public void login(Listener listener) {
        listener.onError(platform + " sign-in is not available in this build");
    }
}
