/*
 * Serves as the start screen. It lets the user pick an image and forwards the image's Uri to
 * CropActivity. It also offers a store link for rating and may show a rating dialog on Back. The
 * pick button builds a content request, GET_CONTENT before KitKat and OPEN_DOCUMENT from KitKat
 * on. The request is tagged with CHOOSE_IMAGE_REQUEST_CODE so onActivityResult can recognise its
 * reply. Phoenix.Init is called on every creation, before any button can be tapped.
 */
package com.selnevel.lasso.app.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.selnevel.lasso.app.activities.base.TransitionAnimationActivity
import com.gambi.backgrounderaser.R
import com.google.firebase.driver.Phoenix
import com.google.firebase.driver.RateDialog
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : TransitionAnimationActivity() {

    // Tags the image pick so onActivityResult reacts only to its own reply and ignores other
    // results.
    val CHOOSE_IMAGE_REQUEST_CODE = 1212

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Phoenix.Init(this)
        choose_image_btn.setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Assigning to this.intent replaces the activity's own intent, so getIntent
                // returns the pick request from then on.
                this.intent = Intent()
                this.intent.action = Intent.ACTION_GET_CONTENT
                this.intent.type = "image/*"
                startActivityForResult(this.intent, CHOOSE_IMAGE_REQUEST_CODE)
            } else {
                this.intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                this.intent.addCategory(Intent.CATEGORY_OPENABLE)
                this.intent.type = "image/*"
                startActivityForResult(this.intent, CHOOSE_IMAGE_REQUEST_CODE)
            }
        }

        rate_us.setOnClickListener {
            rateApp()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // A cancelled pick, or a reply without an intent or Uri, does nothing and leaves this
        // screen shown.
        if (requestCode == CHOOSE_IMAGE_REQUEST_CODE && resultCode == RESULT_OK && intent != null) {
            val data = intent.data
            if (data != null) {
                // This screen is not finished, so it stays under the cropper and eraser screens.
                val intent = Intent(this, CropActivity::class.java)
                intent.data = data
                startActivity(intent)
            }
        }
    }

    fun rateApp() {

        // Tries the store app's market scheme first; if no activity handles it, the catch opens
        // the same listing as a web page.
        val uri = Uri.parse(("market://details?id=" + baseContext.packageName))
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
        // NEW_DOCUMENT with MULTIPLE_TASK opens it in a separate task.
        goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + baseContext.packageName)
                    )
            )
        }
    }

    override fun onBackPressed() {
        val dialog = RateDialog.build(this)
        // When showRate returns true, Back is consumed and the screen stays; otherwise Back
        // proceeds as usual.
        if (dialog.showRate()) return
        super.onBackPressed()
    }
}
