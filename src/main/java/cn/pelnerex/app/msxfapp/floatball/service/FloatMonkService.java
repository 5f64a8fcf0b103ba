/*
 * Runs the float ball for as long as the service lives. onCreate registers the service with
 * AudioFloatManager as its listener, starts watching system-dialog broadcasts with
 * HomeWatcherReceiver and starts the ball, and onDestroy undoes all three. The AudioPlayerListener
 * methods forward directly to FloatBallHelper.
 */
package cn.pelnerex.app.msxfapp.floatball.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import cn.pelnerex.app.msxfapp.floatball.receiver.HomeWatcherReceiver;
import cn.pelnerex.app.msxfapp.floatwindow.AudioFloatManager;
import cn.pelnerex.app.msxfapp.floatwindow.AudioPlayerListener;
import cn.pelnerex.app.msxfapp.floatwindow.FloatBallHelper;

/***
 * 悬浮球服务，监听Home键并控制悬浮球
 *
 */
public class FloatMonkService extends Service implements AudioPlayerListener {

    private String logTag = "FloatMonkService";
    private HomeWatcherReceiver receiver;

    /***
     * 开启悬浮球
     */
    private void startFloatBall() {
        FloatBallHelper.start(this);
    }

    @Override
    public void setCallback(FloatIconCallback callback) {
        FloatBallHelper.setIconCallback(callback);
    }

    @Override
    public void showFloatBall() {
        FloatBallHelper.show();
    }

    @Override
    public void setIcon(String newIconPath) {
        FloatBallHelper.setIcon(newIconPath);
    }

    @Override
    public void removeFloatBall() {
        FloatBallHelper.dismiss();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so clients must start the service instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioFloatManager.getInstance().register(this);//将该service的audioListener接口注册到AudioFloatManager

        receiver = new HomeWatcherReceiver();
        // ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast whose reason extra reports Home and
        // recent-apps presses.
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(receiver, homeFilter);

        startFloatBall();   //开启悬浮球
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FloatBallHelper.destroy();//去除悬浮球
        // Later AudioFloatManager calls find no listener instead of this destroyed service.
        AudioFloatManager.getInstance().register(null);
        // Pairs with the registration in onCreate; a receiver still registered when the service is
        // destroyed would be leaked.
        if(receiver != null){
            unregisterReceiver(receiver);
        }
    }
}
