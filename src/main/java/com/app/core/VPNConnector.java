package com.app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to a VPN service and reports its state: onUpdate runs on the main thread once bound and
 * after every state change, until unbind.
 */
public abstract class VPNConnector<T extends OpenVpnService> implements ServiceConnection {

    public T service;

    private final Context context;

    /**
     * @param autoCreate whether binding creates the service when it is not running yet
     */
    public VPNConnector(Context context, boolean autoCreate, Class<T> serviceClass) {
        this.context = context;
        // With flags 0, the binding connects only once something else has started the service.
        context.bindService(new Intent(context, serviceClass), this, autoCreate ? Context.BIND_AUTO_CREATE : 0);
    }

    public abstract void onUpdate(OpenVpnService service);

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // This cast works only on the local binder, which onBind returns for intents without the
        // VpnService action.
        service = (T) ((OpenVpnService.LocalBinder) binder).getService();
        service.addConnector(this);
        onUpdate(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The system calls this when the service's process goes away; onUpdate is not called for
        // it.
        service = null;
    }

    public void stopActiveDialog() {
        if (service != null) {
            service.stopActiveDialog();
        }
    }

    public void unbind() {
        if (service != null) {
            service.removeConnector(this);
            service = null;
        }
        // The service is unbound even when it never connected.
        context.unbindService(this);
    }
}
