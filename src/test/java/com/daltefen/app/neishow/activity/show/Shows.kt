package com.daltefen.app.neishow.activity.show

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.http.callback.UploadCallback
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.bean.ShowType
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.http.SendRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Helpers of the hall and show tests; their data is made through the app's SendRequest. */
object Shows {
    val ctx get() = RuntimeEnvironment.getApplication()

    /** A new default EventBus: screens left open by earlier tests in this JVM would otherwise answer the test's events. */
    fun freshBus() = EventBus::class.java.getDeclaredField("defaultInstance").also { it.isAccessible = true }.set(null, null)

    /** Runs the main looper with its clock moving on [ms] (delayed posts, layout frames, scrolling). */
    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun View.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Uploads a small picture (a 7x5 PNG) or video file and returns its file id. */
    fun upload(video: Boolean): String {
        val file = File.createTempFile("show", if (video) ".mp4" else ".jpg")
        if (video) file.writeBytes(ByteArray(256) { it.toByte() }) else ImageIO.write(BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", file)
        var result: String? = null
        val callback = object : UploadCallback() {
            override fun onJsonSuccess(fid: String) {
                result = fid
            }

            override fun onJsonFailure(message: String) {
                result = ""
            }
        }
        if (video) SendRequest.uploadVideoFile(ctx, "show", file, callback) else SendRequest.uploadPicFile(ctx, "show", file, callback)
        AppHarness.until("the upload") { result != null }
        if (result == "") throw AssertionError("upload failed")
        return result!!
    }

    /** Posts a show of [user] and returns it as the poster's own list shows it. */
    fun post(user: UserInfo, type: ShowType, title: String, files: String, thumbnail: String = "", circle: Long = 0, memberOnly: Int = 0, anonymous: Int = 0): YueShow {
        AppHarness.call {
            SendRequest.createShow(ctx, user.token, thumbnail, title, type.value, if (circle == 0L) "" else circle.toString(), anonymous, memberOnly, files, it)
        }
        return of(user).first()
    }

    /** The shows of [user], newest first. */
    fun of(user: UserInfo): List<YueShow> = Gson().fromJson(
            AppHarness.call { SendRequest.getUserShowList(ctx, user.token, user.id, 1, 50, it) }, object : TypeToken<List<YueShow>>() {}.type)

    /** A new circle owned by [owner]; returns its id. */
    fun circle(owner: UserInfo): Long {
        val name = "圈子" + System.nanoTime()
        AppHarness.call { SendRequest.createUserCircle(ctx, owner.token, name, "", 3, 10, "圈子简介", 0, it) }
        return Gson().fromJson<List<Map<String, Any>>>(AppHarness.call { SendRequest.listUserCircle(ctx, owner.token, name, it) },
                object : TypeToken<List<Map<String, Any>>>() {}.type).first()["id"].toString().toDouble().toLong()
    }
}
