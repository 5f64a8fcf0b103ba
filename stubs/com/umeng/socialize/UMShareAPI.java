// Stand-in for the outside share SDK's entry point: no share screen is ever started, so there is
// no result to take back.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public final class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();

    private UMShareAPI() {
    }

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** Nothing to do: the stand-in never starts a platform's share screen. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
