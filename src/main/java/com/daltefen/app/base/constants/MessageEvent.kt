package com.daltefen.app.base.constants

/**
 * EventBus消息
 */
class MessageEvent @JvmOverloads constructor(val what: Int, val obj: Any? = null)
