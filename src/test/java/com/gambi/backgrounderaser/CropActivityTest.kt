/*
 * Robolectric tests of the crop screen. Each test starts it on a file uri, runs the cropper
 * activity it asks for, and feeds the cropper's result back. A picked PNG must reach the eraser
 * screen as a PNG of the same width, and then the crop screen finishes. A file that is not an
 * image must show a toast naming that file, and the crop screen also finishes.
 */
package com.gambi.backgrounderaser

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import com.ixdator.android.eraser.EraserActivity
import com.selnevel.lasso.app.activities.CropActivity
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CropActivityTest {

    /** Starts the crop screen on source and hands it what the cropper returns. */
    private fun crop(source: Uri): CropActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CropActivity::class.java).setData(source)
        val activity = Robolectric.buildActivity(CropActivity::class.java, intent).setup().get()
        // The crop screen must have started the cropper for a result with the cropper's own
        // request code. The test builds that cropper from the same intent and passes its result
        // code and intent back by hand.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, request.requestCode)
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, request.intent).setup().get()
        shadowOf(activity).receiveResult(request.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // Idling the main looper runs anything posted while handling the result, so the callers'
        // assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun aPickedPngReachesTheEraserAsAPngAndTheCropScreenCloses() {
        val activity = crop(twoColourPng(40, 30))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(EraserActivity::class.java.name, next.component!!.className)
        // The next screen's data uri is expected to be a file path, which is read directly here.
        val cropped = File(next.data!!.path!!)
        assertTrue(cropped.name.endsWith(".png"))
        // Only the header bounds are decoded, which is enough to check the format and width of the
        // handed-on file.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cropped.inputStream().use { BitmapFactory.decodeStream(it, null, options) }
        assertEquals("image/png", options.outMimeType)
        assertEquals(40, options.outWidth)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFileThatIsNotAnImageEndsInAToastAndCloses() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "notes.txt")
        file.writeText("not an image")
        val activity = crop(Uri.fromFile(file))
        // The toast text must contain the file name, so the message is tied to the input that
        // failed.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("notes.txt"))
        assertTrue(activity.isFinishing)
    }
}
