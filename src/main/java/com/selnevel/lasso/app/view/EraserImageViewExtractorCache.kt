package com.selnevel.lasso.app.view

import android.graphics.Bitmap
import android.util.LruCache

class EraserImageViewExtractorCache(
    private val maxMemory: Int,
    cacheSize: Int,
) : LruCache<String, Bitmap>(cacheSize) {

    /**
     * Because bytes are counted, one bitmap larger than cacheSize is evicted right away.
     */
    override fun sizeOf(key: String, bitmap: Bitmap): Int {
        return bitmap.byteCount
    }
}
