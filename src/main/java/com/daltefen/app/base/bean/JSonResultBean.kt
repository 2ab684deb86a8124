/*
 * Carries a server reply as a success flag, message, error code and a data payload kept as raw
 * text. fromJSON builds one from a JSON string.
 */
package com.daltefen.app.base.bean

import org.json.JSONObject
import java.io.Serializable

/**
 * json包装bean
 */
class JSonResultBean : Serializable {

    var isSuccess: Boolean = false
    var message: String = ""
    var errorCode: String = ""
    var data: String = ""

    override fun toString(): String {
        return ("JSonResultBean{" +
                "isSuccess=" + isSuccess +
                ", message='" + message + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", data='" + data + '\'' +
                '}')
    }

    companion object {
        private const val serialVersionUID = -788465282702822219L


        /**
         * Needs all four keys. A malformed string, a missing key or a non-boolean isSuccess
         * throws; the exception is caught, printed and turned into null, so callers must
         * null-check.
         */
        fun fromJSON(jsonStr: String): JSonResultBean? {
            try {
                val json = JSONObject(jsonStr)
                val bean = JSonResultBean()
                bean.isSuccess = json.getBoolean("isSuccess")
                bean.message = json.getString("message")
                bean.errorCode = json.getString("errorCode")
                bean.data = json.getString("data")
                return bean
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }
    }
}
