/*
 * Stand-in for the view accessors that the kotlin-android-extensions compiler plugin generates
 * from layout/activity_preview_save. The plugin is built for the relocated
 * kotlin-compiler-embeddable, which kotlin-maven-plugin does not run, so the views the app reads
 * are written here by hand.
 */
package kotlinx.android.synthetic.main.activity_preview_save

import android.app.Activity
import android.widget.LinearLayout
import com.gambi.backgrounderaser.R
import uk.co.senab.photoview.PhotoView

val Activity.photoview: PhotoView
    get() = findViewById(R.id.photoview)

val Activity.ll_save: LinearLayout
    get() = findViewById(R.id.ll_save)

val Activity.ll_back: LinearLayout
    get() = findViewById(R.id.ll_back)
