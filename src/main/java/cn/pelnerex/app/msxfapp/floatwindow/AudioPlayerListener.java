/*
 * Operations the float-ball service offers to AudioFloatManager, plus the tap callback it passes
 * on.
 */
package cn.pelnerex.app.msxfapp.floatwindow;

/***
 * 悬浮球控制接口，由 FloatMonkService 实现并注册到 AudioFloatManager
 */
public interface AudioPlayerListener {

    void setCallback(FloatIconCallback callback);

    void showFloatBall();

    void setIcon(String newIconPath);

    void removeFloatBall();

    /***
     * 悬浮球点击事件
     */
    interface FloatIconCallback {
        void onClick();
    }
}
