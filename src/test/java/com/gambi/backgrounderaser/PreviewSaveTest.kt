/*
 * Robolectric tests of the preview screen. Each test places its bitmap in the static
 * PreviewSave.previewBmp before launch. They check that the picture is shown in a zoomable view
 * with fixed scale limits and survives recreation. Save first asks for the storage permission and,
 * once it is granted, writes a PNG and returns to a new main screen. A write that fails leaves the
 * screen as it was and asks for no permission.
 */
package com.gambi.backgrounderaser

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import com.selnevel.lasso.app.activities.MainActivity
import com.selnevel.lasso.app.activities.PreviewSave
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.senab.photoview.PhotoView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PreviewSaveTest {

    private fun startPreview(): PreviewSave {
        // The transparent corner at (0,0) later shows whether transparency survives the save.
        val picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.GREEN)
        picture.setPixel(0, 0, Color.TRANSPARENT)
        // The bitmap must be in place before the activity is built, since the screen takes its
        // picture from this static field.
        PreviewSave.previewBmp = picture
        return Robolectric.buildActivity(PreviewSave::class.java).setup().get()
    }

    @Test
    fun showsThePictureZoomableAndBackCloses() {
        val activity = startPreview()
        val photo = activity.findViewById<PhotoView>(R.id.photoview)
        assertTrue(photo.drawable != null)
        // The zoom limits are 0.7 and 2.5.
        assertEquals(0.7f, photo.minimumScale, 0f)
        assertEquals(2.5f, photo.maximumScale, 0f)
        activity.findViewById<android.view.View>(R.id.ll_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun turningTheScreenKeepsThePicture() {
        val picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
        PreviewSave.previewBmp = picture
        val controller = Robolectric.buildActivity(PreviewSave::class.java).setup()
        // Recreating the activity must show the very same bitmap instance and must not recycle it.
        controller.recreate()
        assertSame(picture, (controller.get().findViewById<PhotoView>(R.id.photoview).drawable as BitmapDrawable).bitmap)
        assertFalse(picture.isRecycled)
    }

    @Test
    fun saveAsksForThePermissionThenWritesAPngAndReturnsToAFreshMainScreen() {
        val activity = startPreview()
        // Without the permission, Save only requests it, so the folder holds no file yet.
        activity.findViewById<android.view.View>(R.id.ll_save).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Background Eraser")
        assertTrue(folder.listFiles().isNullOrEmpty())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Granting the permission and delivering the callback by hand resumes the save.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one file is written, named eraser followed by digits. It keeps the 30x20 size
        // and the transparent corner.
        val saved = folder.listFiles()!!.single()
        assertTrue(saved.name.matches(Regex("eraser\\d+\\.png")))
        val decoded = saved.inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(30, decoded.width)
        assertEquals(20, decoded.height)
        assertEquals(0, Color.alpha(decoded.getPixel(0, 0)))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The main screen is started with CLEAR_TASK, so the earlier screens do not stay behind
        // it.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun aWriteThatFailsStaysOnThePreview() {
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Background Eraser")
        folder.parentFile!!.mkdirs()
        // A plain file blocks the folder path, so opening the output file throws and the save
        // reports failure.
        folder.writeText("a file where the folder should be")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = startPreview()
        activity.findViewById<android.view.View>(R.id.ll_save).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The permission is already granted, so nothing is requested. The failure starts no screen
        // and leaves the progress dialog hidden.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.progresView.isShowing)
    }

    @Test
    fun aPictureThatCannotBeCompressedIsNotTakenForAMissingPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = startPreview()
        // Once recycled, the bitmap cannot be compressed. The failure must still count as a failed
        // write, not as a missing permission, so no permission request follows.
        PreviewSave.previewBmp!!.recycle()
        activity.findViewById<android.view.View>(R.id.ll_save).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.progresView.isShowing)
    }
}
