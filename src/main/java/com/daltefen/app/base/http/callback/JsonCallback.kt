/*
 * Unwraps the server's JSON envelope from the string body. onJsonSuccess gets data when the
 * envelope reports success, and otherwise onJsonFail gets the envelope. When parsing or the
 * request fails, onJsonFail gets a new bean holding only a message.
 */
package com.daltefen.app.base.http.callback

import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.http.parser.OkStringParser

/**
 * 解析服务器的json包装：成功时交付data，否则交付整个bean
 */
abstract class JsonCallback : OkCallback<String>(OkStringParser()) {

    override fun onSuccess(code: Int, response: String) {
        val bean = JSonResultBean.fromJSON(response)
        when {
            bean == null -> onJsonFail(failBean("数据解析失败"))
            bean.isSuccess -> onJsonSuccess(bean.data)
            else -> onJsonFail(bean)
        }
    }

    /**
     * Every transport or HTTP error reaches subclasses as the same generic message.
     */
    override fun onFailure(e: Throwable) {
        onJsonFail(failBean("网络连接失败，请稍候再试。"))
    }

    open fun onJsonSuccess(data: String) {
    }

    open fun onJsonFail(jsonBean: JSonResultBean) {
    }

    private fun failBean(message: String): JSonResultBean {
        val bean = JSonResultBean()
        bean.message = message
        return bean
    }
}
