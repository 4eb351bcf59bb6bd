/*
 * Stand-in for com.google.firebase.driver.RateDialog, the rating prompt of an ad and rating
 * service that is not rebuilt here: it shows no dialog, so showRate() answers false and Back goes
 * on.
 */
package com.google.firebase.driver

import android.app.Activity

class RateDialog private constructor() {

    fun showRate(): Boolean {
        return false
    }

    companion object {
        fun build(activity: Activity): RateDialog {
            return RateDialog()
        }
    }
}
