package com.daltefen.app.neishow.view.bgarefresh

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

/**
 * The header and footer views of a BGARefreshLayout. Without loadMoreEnabled there is no footer
 * and the layout never loads more.
 */
class BGANormalRefreshViewHolder(context: Context, loadMoreEnabled: Boolean) {
    val refreshHeaderView: TextView = newTextView(context, "下拉刷新")
    val loadMoreFooterView: TextView? = if (loadMoreEnabled) newTextView(context, "加载中...") else null

    fun changeToPullDown() {
        refreshHeaderView.text = "下拉刷新"
    }

    fun changeToReleaseRefresh() {
        refreshHeaderView.text = "释放更新"
    }

    fun changeToRefreshing() {
        refreshHeaderView.text = "加载中..."
    }

    private fun newTextView(context: Context, text: String): TextView {
        val textView = TextView(context)
        textView.text = text
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Color.GRAY)
        return textView
    }
}
