/*
 * Passes a picked image through the cropper and hands the cropped result on to EraserActivity.
 * onCreate launches the cropper on the Uri in the incoming intent. The reply arrives in
 * onActivityResult, matched by the cropper's own request code. On success it starts the eraser
 * screen with the result Uri. On an error it shows the error message. In both of those cases, and
 * on a reply with no data, this screen then finishes.
 */
package com.selnevel.lasso.app.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.ixdator.android.eraser.EraserActivity
import com.theartofdev.edmodo.cropper.CropImage

class CropActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Opens the cropper as soon as this screen is first created; a recreated screen already
        // has it open. Its result returns to onActivityResult, and the output is saved as PNG.
        if (savedInstanceState == null) CropImage.activity(intent.data)
            .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
            .setAllowRotation(true)
            .setAllowCounterRotation(true)
            .setAllowFlipping(true)
            .start(this)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                val intent = Intent(baseContext, EraserActivity::class.java)
                intent.data = resultUri
                startActivity(intent)
                // Finishing here drops this screen, so Back from the eraser does not return to it.
                finish()

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                // Concatenating with an empty string means a null message is shown as the text
                // "null" instead of being passed as null.
                Toast.makeText(baseContext, "" + error.message, Toast.LENGTH_LONG).show()
                finish()
            } else if (data == null) finish()
        }
    }
}
