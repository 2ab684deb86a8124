/*
 * Robolectric tests of making and publishing shows: picking pictures, the upload managers' status
 * text and failures, choosing a circle, composing a slideshow with music into a video show, and
 * checking the result in the hall, a circle's screen, the person page and the server. setUp starts
 * the harness server, resets the event bus, creates a user and a uniquely named circle, then logs
 * that user in, so every test already has a circle to post into. Screens are chained with
 * AppHarness.follow, and the results of screens started for a result are handed back by hand with
 * receiveResult. The private helpers fake the gallery's reply, read the upload status, publish
 * under a unique title, find the hall's newest-first list and drive a drag with touch events.
 */
package com.daltefen.app.neishow.activity.show

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.base.http.OkHttpProxy
import com.daltefen.app.mediapicker.PickerAudioActivity
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.EntryActivity
import com.daltefen.app.neishow.activity.MainActivity
import com.daltefen.app.neishow.activity.circle.CircleSelectorActivity
import com.daltefen.app.neishow.activity.circle.CircleShowActivity
import com.daltefen.app.neishow.activity.circle.CreateCircleActivity
import com.daltefen.app.neishow.activity.home.HallContentFragment
import com.daltefen.app.neishow.activity.home.HallFragment
import com.daltefen.app.neishow.activity.photo.PhotoComposeActivity
import com.daltefen.app.neishow.activity.video.VideoEditActivity
import com.daltefen.app.neishow.activity.video.VideoProcessActivity
import com.daltefen.app.neishow.adapter.SwipeImageAdapter
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.view.gallery.MultiImageSelectorActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PublishJobsTest {

    /**
     * A getter, so the application is looked up again on each use rather than held from an earlier
     * test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var user: UserInfo
    private lateinit var circle: UserCircle

    @Before
    fun setUp() {
        AppHarness.startServer()
        Shows.freshBus()
        user = AppHarness.newUser("发秀人")
        // The nanoTime suffix keeps the name unique, so the lookup by name below matches one
        // circle and single() does not throw.
        val name = "秀圈" + System.nanoTime()
        AppHarness.call { SendRequest.createUserCircle(ctx, user.token, name, "", 3, 10, "", 0, it) }
        circle = Gson().fromJson<List<UserCircle>>(AppHarness.call { SendRequest.listUserCircle(ctx, user.token, name, it) },
                object : TypeToken<List<UserCircle>>() {}.type).single()
        // Login follows the circle's creation, which only needed the token.
        AppHarness.loginAs(user)
    }

    @Test
    fun publishesAPictureShowFromTheTabBarToTheHallAndMyShows() {
        val main = AppHarness.launch(MainActivity::class.java)
        main.findViewById<View>(R.id.iv_tab_publish).performClick()
        val entry = AppHarness.follow<EntryActivity>(main)
        entry.findViewById<View>(R.id.tv_entry_show).performClick()
        val create = AppHarness.follow<CreateShowActivity>(entry)
        // Two pictures start two uploads; the status reads 上传完成 only once both are done.
        pickPictures(create, picture("a"), picture("b"))
        until("the uploads") { status(create) == "上传完成" }

        // J24: the selector returns the tapped circle.
        create.findViewById<View>(R.id.tv_show_circle).performClick()
        // The circle label opens CircleSelectorActivity for a result.
        val selector = AppHarness.follow<CircleSelectorActivity>(create)
        val grid = selector.findViewById<AdapterView<*>>(R.id.gv_circle_list)
        until("the circles") { grid.childCount > 0 }
        // The user owns only the circle made in setUp, so the first grid item is expected to be
        // that circle.
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        assertTrue(selector.isFinishing)
        // Robolectric does not deliver the selector's result by itself, so it is passed to the
        // create screen here.
        shadowOf(create).receiveResult(selector.intent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        assertEquals(circle.name, create.findViewById<TextView>(R.id.tv_show_circle).text.toString())

        val title = publish(create)
        val hall = hall(main)
        if (hall.hasMore) hall.mBGARefreshLayout!!.beginRefreshing() // a full hall waits for the user's pull
        until("the hall") { hall.showEntityList.firstOrNull()?.title == title }
        // The newest hall entry is the show just published.
        val show = hall.showEntityList.first()
        // Two file ids joined by commas split into 2.
        assertEquals(2, show.files.split(",").size)
        assertEquals(circle.id, show.circleId)

        main.findViewById<View>(R.id.ibtn_tab_menu_3).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // my shows refresh a second after they open
        until("my shows") { main.findViewById<View>(R.id.RecyclerView_show)?.let { title in AppHarness.texts(it) } == true }
    }

    @Test
    fun publishesInACircleAndTheCircleShowsIt() {
        val screen = AppHarness.launch(CircleShowActivity::class.java, Intent(ctx, CircleShowActivity::class.java).putExtra("circle", circle))
        // Publishing from a circle's screen must open the create screen with that circle preset,
        // checked on the next step.
        screen.findViewById<View>(R.id.iv_circle_publish).performClick()
        val create = AppHarness.follow<CreateShowActivity>(screen)
        assertEquals(circle.name, create.findViewById<TextView>(R.id.tv_show_circle).text.toString())
        pickPictures(create, picture("c"))
        until("the upload") { status(create) == "上传完成" }
        val title = publish(create)
        // The circle's own list must reload and show the new title.
        until("the circle's list") { title in AppHarness.texts(screen.findViewById(R.id.rv_show_list)) }
    }

    @Test
    fun entryOpensCreateCircle() {
        val entry = AppHarness.launch(EntryActivity::class.java)
        // The circle entry starts CreateCircleActivity and closes the entry screen.
        entry.findViewById<View>(R.id.tv_entry_circle).performClick()
        assertEquals(CreateCircleActivity::class.java.name, AppHarness.startedClass(entry))
        assertTrue(entry.isFinishing)
    }

    @Test
    fun aFailedUploadLowersTheCountAndAFailedPostReachesOnPostFail() {
        val create = AppHarness.launch(CreateShowActivity::class.java, Intent().putExtra("circle", circle))
        // gone.png is never written, so its upload fails while picture d succeeds.
        pickPictures(create, picture("d"), File(ctx.cacheDir, "gone.png"))
        // Waits for both uploads to end, the failed one included.
        until("the uploads") { !PhotoShowPostManager.instance.checkIsUploading() }
        val title = publish(create)
        // Reads back the circle's first page of up to 5 shows; the newest is the one just posted.
        val mine = Gson().fromJson<List<YueShow>>(AppHarness.call { SendRequest.getShowList(ctx, user.token, 1, 5, circle.id, 0, 0, it) },
                object : TypeToken<List<YueShow>>() {}.type).first()
        assertEquals(title, mine.title)
        // No comma means one file id: the failed upload was dropped from the count.
        assertFalse(mine.files.contains(","))
        // A second batch on the shared manager starts from no ids.
        val photos = PhotoShowPostManager.instance
        photos.uploadPics(listOf(picture("i").path), ctx)
        until("the second batch") { status(create) == "上传完成" }
        // The first batch left one id; a fresh batch of one picture must give 1, not 2.
        assertEquals(1, photos.mFiles.size)

        // A cover that cannot be made fails while the video's upload is out: the screen is told, no earlier
        // cover id is left, and the manager keeps uploading until the video is in.
        val screen = AppHarness.launch(CreateShowActivity::class.java)
        val videos = VideoShowPostManager.getInstance()
        // A non-empty marker, so the check below proves the failed cover cleared it.
        videos.thumbnailId = "旧封面"
        synchronized(OkHttpProxy) { // upload results wait for this lock
            videos.uploadVideo(picture("v").path, ctx)
            // The video's body is fully sent, but its result cannot come back while the lock is
            // held.
            until("the video's body") { status(screen) == "上传中 100%" }
            // This mp4 path has no file, so making its cover fails.
            videos.createAndUploadThumbnail(File(ctx.cacheDir, "无画面.mp4").path, ctx)
            until("the cover's failure") { status(screen) == "上传失败" }
            assertEquals("", videos.thumbnailId)
            // Still uploading, because the held video result has not arrived.
            assertTrue(videos.checkIsUploading())
        }
        // Outside the lock the video's result arrives and the manager stops uploading.
        until("the video") { !videos.checkIsUploading() }

        val failing = AppHarness.launch(CreateShowActivity::class.java)
        // Only a missing file, so this screen has no uploaded picture at all.
        pickPictures(failing, File(ctx.cacheDir, "gone.png"))
        until("the failed upload") { status(failing) == "上传失败" }
        failing.findViewById<View>(R.id.tv_show_publish).performClick()
        until("the refusal") { "发布失败" in AppHarness.toasts() }
        // After the refusal the publish button stays usable and the screen stays open.
        assertTrue(failing.findViewById<View>(R.id.tv_show_publish).isEnabled)
        assertFalse(failing.isFinishing)
    }

    @Test
    fun slideshowReordersByDragAndKeepsTheLastPicture() {
        val pics = arrayListOf(picture("e").path, picture("f").path)
        // The two picture paths reach the compose screen through the PICTURE_LIST extra.
        val compose = AppHarness.launch(PhotoComposeActivity::class.java,
                Intent(ctx, PhotoComposeActivity::class.java).putStringArrayListExtra(IntentExtra.PICTURE_LIST, pics))
        val list = compose.findViewById<RecyclerView>(R.id.swipe_photo_view)
        until("the pictures") { list.childCount == 2 }
        // Dragging the first picture past the middle of the second swaps them.
        drag(list, list.getChildAt(0), list.getChildAt(1))
        val adapter = list.adapter as SwipeImageAdapter
        assertEquals(listOf("file://" + pics[1], "file://" + pics[0]), adapter.all)

        // Removing one of two pictures is allowed.
        list.getChildAt(1).findViewById<View>(R.id.iv_close).performClick()
        until("the removal") { list.childCount == 1 }
        // Removing the only picture left is refused with a toast and the list keeps it.
        list.getChildAt(0).findViewById<View>(R.id.iv_close).performClick()
        assertTrue("这是最后一个图片了" in AppHarness.toasts())
        assertEquals(listOf("file://" + pics[1]), adapter.all)

        // Records where the adapter reports an insertion.
        var inserted = -1
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                inserted = positionStart
            }
        })
        adapter.addItem("file://" + pics[0])
        // With one picture left, addItem appends at position 1.
        assertEquals(1, inserted)
    }

    @Test
    fun composesASlideshowWithMusicAndPublishesItAsAVideoShow() {
        val create = AppHarness.launch(CreateShowActivity::class.java, Intent().putExtra("circle", circle))
        // Every status text is kept, because a short-lived value such as 上传中 100% can be
        // overwritten before a poll reads it.
        val statuses = mutableListOf<String>()
        create.findViewById<TextView>(R.id.tv_upload_status).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                statuses.add(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        pickPictures(create, picture("g"), picture("h"))
        create.findViewById<View>(R.id.tv_make_video).performClick()
        val compose = AppHarness.follow<PhotoComposeActivity>(create)

        // A 2048-byte file in the public music folder, so the audio picker has a song to list.
        val music = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "歌.mp3")
        music.parentFile!!.mkdirs()
        music.writeBytes(ByteArray(2048))
        compose.findViewById<View>(R.id.btn_music_select).performClick()
        val picker = AppHarness.follow<PickerAudioActivity>(compose)
        val songs = picker.findViewById<AdapterView<*>>(R.id.lv_audio)
        until("the songs") { songs.childCount > 0 }
        songs.performItemClick(songs.getChildAt(0), 0, 0)
        // Hands the picker's result back to the compose screen, which Robolectric does not do by
        // itself.
        shadowOf(compose).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("歌.mp3", compose.findViewById<TextView>(R.id.tv_music_name).text.toString())

        compose.findViewById<View>(R.id.tv_video_create).performClick()
        // The compose screen finishes once the video is made and VideoEditActivity is started.
        until("the composed video") { compose.isFinishing }
        val edit = AppHarness.follow<VideoEditActivity>(compose)
        val video = edit.intent.getStringExtra("videoFile")!!
        // The composed file's text names the music path, showing the chosen song went into it.
        assertTrue(File(video).readText().contains(music.path))
        // Gives the shadow retriever a size, length and frame for the composed file before the
        // next screens read it.
        describeVideo(video)
        edit.findViewById<View>(R.id.tv_video_next).performClick()
        // Cleared so the wait below only passes on a cover id set by the process screen.
        VideoShowPostManager.getInstance().thumbnailId = ""
        val process = AppHarness.follow<VideoProcessActivity>(edit)
        // The cover upload starts with the screen; the video's upload shares its status, so it waits for the cover.
        until("the cover upload") { VideoShowPostManager.getInstance().thumbnailId != "" }
        process.findViewById<View>(R.id.btn_reverse).performClick()
        // While reversing, the compress button must not take clicks.
        assertFalse(process.findViewById<View>(R.id.btn_compress).isClickable)
        until("the transcode") { process.isFinishing }
        // Both the video's upload and a cover id are needed before publishing.
        until("the video upload") { status(create) == "上传完成" && VideoShowPostManager.getInstance().thumbnailId != "" }
        assertTrue("上传中 100%" in statuses)

        val title = publish(create)
        // A new MainActivity loads the hall with the published video show at its top.
        val hall = hall(AppHarness.launch(MainActivity::class.java))
        until("the hall") { hall.showEntityList.isNotEmpty() }
        val show = hall.showEntityList.first()
        assertEquals(title, show.title)
        assertEquals(2, show.type)
        assertTrue(show.thumbnail.isNotEmpty() && show.files.isNotEmpty())
    }

    private fun picture(name: String): File {
        // Saved under DCIM with a nanoTime suffix, so every call makes a new file.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "$name${System.nanoTime()}.png")
        file.parentFile!!.mkdirs()
        // An 8x8 bitmap written as PNG; the quality of 100 has no effect on PNG, which is
        // lossless.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** What the gallery returns, as MultiImageSelectorActivity delivers it. */
    private fun pickPictures(create: CreateShowActivity, vararg files: File) {
        create.findViewById<View>(R.id.tv_show_pics).performClick()
        val request = shadowOf(create).nextStartedActivityForResult.intent
        val data = Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT_LIST, ArrayList(files.map { it.path }))
        shadowOf(create).receiveResult(request, Activity.RESULT_OK, data)
    }

    /**
     * Reads the upload status text that both upload managers write to.
     */
    private fun status(create: Activity) = create.findViewById<TextView>(R.id.tv_upload_status).text.toString()

    /**
     * The title gets a nanoTime suffix so it can be found again in any list.
     */
    private fun publish(create: CreateShowActivity): String {
        val title = "秀" + System.nanoTime()
        create.findViewById<EditText>(R.id.et_show_title).setText(title)
        create.findViewById<View>(R.id.tv_show_publish).performClick()
        // The create screen finishes only after the post succeeds.
        until("the post") { create.isFinishing }
        assertTrue("发布成功" in AppHarness.toasts())
        return title
    }

    private fun hall(main: MainActivity): HallContentFragment {
        // Exactly one HallFragment is expected; of its content fragments, the one with orderType 0
        // is taken.
        return main.supportFragmentManager.fragments.filterIsInstance<HallFragment>().single().childFragmentManager.fragments
                .filterIsInstance<HallContentFragment>().first { it.orderType == 0 }
    }

    /** What the device would read from the composed file: its size, length and a frame. */
    private fun describeVideo(path: String) {
        // Width 480, height 360 and rotation 0 describe a landscape video.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000")
        // 3,000,000 µs is 3 s, the middle of the 6000 ms duration set above.
        ShadowMediaMetadataRetriever.addFrame(path, 3000000L, Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888))
    }

    /** A long press on [item], then a move past [target]'s middle. */
    private fun drag(list: RecyclerView, item: View, target: View) {
        val down = SystemClock.uptimeMillis()
        // Touches the centre of the dragged item.
        val y = item.top + item.height / 2f
        val x = item.left + item.width / 2f
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Holding still for the long-press timeout plus 50 ms lets the list take the touch as a
        // long press before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        // The target's right edge lies past its middle.
        val to = target.right.toFloat()
        for (i in 1..10) {
            // Ten equal steps toward the target; at i = 5, x has covered (to - x) * 5 / 10, half
            // the way.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (to - x) * i / 10, y, 0))
            // Each step's layout and animation posts run before the next move.
            shadowOf(Looper.getMainLooper()).idle()
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
