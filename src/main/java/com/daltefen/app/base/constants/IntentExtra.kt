/*
 * Names of intent extras and request codes used by screens that start one another.
 */
package com.daltefen.app.base.constants

object IntentExtra {

    const val DATE_SELECTOR = "date_selector"
    const val TIME_SELECTOR = "time_selector"
    const val PICTURE_LIST = "picture_list"

    /**
     * The codes are all different, so onActivityResult can tell which request has returned.
     */
    object RequestCode {
        const val REQUEST_CODE_GALLERY = 1001
        const val REQUEST_CODE_CIRCLE_SELECTOR = 1002
        const val REQUEST_RECHARGE = 1003
        const val SELECT_DATE = 1004
        const val SELECT_TIME = 1005
        const val REQUEST_AUDIO = 1006
    }
}
