/*
 * Stand-in for com.google.firebase.driver.Phoenix, an ad and rating service that is not rebuilt
 * here: Init starts nothing.
 */
package com.google.firebase.driver

import android.app.Activity

object Phoenix {

    fun Init(activity: Activity) {
    }
}
