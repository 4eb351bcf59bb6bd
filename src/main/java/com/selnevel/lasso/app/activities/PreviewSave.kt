/*
 * Shows a bitmap handed in through the companion field in a zoomable view, and saves it to storage
 * on request. onCreate displays the bitmap and wires the save and back buttons. saveBitmap shows a
 * progress view and passes the bitmap to FileUltils.saveBitmap with a listener. On completion, the
 * listener restarts MainActivity in a cleared task. If the call throws while write permission is
 * missing, the screen requests the permission. onRequestPermissionsResult then retries the save
 * once it is granted.
 */
package com.selnevel.lasso.app.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.view.View
import android.widget.Toast
import com.selnevel.lasso.app.activities.base.TransitionAnimationActivity
import com.selnevel.lasso.app.utils.FileUltils
import com.selnevel.lasso.app.utils.Ultility
import com.selnevel.lasso.app.view.ProgressView
import com.gambi.backgrounderaser.R
import kotlinx.android.synthetic.main.activity_preview_save.*

open class PreviewSave : TransitionAnimationActivity(), View.OnClickListener {

    // Shared handoff for the bitmap to preview. It must be set before this screen starts, and
    // onDestroy recycles and clears it unless the screen is only recreated, as on rotation.
    companion object {
        var previewBmp: Bitmap? = null
    }

    // Created on first use, so it exists only after a save starts; the catch block and both
    // listener callbacks dismiss this same instance.
    val progresView by lazy {
        ProgressView(this)
    }

    // Tags the storage permission request so onRequestPermissionsResult can match its reply.
    val PERMISSION_REQ_CODE = 12321

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_save)
        // Zoom is limited to between 0.7x and 2.5x; the animated start at 0.95x lies inside that
        // range and leaves a small margin around the image.
        photoview.minimumScale = 0.7f
        photoview.maximumScale = 2.5f
        photoview.setImageBitmap(previewBmp)
        photoview.setScale(0.95f, true)
        ll_save.setOnClickListener(this)
        ll_back.setOnClickListener(this)
    }


    override fun onClick(view: View?) {
        // The view is nullable; a null view matches no branch and the click is ignored.
        when (view?.id) {

            backgroundremover.erasertool.lasso.app.R.id.ll_save -> saveBitmap()
            backgroundremover.erasertool.lasso.app.R.id.ll_back -> this.finish()
        }
    }


    fun saveBitmap() {
        try {
            progresView.show()
            // Appending the current time in milliseconds gives each save a distinct name, so
            // repeated saves do not reuse one.
            FileUltils.saveBitmap(baseContext, previewBmp, "eraser" + System.currentTimeMillis(), 2, object : FileUltils.SaveCompleteListener {
                override fun onComplete() {
                    progresView.dismiss()
                    Ultility.log("vao day onComplete")
                    Toast.makeText(applicationContext, "Save successfully, rate us if you like it :)", Toast.LENGTH_LONG).show()
                    val i = Intent(this@PreviewSave.baseContext, MainActivity::class.java)
                    // NEW_TASK with CLEAR_TASK finishes this screen and everything under it, which
                    // triggers onDestroy here and frees the shared bitmap.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(i)
                }

                override fun onFailed() {
                    progresView.dismiss()
                }

                override fun onPercentage(percentage: Int) {
                }
            })
        } catch (e: Exception) {
            Ultility.log("vao day Exception")
            progresView.dismiss()
            // Only a missing permission is worth asking for; any other failure would repeat.
            if (!isPermissionGranted()) askPermission()
        }
    }


    protected fun askPermission() {
        // The user's answer arrives asynchronously in onRequestPermissionsResult, not as a return
        // value.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQ_CODE)
    }

    protected fun isPermissionGranted(): Boolean {
        // Below Android M, storage permission is granted at install, so the check passes without
        // asking.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The size check guards the index, since an interrupted request can return an empty array.
        // Only the first entry matters because only one permission is requested.
        if (requestCode == PERMISSION_REQ_CODE && grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Ultility.log("Permission: " + permissions[0] + "was " + grantResults[0])
            // Retries the save that failed for lack of permission.
            saveBitmap()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Recycle to free the pixel memory, then null the shared field so no later screen gets a
        // recycled bitmap. A configuration change keeps it for the recreated screen.
        if (isChangingConfigurations) return
        previewBmp?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
            previewBmp = null
        }
    }
}
