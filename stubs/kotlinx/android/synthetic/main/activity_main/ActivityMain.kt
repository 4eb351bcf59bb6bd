/*
 * Stand-in for the view accessors that the kotlin-android-extensions compiler plugin generates
 * from layout/activity_main. The plugin is built for the relocated kotlin-compiler-embeddable,
 * which kotlin-maven-plugin does not run, so the views the app reads are written here by hand.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.Button
import com.gambi.backgrounderaser.R

val Activity.choose_image_btn: Button
    get() = findViewById(R.id.choose_image_btn)

val Activity.rate_us: Button
    get() = findViewById(R.id.rate_us)
