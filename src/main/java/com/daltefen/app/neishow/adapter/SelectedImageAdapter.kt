/*
 * Shows selected images in rows, each row's image coming from a bitmap list that runs parallel to
 * the path list by index. A bitmap at the row's index wins; otherwise the row's path string is
 * loaded through ImageLoader.
 */
package com.daltefen.app.neishow.adapter

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

import com.nostra13.universalimageloader.core.ImageLoader
import com.daltefen.app.neishow.R

class SelectedImageAdapter(context: Context) : RecyclerBaseAdapter<String>(context) {

    private var mBitmapList: List<Bitmap>? = null
    /**
     * Holds only the view from the most recent bind.
     */
    private var imgItem: ImageView? = null

    /**
     * Index i here pairs with index i of the path list.
     */
    fun setBitmapList(bitmapList: MutableList<Bitmap>) {
        this.mBitmapList = bitmapList
    }

    override fun getView(viewHolder: BaseViewHolder, item: String?, position: Int) {
        imgItem = viewHolder.getView(R.id.select_image)
        var hasBitmap = false
        if (mBitmapList != null && position < mBitmapList!!.size) {
            val bitmap = mBitmapList!![position]
            if (bitmap != null) {
                imgItem?.setImageBitmap(bitmap)
                hasBitmap = true
            }
        }
        // This also covers a bitmap list shorter than the path list: rows past its end load from
        // their path.
        if (!hasBitmap && item != null && imgItem != null) {
            ImageLoader.getInstance().displayImage(item, imgItem!!)// item = 图片路径
        }

    }

    override fun getRootResource(): Int {
        return R.layout.item_selected_image
    }
}
