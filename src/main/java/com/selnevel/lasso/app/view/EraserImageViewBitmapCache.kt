package com.selnevel.lasso.app.view

import android.graphics.Bitmap
import android.util.LruCache

class EraserImageViewBitmapCache(
    private val maxMemory: Int,
    cacheSize: Int,
) : LruCache<String, Bitmap>(cacheSize) {
    /**
     * Sizes are counted in bytes, so cacheSize must be a byte budget too.
     * Because bytes are counted, one bitmap larger than cacheSize is evicted right away.
     */
    override fun sizeOf(key: String, bitmap: Bitmap): Int {
        return bitmap.byteCount
    }
}
