/*
 * Small display and logging helpers: dp-to-pixel rounding, debug logging under one fixed tag, and
 * the screen size in pixels read from the display metrics.
 */
package com.selnevel.lasso.app.utils

import android.content.Context
import android.util.Log

object Ultility {

    /**
     * Example: 100 dp on a density-2.0 screen gives 200 px.
     */
    fun dpToPx(context: Context, dp: Int): Int {
        return Math.round(dp * context.resources.displayMetrics.density)
    }

    fun log(message: String) {
        Log.d("BackgroundEraser", message)
    }

    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }
}
