/*
 * Tests of the push path: the start of MsgPushService, the client id reaching the server, and the
 * EventBus codes a pushed payload posts. PushManager keeps the client id in shared preferences, so
 * the id read here equals the one the service passed on.
 */
package com.daltefen.app.neishow.service

import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.call
import com.daltefen.app.neishow.activity.user.Events
import com.daltefen.app.neishow.http.SendRequest
import com.igexin.sdk.PushManager
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun theAppStartsThePushServiceAndItsClientIdReachesTheServer() {
        AppHarness.startServer()
        val started = shadowOf(ctx).nextStartedService
        assertEquals(MsgPushService::class.java.name, started.component!!.className)
        // The service is built and started by hand from the recorded intent.
        Robolectric.buildService(MsgPushService::class.java, started).create().startCommand(0, 1)
        val user = AppHarness.newUser()
        AppHarness.loginAs(user).updatePushToken()
        val clientId = PushManager.getInstance().getClientid(ctx)
        // The id reaches the server asynchronously, so each login reply's appToken is polled until
        // it matches.
        AppHarness.until("the client id on the server") {
            JSONObject(call { SendRequest.userLogin(ctx, user.ymUser, "secret1", it) }).getString("appToken") == clientId
        }
    }

    @Test
    fun everyPayloadPostsSixtyAndOneAboutADateSeventyAfter() {
        val events = Events()
        EventBus.getDefault().register(events)
        try {
            // A plain-text payload posts only 60; a JSON payload whose type is Date posts 60 and
            // then 70.
            PushManager.getInstance().deliverPayload(ctx, "有人关注了你".toByteArray())
            assertEquals(listOf(60), events.seen)
            events.seen.clear()
            PushManager.getInstance().deliverPayload(ctx, "{\"type\":\"Date\"}".toByteArray())
            assertEquals(listOf(60, 70), events.seen)
        } finally {
            // Unregistering in finally keeps events from collecting codes after the test ends.
            EventBus.getDefault().unregister(events)
        }
    }
}
