// Stand-in for the outside progress-HUD library's dismiss listener.
package cn.pelnerex.macohud.listener;

import cn.pelnerex.macohud.SVProgressHUD;

public interface OnDismissListener {

    /** Told once when the HUD it was set on is dismissed. */
    void onDismiss(SVProgressHUD hud);
}
