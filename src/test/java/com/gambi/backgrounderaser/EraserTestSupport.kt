package com.gambi.backgrounderaser

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.ixdator.android.eraser.EraserActivity
import com.selnevel.lasso.app.view.EraserImageView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A PNG file of the given size: its left half red, its right half blue. */
fun twoColourPng(width: Int = 100, height: Int = 100, name: String = "picked.png"): Uri {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.BLUE)
    for (x in 0 until width / 2) for (y in 0 until height) bitmap.setPixel(x, y, Color.RED)
    return pngOf(bitmap, name)
}

fun pngOf(bitmap: Bitmap, name: String = "picked.png"): Uri {
    val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** Starts the eraser screen on uri, laid out with the picture handed to its view. */
fun startEraser(uri: Uri = twoColourPng()): EraserActivity {
    val intent = android.content.Intent(RuntimeEnvironment.getApplication(), EraserActivity::class.java).setData(uri)
    val activity = Robolectric.buildActivity(EraserActivity::class.java, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

val EraserActivity.eraser: EraserImageView get() = findViewById(R.id.eraserView)

fun EraserActivity.click(id: Int) {
    findViewById<android.view.View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** One finger through the given points of the edit bitmap, the eraser ring CURSOR_OFFSET above it. */
fun EraserImageView.stroke(vararg bitmapPoints: Pair<Int, Int>) {
    val points = bitmapPoints.map { (x, y) ->
        Pair(displayBmpRect.left + (x + 0.5f) * displayBmpRect.width() / editBmp.width,
                displayBmpRect.top + (y + 0.5f) * displayBmpRect.height() / editBmp.height + CURSOR_OFFSET)
    }
    drag(points)
}

/** One finger through the given view points. */
fun EraserImageView.drag(points: List<Pair<Float, Float>>) {
    val time = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
        dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0))
    }
    val (x, y) = points.last()
    dispatchTouchEvent(MotionEvent.obtain(time, time + points.size, MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idle()
}

fun EraserImageView.alphaAt(x: Int, y: Int): Int = Color.alpha(editBmp.getPixel(x, y))
