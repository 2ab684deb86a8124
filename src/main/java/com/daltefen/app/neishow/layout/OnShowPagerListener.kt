package com.daltefen.app.neishow.layout

/**
 * Page callbacks fired by the show layout managers while the list scrolls and lays out.
 */
interface OnShowPagerListener {

    /**
     * RecyclerView 选中的位置
     *
     * @param position 页面下标
     * @param isBottom 是否是底部
     */
    fun onPageSelected(position: Int, isBottom: Boolean)

    /**
     * 页面释放回调
     * @param isNext 是否是下一页
     * @param position 下标
     */
    fun onPageRelease(isNext: Boolean, position: Int)

    /**
     * 初始化完成回调
     */
    fun onLayoutComplete()

}
