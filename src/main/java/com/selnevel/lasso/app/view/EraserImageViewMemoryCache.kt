package com.selnevel.lasso.app.view

import android.graphics.Bitmap
import android.util.LruCache

class EraserImageViewMemoryCache(
    private val maxMemory: Int,
    cacheSize: Int,
) : LruCache<String, Bitmap>(cacheSize) {
    /**
     * Sizes are counted in bytes, so cacheSize must be a byte budget too.
     */
    override fun sizeOf(key: String, bitmap: Bitmap): Int {
        return bitmap.byteCount
    }
}
