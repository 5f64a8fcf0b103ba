/*
 * Relays connectivity broadcasts sent inside the app to one listener: register subscribes to the
 * action NetworkStateService sends, and each broadcast's connected flag picks onConnected or
 * onDisconnected. unregister stops delivery. The registered flag makes repeated register or
 * unregister calls harmless, and nothing arrives before register.
 */
package cn.pelnerex.app.msxfapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 网络状态广播接收
 *
 * Receives the connectivity changes NetworkStateService broadcasts and hands each one to its
 * listener, while registered.
 */
public class NetworkReceiver extends BroadcastReceiver {

    public static final String ACTION_NETWORK_STATE = "cn.pelnerex.app.msxfapp.action.NETWORK_STATE";
    public static final String EXTRA_CONNECTED = "connected";

    public interface NetworkListener {
        void onConnected();

        void onDisconnected();
    }

    private final Context context;
    private final NetworkListener listener;
    /**
     * Guards against registering twice or unregistering a receiver that was never registered,
     * which Context.unregisterReceiver rejects with IllegalArgumentException.
     */
    private boolean registered = false;

    public NetworkReceiver(Context context, NetworkListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void register() {
        if (!registered) {
            context.registerReceiver(this, new IntentFilter(ACTION_NETWORK_STATE));
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra counts as disconnected.
        if (intent.getBooleanExtra(EXTRA_CONNECTED, false)) {
            listener.onConnected();
        } else {
            listener.onDisconnected();
        }
    }
}
