package com.daltefen.app.base.http.Model

/**
 * 上传进度
 */
class Progress(val currentBytes: Long, val totalBytes: Long)
