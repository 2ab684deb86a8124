// Stand-in for the Getui push SDK's PushManager: keeps this install's client id and hands pushed
// pass-through payloads to the registered GTIntentService. No network: a run or test delivers a payload
// with deliverPayload(), as the SDK does when a push arrives.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.igexin.sdk.message.GTTransmitMessage;

import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();
    private static final String PREFS = "getui_push";
    private static final String KEY_CLIENT_ID = "clientid";

    private Class<? extends GTIntentService> serviceClass;
    private boolean initialized;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Starts the SDK in the app's own service, which runs it through GTServiceManager. */
    public void initialize(Context context, Class<? extends Service> userServiceClass) {
        context.startService(new Intent(context, userServiceClass));
    }

    /** The SDK runs (GTServiceManager): the client id is made on the first start of this install, kept after, and handed to the intent service. */
    void start(Context context) {
        initialized = true;
        String clientId = getClientid(context);
        if (serviceClass != null) {
            newService(context).onReceiveClientId(context, clientId);
        }
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> cls) {
        serviceClass = cls;
        if (initialized) {
            newService(context).onReceiveClientId(context, getClientid(context));
        }
    }

    public String getClientid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String clientId = prefs.getString(KEY_CLIENT_ID, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, clientId).apply();
        }
        return clientId;
    }

    /** Delivers a pass-through payload to the registered intent service's onReceiveMessageData. */
    public void deliverPayload(Context context, byte[] payload) {
        if (serviceClass == null) {
            throw new IllegalStateException("no GTIntentService registered");
        }
        newService(context).onReceiveMessageData(context, new GTTransmitMessage(payload));
    }

    private GTIntentService newService(Context context) {
        try {
            GTIntentService service = serviceClass.newInstance();
            service.attach(context);
            return service;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("cannot create " + serviceClass.getName(), e);
        }
    }
}
