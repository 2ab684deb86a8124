// Stand-in for the Getui push SDK's GTServiceManager: runs the SDK inside the app's own push service.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class GTServiceManager {

    private static final GTServiceManager INSTANCE = new GTServiceManager();

    private Context hostContext;

    public static GTServiceManager getInstance() {
        return INSTANCE;
    }

    /** The push SDK starts with its host service: the client id is made or kept and handed to the intent service. */
    public void onCreate(Context context) {
        hostContext = context;
        PushManager.getInstance().start(context);
    }

    public int onStartCommand(Service service, Intent intent, int flags, int startId) {
        if (hostContext == null) {
            onCreate(service);
        }
        // The push connection should come back if the system kills the service.
        return Service.START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        // The SDK offers no binding to its host service.
        return null;
    }

    public void onDestroy() {
        hostContext = null;
    }

    public void onLowMemory() {
        // The stand-in holds no caches to drop.
    }
}
