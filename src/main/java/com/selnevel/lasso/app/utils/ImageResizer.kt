package com.selnevel.lasso.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

object ImageResizer {

    /**
     * Decodes the image at uri as a mutable ARGB_8888 bitmap, sampled down by a power of two until
     * it fits the screen. Example: a 4000x3000 image on a 1080x1920 screen is decoded at 1/4,
     * 1000x750.
     */
    fun getBitmap(context: Context, uri: Uri): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }

        options.inSampleSize = 1
        while (options.outWidth / options.inSampleSize > Ultility.getScreenWidth(context)
                || options.outHeight / options.inSampleSize > Ultility.getScreenHeight(context)) {
            options.inSampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inMutable = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        return context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
                ?: throw IOException("Cannot decode the image at $uri")
    }
}
