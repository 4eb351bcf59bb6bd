package com.gambi.backgrounderaser

import android.content.Intent
import android.net.Uri
import com.selnevel.lasso.app.activities.CropActivity
import com.selnevel.lasso.app.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsFromTheManifestWithItsTwoButtons() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.findViewById(R.id.choose_image_btn))
        assertNotNull(activity.findViewById(R.id.rate_us))
    }
}
