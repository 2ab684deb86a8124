/*
 * An Android Service that forwards each lifecycle callback to the igexin GTServiceManager
 * singleton, which runs the push work inside it.
 */
package com.daltefen.app.neishow.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.igexin.sdk.GTServiceManager

class MsgPushService : Service(){
    override fun onCreate() {
        super.onCreate()
        GTServiceManager.getInstance().onCreate(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // The SDK's return value decides the restart behaviour, not the base class.
        return  GTServiceManager.getInstance().onStartCommand(this,intent, flags, startId);
    }

    override fun onBind(intent: Intent?): IBinder? {
        return GTServiceManager.getInstance().onBind(intent);
    }

    override fun onDestroy() {
        // The manager is shut down before super.onDestroy, the reverse of onCreate's order.
        GTServiceManager.getInstance().onDestroy();
        super.onDestroy();
    }

    override fun onLowMemory() {
        GTServiceManager.getInstance().onLowMemory();
        super.onLowMemory();
    }
}
