// Stand-in for the outside progress-HUD library's dismiss listener.
package cn.pelnerex.macohud.c;

import cn.pelnerex.macohud.SVProgressHUD;

public interface a_2 {

    /** Told once when the HUD it was set on is dismissed. */
    void a(SVProgressHUD hud);
}
