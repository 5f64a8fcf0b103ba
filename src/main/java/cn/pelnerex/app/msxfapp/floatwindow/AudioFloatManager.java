/*
 * Singleton front for the float ball. show(Context) and dismiss(Context) start and stop
 * FloatMonkService; the no-argument calls forward to the listener that service registers. Until it
 * registers, or after it unregisters, those calls do nothing.
 */
package cn.pelnerex.app.msxfapp.floatwindow;

import android.content.Context;
import android.content.Intent;

import cn.pelnerex.app.msxfapp.floatball.service.FloatMonkService;

/***
 * 音频悬浮球管理：启动/停止悬浮球服务，并把调用转给服务注册的 AudioPlayerListener
 */
public class AudioFloatManager {

    private static AudioFloatManager instance;

    /**
     * Set by FloatMonkService.onCreate and cleared by its onDestroy. Without it, calls that need it
     * do nothing.
     */
    private AudioPlayerListener listener;

    public static synchronized AudioFloatManager getInstance() {
        if (instance == null) {
            instance = new AudioFloatManager();
        }
        return instance;
    }

    /**
     * Passing null unregisters; the calls below then become no-ops.
     */
    public void register(AudioPlayerListener listener) {
        this.listener = listener;
    }

    /***
     * 启动悬浮球服务
     */
    public void show(Context context) {
        context.startService(new Intent(context, FloatMonkService.class));
    }

    /***
     * 停止悬浮球服务
     */
    public void dismiss(Context context) {
        context.stopService(new Intent(context, FloatMonkService.class));
    }

    /**
     * Unlike show(Context), this only makes an existing ball visible; it needs the service to be
     * running and registered.
     */
    public void show() {
        if (listener != null) {
            listener.showFloatBall();
        }
    }

    /**
     * Same as show().
     */
    public void showFloatBall() {
        show();
    }

    public void hide() {
        if (listener != null) {
            listener.removeFloatBall();
        }
    }

    /**
     * Same as hide().
     */
    public void hideFloatBall() {
        hide();
    }

    /**
     * A callback set while no service is registered is dropped here.
     */
    public void setFloatIconCallback(AudioPlayerListener.FloatIconCallback callback) {
        if (listener != null) {
            listener.setCallback(callback);
        }
    }

    public void setCover(String cover) {
        if (listener != null) {
            listener.setIcon(cover);
        }
    }
}
