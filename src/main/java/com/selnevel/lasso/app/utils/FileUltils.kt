/*
 * Saves a bitmap as a PNG in a folder named after the app under the shared pictures directory, and
 * reports the outcome to a listener. The write-storage permission is checked before anything else.
 * After that check, the listener gets exactly one of onComplete or onFailed.
 */
package com.selnevel.lasso.app.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.support.v4.content.ContextCompat
import com.gambi.backgrounderaser.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUltils {

    interface SaveCompleteListener {
        fun onComplete()
        fun onFailed()
        fun onPercentage(percentage: Int)
    }

    /**
     * Writes bitmap as <fileName>.png into the app's folder of the external pictures folder. PNG
     * keeps erased pixels transparent and ignores quality. Throws SecurityException without the
     * storage permission.
     */
    fun saveBitmap(context: Context, bitmap: Bitmap?, fileName: String, quality: Int, listener: SaveCompleteListener) {
        // A missing permission throws instead of calling onFailed, so callers can tell it apart
        // from a failed write.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("No permission to write external storage")
        }
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name))
        val saved = try {
            // The result of mkdirs is ignored. If a plain file sits at the folder path, the
            // FileOutputStream below throws and the save ends in the catch.
            dir.mkdirs()
            // A null bitmap gives false without creating a file. Otherwise the return value of
            // compress decides the result, and use closes the stream either way.
            bitmap != null && FileOutputStream(File(dir, "$fileName.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, quality, it) }
        } catch (e: IOException) {
            Ultility.log("Save failed: ${e.message}")
            false
        }
        if (saved) listener.onComplete() else listener.onFailed()
    }
}
