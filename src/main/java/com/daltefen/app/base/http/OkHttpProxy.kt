/*
 * Sends HTTP requests through one shared OkHttpClient. post sends a form and deliver hands the
 * parsed result to an OkCallback on the main thread. upload returns a builder; start sends its
 * params and an optional file as multipart, and ProgressBody reports each chunk written. Upload
 * progress and results reach the UploadListener on OkHttp's threads, not the main thread.
 */
package com.daltefen.app.base.http

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Pair
import com.daltefen.app.base.http.Model.Progress
import com.daltefen.app.base.http.callback.OkCallback
import com.daltefen.app.base.http.listener.UploadListener
import okhttp3.*
import okio.BufferedSink
import okio.Okio
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * 网络请求：表单提交与文件上传
 */
object OkHttpProxy {

    /**
     * One client serves all calls, so connections and its dispatcher threads are shared.
     */
    private val client = OkHttpClient()
    /**
     * Moves OkCallback results from OkHttp's background threads to the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * tag is set on the request. A null value drops its key and other values are sent with
     * toString(), so {"a" to 1, "b" to null} posts only a=1.
     */
    fun post(url: String, tag: Context, params: Map<String, Any?>, callback: OkCallback<*>) {
        val form = FormBody.Builder()
        for ((key, value) in params) {
            if (value != null) form.add(key, value.toString())
        }
        val request = Request.Builder().url(url).tag(tag).post(form.build()).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback.onFailure(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once deliver returns.
                response.use { deliver(callback, it) }
            }
        })
    }

    /**
     * Runs on OkHttp's thread, so parsing happens there and only the outcome is posted to the main
     * thread. A non-2xx status such as 404 becomes IOException("HTTP 404") for onFailure, and so
     * does any exception thrown by parse.
     */
    private fun <T> deliver(callback: OkCallback<T>, response: Response) {
        try {
            if (!response.isSuccessful) throw IOException("HTTP " + response.code())
            val result = callback.parse(response)
            mainHandler.post { callback.onSuccess(response.code(), result) }
        } catch (e: Exception) {
            mainHandler.post { callback.onFailure(e) }
        }
    }

    fun upload(): UploadBuilder {
        return UploadBuilder()
    }

    /**
     * Each setter returns the builder so calls chain. params keep their insertion order in the
     * body, and a later file() call replaces the earlier one.
     */
    class UploadBuilder {
        private var url = ""
        private var tag: Any? = null
        private val params = LinkedHashMap<String, String>()
        private var file: Pair<String, File>? = null

        fun url(url: String) = apply { this.url = url }

        fun tag(tag: Any) = apply { this.tag = tag }

        fun addParams(key: String, value: String) = apply { params[key] = value }

        fun file(file: Pair<String, File>) = apply { this.file = file }

        /**
         * A missing-file failure is reported on the caller's thread. All other listener calls come
         * from OkHttp threads.
         */
        fun start(listener: UploadListener) {
            // A missing file fails here: a body cut off midway would leave its connection to the next request.
            file?.let { if (!it.second.isFile) return listener.onFailure(FileNotFoundException(it.second.path)) }
            // FORM makes the body multipart/form-data. Text params come before the single file
            // part.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            for ((key, value) in params) body.addFormDataPart(key, value)
            file?.let {
                body.addFormDataPart(it.first, it.second.name, ProgressBody(it.second, listener))
            }
            val request = Request.Builder().url(url).tag(tag).post(body.build()).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Result callbacks lock on OkHttpProxy, so results of concurrent uploads reach
                    // their listeners one at a time. Progress calls are not locked.
                    synchronized(OkHttpProxy) { listener.onFailure(e) }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read and the response closed before the lock is taken. A success
                    // with no body gives "" and a failing status gives null.
                    val body = response.use { if (it.isSuccessful) it.body()?.string() ?: "" else null }
                    synchronized(OkHttpProxy) {
                        if (body != null) listener.onResponse(body)
                        else listener.onFailure(IOException("HTTP " + response.code()))
                    }
                }
            })
        }
    }

    // 写出文件时报告进度
    private class ProgressBody(private val file: File, private val listener: UploadListener) : RequestBody() {

        /**
         * The file part is always sent as generic binary, whatever the file holds.
         */
        override fun contentType(): MediaType? = MediaType.parse("application/octet-stream")

        /**
         * The file size at send time, also used as totalBytes in each Progress.
         */
        override fun contentLength(): Long = file.length()

        /**
         * Copies the file in chunks of up to 8192 bytes and reports after each. For example, a
         * 20000-byte file read in full chunks reports 8192, 16384, then 20000 of 20000.
         */
        override fun writeTo(sink: BufferedSink) {
            Okio.source(file).use { source ->
                val total = contentLength()
                var written = 0L
                val buffer = okio.Buffer()
                while (true) {
                    val read = source.read(buffer, 8192)
                    if (read == -1L) break
                    sink.write(buffer, read)
                    written += read
                    // Called on the thread writing the body; UploadCallback moves it to the main
                    // thread.
                    listener.onProgress(Progress(written, total))
                }
            }
        }
    }
}
