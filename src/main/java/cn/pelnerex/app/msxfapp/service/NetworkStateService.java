/*
 * Registers a default-network callback in onCreate and removes it in onDestroy, so watching lasts
 * exactly as long as the service exists. Each onAvailable or onLost becomes a broadcast whose
 * connected extra NetworkReceiver reads. Start commands do nothing beyond keeping the service
 * started, and binding is refused.
 */
package cn.pelnerex.app.msxfapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.IBinder;

import cn.pelnerex.app.msxfapp.common.Logger;

/**
 * 网络状态监听服务
 *
 * Watches the default network while it runs and broadcasts every change to NetworkReceiver,
 * inside the app only.
 */
public class NetworkStateService extends Service {

    private static final String TAG = "NetworkStateService";

    private ConnectivityManager connectivityManager;

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            notifyReceiver(true);
        }

        @Override
        public void onLost(Network network) {
            notifyReceiver(false);
        }
    };

    private void notifyReceiver(boolean connected) {
        Logger.debug(TAG, "network connected: " + connected);
        Intent intent = new Intent(NetworkReceiver.ACTION_NETWORK_STATE);
        // Limiting the intent to this package keeps other apps from receiving it.
        intent.setPackage(getPackageName());
        intent.putExtra(NetworkReceiver.EXTRA_CONNECTED, connected);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The platform calls onAvailable soon after registration when a default network already
        // exists, so receivers also learn the current state.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: if the system kills the process, the service is not recreated and watching
        // stops until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
