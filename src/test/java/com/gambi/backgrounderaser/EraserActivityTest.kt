/*
 * Robolectric tests of the eraser screen and its image view, driven through the helpers that click
 * views and drag fingers in bitmap or view coordinates. The tests cover how the image is loaded
 * and centred, and each tool: manual erase, repair, zoom drag, auto fill, and extract marks. They
 * also cover undo and redo counters, the mode tabs with their confirm dialog, the sliders, and the
 * background toggle. The last test covers the Done path to the preview. Most tests start from a
 * 100x100 PNG whose left half is red and right half blue.
 */
package com.gambi.backgrounderaser

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.ixdator.android.eraser.EraserActivity
import com.selnevel.lasso.app.EraserMode
import com.selnevel.lasso.app.activities.PreviewSave
import com.selnevel.lasso.app.view.ProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class EraserActivityTest {

    @Before
    fun runAsyncTasksInline() {
        // Running AsyncTasks inline makes background work finish on the calling thread, so its
        // results exist before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    @Test
    fun opensTheImageFittedAndCentredInTheView() {
        val activity = startEraser()
        val view = activity.eraser
        // The 100x100 picture fits the screen, so it is not sampled down. Pixel (10,10) lies in
        // the red half.
        assertEquals(100, view.editBmp.width)
        assertEquals(Color.RED, view.editBmp.getPixel(10, 10))
        val rect = view.displayBmpRect
        // The display rectangle must lie inside the view and be centred horizontally to within one
        // pixel.
        assertTrue(rect.width() > 0 && rect.left >= 0 && rect.right <= view.width && rect.bottom <= view.height)
        assertEquals(view.width / 2f, rect.centerX().toFloat(), 1f)
        assertNotNull(activity.findViewById<ImageView>(R.id.imv_display).drawable)
        assertEquals(EraserMode.MANUAL, view.ERASER_MODE)
    }

    @Test
    fun manualStrokeErasesUnderTheRingWithUndoAndRedo() {
        val activity = startEraser()
        val view = activity.eraser
        // A stroke along y=50 from x=20 to x=40 clears the pixels it passes. Pixel (25,5) lies far
        // from the ring and stays opaque. One stroke makes the undo counter read 1.
        view.stroke(20 to 50, 30 to 50, 40 to 50)
        assertEquals(0, view.alphaAt(20, 50))
        assertEquals(0, view.alphaAt(35, 50))
        assertEquals(255, view.alphaAt(25, 5))
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_undo).text)

        // Undo restores the pixel and moves the step to redo. Redo clears the pixel again.
        activity.click(R.id.ll_undo)
        assertEquals(255, view.alphaAt(35, 50))
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_redo).text)
        activity.click(R.id.ll_redo)
        assertEquals(0, view.alphaAt(35, 50))

        // An undone stroke stays undone once a trip through Extract commits a new step.
        activity.click(R.id.ll_undo)
        activity.click(R.id.ll_extract)
        activity.click(R.id.ll_manual)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the undo, the trip through Extract, and the confirmed return to Manual, a new
        // stroke at (20,90) is made. Undoing that stroke must not bring back the earlier undone
        // erase, so (35,50) stays opaque.
        view.stroke(20 to 90)
        activity.click(R.id.ll_undo)
        assertEquals(255, view.alphaAt(35, 50))
    }

    @Test
    fun beforeThePictureIsHandedOverTheViewDrawsAndTakesATouch() {
        val intent = Intent(RuntimeEnvironment.getApplication(), EraserActivity::class.java).setData(twoColourPng())
        // Only create, start and resume run here, without setup or idling, so the view has no
        // cached bitmaps yet. Drawing and a tap in this state must not throw.
        val view = Robolectric.buildActivity(EraserActivity::class.java, intent).create().start().resume().get().eraser
        assertTrue(view.cacheBmpKeys.isEmpty())
        view.draw(Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    @Test
    fun repairStrokeBringsBackTheOriginalPixels() {
        val activity = startEraser()
        val view = activity.eraser
        view.stroke(20 to 50, 30 to 50, 40 to 50)
        activity.click(R.id.ll_repair)
        // The repair stroke retraces the erased path and brings back the original red. The erase
        // stroke and the repair stroke each add one history step, so the index is 2.
        view.stroke(20 to 50, 30 to 50, 40 to 50)
        assertEquals(Color.RED, view.editBmp.getPixel(35, 50))
        assertEquals(Color.RED, view.editBmp.getPixel(20, 50))
        assertEquals(2, view.cacheIndex)
    }

    @Test
    fun zoomDragMovesTheImageClampedOnScreenAndErasesNothing() {
        val activity = startEraser()
        val view = activity.eraser
        activity.click(R.id.ll_zoom)
        val before = Rect(view.displayBmpRect)
        // The drag goes from (100,100) to (130,120), so the image moves by exactly 30 and 20 and
        // keeps its size.
        view.drag(listOf(100f to 100f, 115f to 110f, 130f to 120f))
        assertEquals(before.left + 30, view.displayBmpRect.left)
        assertEquals(before.top + 20, view.displayBmpRect.top)
        assertEquals(before.width(), view.displayBmpRect.width())
        // A drag far past the right edge is clamped. The left edge stops MIN_TO_IN_DISPLAY_PX
        // short of the view's width, so part of the image stays on screen.
        view.drag(listOf(100f to 100f, 2000f to 100f))
        assertEquals(view.width - view.MIN_TO_IN_DISPLAY_PX, view.displayBmpRect.left)
        // Zooming adds no history step and clears no pixels.
        assertEquals(0, view.cacheIndex)
        assertEquals(255, view.alphaAt(50, 50))
    }

    @Test
    fun autoTapClearsTheSimilarRegionAndKeepsTheOther() {
        val activity = startEraser()
        val view = activity.eraser
        activity.click(R.id.ll_auto)
        assertEquals(25, view.SIMILAR_COLOR_THRESH_HOLE)
        // One tap at (10,50) in the red half clears the whole connected red region, for example
        // (10,90) and (49,0). The blue pixel at (50,50) is kept, and the fill counts as one step.
        view.stroke(10 to 50)
        assertEquals(0, view.alphaAt(10, 90))
        assertEquals(0, view.alphaAt(49, 0))
        assertEquals(Color.BLUE, view.editBmp.getPixel(50, 50))
        assertEquals(1, view.cacheIndex)
    }

    @Test
    fun extractMarksKeepOneSideAndClearTheOtherWithUndoAndRedo() {
        val activity = startEraser()
        val view = activity.eraser
        activity.click(R.id.ll_extract)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_extract_toolbar).visibility)
        // Marks made with the default mark type alone clear nothing yet, so (80,50) stays opaque.
        view.stroke(10 to 50, 20 to 50, 30 to 50)
        assertEquals(255, view.alphaAt(80, 50))
        activity.click(R.id.ll_remove)
        // Once remove marks are drawn on the blue side, that side is cleared and the red side is
        // kept. Each mark stroke counts, so the extract undo title reads 2.
        view.stroke(70 to 50, 80 to 50, 90 to 50)
        assertEquals(0, view.alphaAt(75, 5))
        assertEquals(Color.RED, view.editBmp.getPixel(10, 95))
        assertEquals("2", activity.findViewById<TextView>(R.id.tv_extract_undo_title).text)

        // Extract has its own undo and redo, which restore and clear (75,5) again.
        activity.click(R.id.ll_extract_undo)
        assertEquals(255, view.alphaAt(75, 5))
        activity.click(R.id.ll_extract_redo)
        assertEquals(0, view.alphaAt(75, 5))
    }

    @Test
    fun modeTabsSwitchTheModeAndTheSeekBarsAndLeavingExtractAsksFirst() {
        val activity = startEraser()
        val view = activity.eraser
        val option = activity.findViewById<SeekBar>(R.id.sb_option)
        // Zoom disables both sliders and hides the extract toolbar. Auto enables the option slider
        // and changes its title.
        activity.click(R.id.ll_zoom)
        assertEquals(EraserMode.ZOOM, view.ERASER_MODE)
        assertFalse(option.isEnabled)
        assertFalse(activity.findViewById<SeekBar>(R.id.sb_cursor_offset).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_extract_toolbar).visibility)
        activity.click(R.id.ll_auto)
        assertEquals(EraserMode.AUTO, view.ERASER_MODE)
        assertTrue(option.isEnabled)
        assertEquals("Threshold of Similar Color", activity.findViewById<TextView>(R.id.tv_option_title).text)

        activity.click(R.id.ll_extract)
        activity.click(R.id.ll_manual)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Leaving Extract asks first. Declining closes the dialog and keeps EXTRACT. Confirming
        // switches to MANUAL and its slider title.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(EraserMode.EXTRACT, view.ERASER_MODE)
        activity.click(R.id.ll_manual)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(EraserMode.MANUAL, view.ERASER_MODE)
        assertEquals("Manual Size", activity.findViewById<TextView>(R.id.tv_option_title).text)
    }

    @Test
    fun slidersSetTheCurrentModesSizeAndTheOffsetAndRedraw() {
        val activity = startEraser()
        val view = activity.eraser
        val option = activity.findViewById<SeekBar>(R.id.sb_option)
        shadowOf(view).clearWasInvalidated()
        // Setting the option slider to 40 sets the manual eraser width and triggers a redraw.
        option.progress = 40
        assertEquals(40, view.ERASER_WIDTH_IN_IMAGEVIEW)
        assertTrue(shadowOf(view).wasInvalidated())
        activity.click(R.id.ll_repair)
        // Repair keeps a width of its own, 15 here, apart from the manual width.
        assertEquals(15, view.ERASER_WIDTH_IN_IMAGEVIEW)
        activity.click(R.id.ll_auto)
        // The 60 set in Auto goes to the threshold only. Manual still gets its 40 back.
        option.progress = 60
        activity.click(R.id.ll_manual)
        assertEquals(40, view.ERASER_WIDTH_IN_IMAGEVIEW)
        activity.click(R.id.ll_auto)
        assertEquals(60, view.SIMILAR_COLOR_THRESH_HOLE)

        shadowOf(view).clearWasInvalidated()
        // The offset slider writes CURSOR_OFFSET, and that assignment triggers a redraw.
        activity.findViewById<SeekBar>(R.id.sb_cursor_offset).progress = 50
        assertEquals(50, view.CURSOR_OFFSET)
        assertTrue(shadowOf(view).wasInvalidated())
    }

    @Test
    fun backgroundToggleSwapsTheBackgroundAndItsIcon() {
        val activity = startEraser()
        val icon = activity.findViewById<ImageView>(R.id.imv_bg_color)
        // Reads the centre pixel of a bitmap drawable, for both the view background and the icon.
        fun colourOf(drawable: android.graphics.drawable.Drawable) = (drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }
        assertEquals(0xffe6e6e6.toInt(), colourOf(activity.eraser.background))
        activity.click(R.id.ll_bg_color)
        assertEquals(0xff333333.toInt(), colourOf(activity.eraser.background))
        assertEquals(0xff333333.toInt(), colourOf(icon.drawable))
        // Two toggles bring back the first background. In that state the icon shows a colour
        // different from the background.
        activity.click(R.id.ll_bg_color)
        assertEquals(0xffe6e6e6.toInt(), colourOf(activity.eraser.background))
        assertEquals(0xffbdbdbd.toInt(), colourOf(icon.drawable))
    }

    @Test
    fun doneFeathersACopyIntoThePreviewAndBackCloses() {
        val picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.RED)
        picture.setPixel(10, 10, Color.BLUE)
        // The picture is red with a lone blue pixel at (10,10) and a blue square from x 50 to 89
        // and y 30 to 69.
        for (x in 50 until 90) for (y in 30 until 70) picture.setPixel(x, y, Color.BLUE)
        val activity = startEraser(pngOf(picture))
        activity.click(R.id.ll_auto)
        // The auto tap at (30,90) clears the connected red area. The lone blue pixel is neither
        // red nor connected to the square, so it survives.
        activity.eraser.stroke(30 to 90)
        assertEquals(Color.BLUE, activity.eraser.editBmp.getPixel(10, 10))

        activity.click(R.id.ll_done)
        // The progress dialog cannot be cancelled and is already dismissed once the inline task
        // has finished.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress is ProgressView)
        assertFalse(shadowOf(progress).isCancelable)
        assertFalse(progress.isShowing)
        assertEquals(PreviewSave::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val preview = PreviewSave.previewBmp!!
        // The preview is a separate bitmap, and the edit bitmap still holds the lone blue pixel.
        // Only the copy drops that pixel.
        assertTrue(preview !== activity.eraser.editBmp)
        assertEquals(0, Color.alpha(preview.getPixel(10, 10)))
        assertEquals(255, Color.alpha(preview.getPixel(70, 50)))
        // Pixel (70,34) lies four pixels inside the top edge of the square. There the copy is only
        // partly transparent, unlike the square's fully opaque centre at (70,50).
        val edge = Color.alpha(preview.getPixel(70, 34))
        assertTrue("edge alpha $edge", edge in 1..254)
        assertEquals(Color.BLUE, activity.eraser.editBmp.getPixel(10, 10))

        activity.click(R.id.tv_back)
        assertTrue(activity.isFinishing)
    }
}
