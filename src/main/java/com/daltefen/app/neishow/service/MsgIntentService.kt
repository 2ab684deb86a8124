/*
 * Handles callbacks from the igexin push SDK. Pass-through message payloads are decoded to text
 * and turned into EventBus MessageEvents. Every payload posts code 60, and a payload that also
 * contains "date" in any letter case posts code 70 after it. The remaining callbacks only write
 * debug logs under TAG.
 */
package com.daltefen.app.neishow.service

import android.content.Context
import android.util.Log

import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.daltefen.app.base.constants.MessageEvent

import org.greenrobot.eventbus.EventBus

/**
 * Description:接收个推推送消息服务
 */
class MsgIntentService : GTIntentService() {

    private val TAG = "MsgIntentService"

    override fun onReceiveServicePid(context: Context?, pid: Int) {
        Log.d(TAG, "onReceiveServicePid -> " + pid)
    }

    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
        // A null message or a null payload posts nothing.
        var payload = msg?.payload
        payload?.let {
            // The String constructor decodes the bytes with the platform default charset.
            var data = String(payload)
            EventBus.getDefault().post(MessageEvent(60))
            // The match ignores case and is a substring test, so "DATE" or "updated" also trigger
            // code 70.
            if (data.contains("date", true)) {
                EventBus.getDefault().post(MessageEvent(70))
            }
        }
    }

    /**
     * The client ID is only logged, not kept.
     */
    override fun onReceiveClientId(context: Context?, clientId: String?) {
        Log.d(TAG, "onReceiveClientId -> " + clientId)
    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {
        Log.d(TAG, "onReceiveOnlineState -> " + online)
    }

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {
        Log.d(TAG, "onReceiveCommandResult -> " + cmdMessage?.action)

    }



    override fun onNotificationMessageArrived(context: Context?, message: GTNotificationMessage?) {
        Log.d(TAG, "onNotificationMessageArrived -> " + message?.getContent())
    }

    override fun onNotificationMessageClicked(context: Context?, message: GTNotificationMessage?) {
        Log.d(TAG, "onNotificationMessageClicked -> " + message?.getContent())
    }
}
