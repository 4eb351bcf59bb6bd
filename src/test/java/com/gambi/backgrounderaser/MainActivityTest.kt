/*
 * Robolectric tests of the main screen. They check that it starts with its two buttons and that
 * choosing an image opens the document picker. A picker result that carries a uri forwards that
 * uri to the crop screen. Rate-us first opens the store app link, and falls back to the web store
 * page when nothing can handle that link. Back finishes the screen.
 */
package com.gambi.backgrounderaser

import android.content.Intent
import android.net.Uri
import com.selnevel.lasso.app.activities.CropActivity
import com.selnevel.lasso.app.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.app.Activity
import android.content.pm.ResolveInfo
import android.content.pm.ActivityInfo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsFromTheManifestWithItsTwoButtons() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.findViewById(R.id.choose_image_btn))
        assertNotNull(activity.findViewById(R.id.rate_us))
    }

    @Test
    fun choosingAnImageOpensThePickerThenTheCropScreenWithThePickedUri() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The picker must be an open-document request limited to images.
        activity.findViewById<android.view.View>(R.id.choose_image_btn).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        // Clearing the recorded starts lets the null check below see only what the next results
        // cause.
        shadowOf(activity).clearNextStartedActivities()

        // A result with no intent and a result whose intent has no uri must both start nothing.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent())
        assertNull(shadowOf(activity).nextStartedActivity)

        val picked = Uri.parse("content://media/external/images/1")
        // Only a result that carries a uri opens the crop screen, with that same uri as its data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        val crop = shadowOf(activity).nextStartedActivity
        assertEquals(CropActivity::class.java.name, crop.component!!.className)
        assertEquals(picked, crop.data)
    }

    @Test
    fun rateUsOpensTheStoreElseTheWebStorePage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no resolver checks, the first click simply records the store-app intent.
        activity.findViewById<android.view.View>(R.id.rate_us).performClick()
        assertEquals("market://details?id=com.gambi.backgrounderaser", shadowOf(activity).nextStartedActivity.dataString)

        val web = "http://play.google.com/store/apps/details?id=com.gambi.backgrounderaser"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        // Only the web uri gets a resolver. With checkActivities on, starting an intent that
        // nothing resolves throws, so the store link fails and the click must fall back to the web
        // page.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.findViewById<android.view.View>(R.id.rate_us).performClick()
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun backLeavesTheMainScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Back on the main screen must finish it.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
