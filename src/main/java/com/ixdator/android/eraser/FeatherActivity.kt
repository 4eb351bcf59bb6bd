/*
 * Smooths a bitmap's edges in place using native passes from the "eraser" library. Pixels are
 * copied into an int array, put through repeated spike-removal and clipping passes, then smoothed
 * once and written back into the same bitmap, which is returned.
 */
package com.ixdator.android.eraser

import android.graphics.Bitmap

class FeatherActivity {

    init {
        System.loadLibrary("eraser")
    }

    fun smoothBitmap(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        var src = pixels
        // Each native pass reads src and writes dst, so two buffers are kept, and dst is copied
        // back into src after every pass.
        var dst = pixels.clone()

        // Alternate spike removal and 1px edge clipping before the final smoothing pass
        for (i in 5 downTo 2) {
            // The loop runs four rounds (i = 5, 4, 3, 2), and i itself is not used.
            nativeRemoveSpike(src, dst, width, height)
            System.arraycopy(dst, 0, src, 0, dst.size)
            nativeClip1Px(src, dst, width, height)
            System.arraycopy(dst, 0, src, 0, dst.size)
        }

        nativeRemoveSpike(src, dst, width, height)
        System.arraycopy(dst, 0, src, 0, dst.size)
        nativeSmooth(src, dst, width, height)

        // setPixels throws if the bitmap is immutable.
        bitmap.setPixels(dst, 0, width, 0, 0, width, height)
        return bitmap
    }

    external fun nativeSmooth(src: IntArray, dst: IntArray, width: Int, height: Int)
    external fun nativeClip1Px(src: IntArray, dst: IntArray, width: Int, height: Int)
    external fun nativeRemoveSpike(src: IntArray, dst: IntArray, width: Int, height: Int)
}
