/*
 * Reads the whole response body as text, or "" when there is no body.
 */
package com.daltefen.app.base.http.parser

import okhttp3.Response

class OkStringParser : OkBaseParser<String>() {

    override fun parse(response: Response): String {
        return response.body()?.string() ?: ""
    }
}
