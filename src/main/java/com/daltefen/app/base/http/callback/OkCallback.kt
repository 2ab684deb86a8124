/*
 * Pairs a parser with result handlers: OkHttpProxy calls parse on its worker thread, then
 * onSuccess or onFailure on the main thread.
 */
package com.daltefen.app.base.http.callback

import com.daltefen.app.base.http.parser.OkBaseParser
import okhttp3.Response

/**
 * 请求回调，结果在主线程中交付
 */
abstract class OkCallback<T>(private val parser: OkBaseParser<T>) {

    fun parse(response: Response): T {
        return parser.parse(response)
    }

    abstract fun onSuccess(code: Int, response: T)

    abstract fun onFailure(e: Throwable)
}
