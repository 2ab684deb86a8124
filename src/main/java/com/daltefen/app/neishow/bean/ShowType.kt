package com.daltefen.app.neishow.bean

/**
 * The kind of a show, as YueShow.type holds it.
 */
enum class ShowType(@JvmField val value: Int) {
    PIC(1),
    VIDEO(2),
    DENY(3);

    fun getValue() = value
}
