/*
 * Turns a raw OkHttp response into the type its callback expects.
 */
package com.daltefen.app.base.http.parser

import okhttp3.Response

/**
 * 把响应转换为回调需要的类型
 */
abstract class OkBaseParser<T> {

    abstract fun parse(response: Response): T
}
