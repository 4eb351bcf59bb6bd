package com.selnevel.lasso.app.activities.base

import android.content.Intent
import android.support.v7.app.AppCompatActivity

/**
 * Base of the app's screens: a screen that another one starts slides in, and a finishing screen
 * fades out.
 */
open class TransitionAnimationActivity : AppCompatActivity() {

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
