/*
 * Tests of the HTTP layer: how file ids turn into download URLs, how failures reach JsonCallback,
 * what a group member listing sends, and whether upload callbacks run one at a time. The group
 * member test sets up its own HttpServer by pointing neishow.host at it. It then calls startServer
 * in finally, so later requests reach the AppHarness server again.
 */
package com.daltefen.app.neishow.http

import android.util.Base64
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.http.callback.UploadCallback
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.AppHarness
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class SendRequestTest {

    @Test
    fun fileUrlsKeepFullAddressesAndDecodeFileIds() {
        // A full URL comes back unchanged.
        assertEquals("https://a.b/c.jpg", HttpUrl.getImageUrl("https://a.b/c.jpg"))
        // A file id is the Base64 of the URL-encoded path; both getters decode it and prefix HOST
        // + "/down/", so the space and the non-ASCII letters come back unescaped.
        val fid = Base64.encodeToString(URLEncoder.encode("show/头像 1.jpg", "UTF-8").toByteArray(), Base64.NO_WRAP)
        assertEquals(HttpUrl.HOST + "/down/show/头像 1.jpg", HttpUrl.getImageUrl(fid))
        assertEquals(HttpUrl.HOST + "/down/show/头像 1.jpg", HttpUrl.getVideoUrl(fid))
    }

    @Test
    fun postsThroughOkHttpAndHandsOnDataOrTheFailure() {
        AppHarness.startServer()
        val ctx = RuntimeEnvironment.getApplication()
        val mobile = AppHarness.newMobile()
        val user = Gson().fromJson(AppHarness.call { SendRequest.userRegister(ctx, mobile, "secret1", it) }, UserInfo::class.java)
        assertNotEquals("", user.token)

        var fail: JSonResultBean? = null
        // Only onJsonFail is overridden; a wrong password must arrive there with isSuccess false
        // and a message.
        SendRequest.userLogin(ctx, mobile, "wrong-password", object : JsonCallback() {
            override fun onJsonFail(jsonBean: JSonResultBean) {
                fail = jsonBean
            }
        })
        AppHarness.until("the login reply") { fail != null }
        assertEquals(false, fail!!.isSuccess)
        assertNotEquals("", fail!!.message)
    }

    @Test
    fun listingGroupMembersSendsTheGroupId() {
        val body = AtomicReference<String>()
        // Port 0 takes any free port, which is read back to build neishow.host.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            body.set(ex.requestURI.path + "?" + ex.requestBody.readBytes().toString(Charsets.UTF_8))
            // The reply is ignored; only the request matters.
            ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.start()
        System.setProperty("neishow.host", "http://127.0.0.1:" + server.address.port)
        try {
            SendRequest.listGroupMember(RuntimeEnvironment.getApplication(), 42, object : JsonCallback() {})
            AppHarness.until("the request") { body.get() != null }
        } finally {
            server.stop(0)
            AppHarness.startServer()
        }
        assertEquals("/nShow/groupMember/list?groupId=42", body.get())
    }

    @Test
    fun uploadResultsReachTheirHandlersOneAtATime() {
        AppHarness.startServer()
        val ctx = RuntimeEnvironment.getApplication()
        val running = AtomicInteger()
        // running counts handlers in progress; a second one entering during another's 200 ms sleep
        // sets overlapped.
        var overlapped = false
        val results = Collections.synchronizedList(ArrayList<String>())
        repeat(3) {
            val file = File.createTempFile("pic", ".jpg").apply { writeBytes(ByteArray(256)) }
            SendRequest.uploadPicFile(ctx, "show", file, object : UploadCallback() {
                override fun onJsonSuccess(fid: String) {
                    if (running.incrementAndGet() > 1) overlapped = true
                    Thread.sleep(200)
                    running.decrementAndGet()
                    results.add(fid)
                }

                override fun onJsonFailure(message: String) {
                    results.add("failed: $message")
                }
            })
        }
        AppHarness.until("three upload results") { results.size == 3 }
        assertFalse(overlapped)
        // Failures still count toward the three results but are filtered out here, so any failed
        // upload or any repeated fid makes this size less than 3.
        assertEquals(3, results.filter { !it.startsWith("failed") }.toSet().size)
    }
}
