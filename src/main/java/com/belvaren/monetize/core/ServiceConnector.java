/*
 * Binds to MonetizeService and passes the service to an optional listener on connect and
 * disconnect. The constructor starts the service on the application context; connect() binds with
 * BIND_AUTO_CREATE, and the system later calls onServiceConnected, which keeps the binder and
 * marks the connection. disconnect() unbinds and calls onServiceDisconnected itself before
 * clearing the binder.
 */
package com.belvaren.monetize.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ServiceConnector implements ServiceConnection {
    private Context context;
    private boolean isServiceConnected;
    private MonetizeService.MBinder binder;
    /**
     * May stay null; each callback checks it before use.
     */
    private IServiceConnectionListener connectionListener;

    public void setConnectionListener(@Nullable IServiceConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public boolean isConnected() {
        return isServiceConnected;
    }

    public ServiceConnector(@NonNull Context context) {
        this.context = context;
        MonetizeService.startService(context.getApplicationContext());
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for a binder returned by MonetizeService in the same process.
        binder = (MonetizeService.MBinder) service;
        isServiceConnected = true;
        if (connectionListener != null) {
            connectionListener.onConnected(binder.getService());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Uses the binder saved on connect; once disconnect() cleared it, the listener was told.
        if (connectionListener != null && binder != null) {
            connectionListener.onDisconnected(binder.getService());
        }
        // Cleared even when the listener was skipped.
        isServiceConnected = false;
    }

    public void connect() {
        try {
            // Binding is asynchronous; the result arrives later through onServiceConnected.
            context.bindService(MonetizeService.intent(context), this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {

        }
    }

    public void disconnect() {
        try {
            context.unbindService(this);
            // Android reports no disconnect for an unbind, so it is reported here.
            onServiceDisconnected(null);
            binder = null;
        } catch (Exception e) {

        }
    }

    private boolean isServiceConnected() {
        return isServiceConnected;
    }

    public interface IServiceConnectionListener {
        void onConnected(IMonetizeServiceExternal service);

        void onDisconnected(IMonetizeServiceExternal service);
    }
}
