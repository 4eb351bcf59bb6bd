/*
 * Hosts the background-eraser editing screen: it loads the picked image into an EraserImageView
 * and drives that view's tool mode, brush size, colour threshold, cursor offset and undo/redo
 * counters from the toolbar and two seek bars. Clicks pass through onClick, which changes the
 * view's ERASER_MODE or EXTRACTOR_MODE and then repaints the controls through updateUI, which in
 * turn calls updateExtractToolbarUI and updateUndoRedoUI. The LAST_* fields keep one slider value
 * per mode; updateSb writes the active mode's value into the option bar, and that bar's listener
 * writes it back through updateLastOptionValue and applies it with updateCursorSize. Leaving
 * Extract mode while markers exist first goes through a confirmation dialog. Done copies and
 * smooths the edited bitmap off the UI thread, then hands it to PreviewSave.
 */
package com.ixdator.android.eraser

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import backgroundremover.erasertool.lasso.app.R as AppR
import com.selnevel.lasso.app.EraserMode
import com.selnevel.lasso.app.ExtractorMode
import com.selnevel.lasso.app.activities.PreviewSave
import com.selnevel.lasso.app.activities.base.TransitionAnimationActivity
import com.selnevel.lasso.app.utils.ImageResizer
import com.selnevel.lasso.app.utils.Ultility
import com.selnevel.lasso.app.view.EraserImageView
import com.selnevel.lasso.app.view.ProgressView
import com.gambi.backgrounderaser.R

/**
 * Activity for the eraser screen; it is its own click listener for every toolbar button, so
 * onClick dispatches on the clicked view's id.
 */
class EraserActivity : TransitionAnimationActivity(), View.OnClickListener {


    /**
     * Slider values in dp, one field per mode, so switching tools restores that tool's own size
     * instead of sharing one value. The offset starts at 100, and the extract, manual and repair
     * sizes at 15.
     */
    var LAST_CURSOR_OFFSET_DP = 100
    var LAST_EXTRACT_SIZE_DP = 15
    var LAST_AUTO_SIZE_DP = 25
    var LAST_MANUAL_SIZE_DP = 15
    var LAST_REPAIR_SIZE_DP = 15
    /**
     * Colour-similarity threshold for AUTO mode. It is passed to the view as a raw number, not
     * converted from dp like the sizes.
     */
    var LAST_SIMILAR_COLOR_THRESHOLD = 25
    /**
     * Chooses between the dark and bright checkered background behind the image; ll_bg_color flips
     * it and updateUI picks the matching icon.
     */
    var isBgColorTypeBlack = false
    /**
     * Loads the native "eraser" library when the activity object is built, before onCreate, so the
     * external functions at the end can be bound.
     */
    init {
        System.loadLibrary("eraser")
    }

    /**
     * Wires all controls before the image loads. The seek bar listeners are attached only after
     * updateSb, so its initial setProgress calls do not yet fire them. The eraser view gets its
     * bitmap later, in a posted runnable.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_eraser)

        // Masks the sample image with the icon and shows the result
        val bit = BitmapFactory.decodeResource(this.resources, R.drawable.image);
        // Second source whose alpha is used as the mask in the DST_IN step below.
        val bit2 = BitmapFactory.decodeResource(this.resources, R.drawable.ic_auto_selected);
        // Blank ARGB_8888 target the size of the first image, so it can hold transparent pixels
        // after masking.
        val editBmp = Bitmap.createBitmap(bit.width, bit.height, Bitmap.Config.ARGB_8888);


        val editCanvas = Canvas(editBmp);

        val editBmpPaint = Paint();
        // Stroke width has no effect on drawBitmap. The opaque white colour gives the paint full
        // alpha, so the first draw copies the image unchanged.
        editBmpPaint.strokeWidth = 60f;
        editBmpPaint.color = Color.parseColor("#ffffff");


        // Drawn with the default SRC_OVER mode, so editBmp becomes a plain copy of bit.
        editCanvas.drawBitmap(bit, 0f, 0f, editBmpPaint);

        // DST_IN keeps destination pixels scaled by the source's alpha. Where bit2 is transparent,
        // the copied image becomes transparent.
        editBmpPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Only the area covered by bit2 at (200, 200) is masked. Pixels outside its bounds are
        // left as drawn.
        editCanvas.drawBitmap(bit2, 200f, 200f, editBmpPaint);

        val imageView: ImageView = findViewById(R.id.imv_display)

        imageView.setImageBitmap(editBmp)


        findViewById<LinearLayout>(R.id.ll_extract).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_auto).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_manual).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_repair).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_zoom).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_undo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_redo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_bg_color).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.ll_keep).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_remove).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_unselect).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_extract_undo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_extract_redo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_done).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_back).setOnClickListener(this)

        // Puts the current mode's stored value and the cursor offset into the bars before any
        // listener exists, so no update callback runs yet.
        updateSb()

        // Each move of the offset bar stores the dp value and pushes it to the view as pixels
        // right away.
        findViewById<SeekBar>(R.id.sb_cursor_offset).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {
                LAST_CURSOR_OFFSET_DP = value
                updateCursorOffset()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // Saves the value under the active mode first, then applies it, so updateCursorSize reads
        // the freshly stored field.
        findViewById<SeekBar>(R.id.sb_option).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {

                updateLastOptionValue(value)
                updateCursorSize()

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        // The image to edit arrives as the intent's data URI; ImageResizer turns it into a Bitmap.
        val imgUri = intent.data
        val originalBmp= ImageResizer.getBitmap(baseContext, imgUri)
        // Marks the bitmap as possibly containing transparency, so pixels erased later show as
        // see-through when drawn.
        originalBmp.setHasAlpha(true)

        Ultility.log("screen width = ${Ultility.getScreenWidth(baseContext)} - height = ${Ultility.getScreenHeight(baseContext)}")

        // Needed because the listeners were not attached when updateSb set the bars, so the view
        // has not yet received a size or offset.
        updateCursorSize()
        updateCursorOffset()



        // Posting defers setOriginalBitmap until after onCreate returns, when the view has
        // normally been laid out. Undo/redo labels are refreshed only after the bitmap is set,
        // because they read the view's cache lists.
        findViewById<EraserImageView>(R.id.eraserView).post {
            findViewById<EraserImageView>(R.id.eraserView).setOriginalBitmap(originalBmp, this)

            updateUndoRedoUI()
        }

        updateUI()
    }

    /**
     * Mode buttons return early when the mode is unchanged or a confirmation dialog is shown.
     * Those paths skip the closing updateUI; every other path ends with a full UI refresh.
     */
    override fun onClick(view: View?) {
        val id = view?.id
        when (id) {
            AppR.id.ll_extract -> {
                // Tapping the current tool again does nothing. Entering Extract also refreshes the
                // extract toolbar and undo/redo labels, because Extract keeps its own history.
                if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE == EraserMode.EXTRACT) {
                    return
                } else {
                    findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE = EraserMode.EXTRACT
                    updateSb()
                    updateUndoRedoUI()
                    updateExtractToolbarUI()

                    findViewById<TextView>(R.id.tv_option_title).text = "Marker Size"
                }
            }
            AppR.id.ll_auto -> {
                if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE == EraserMode.AUTO) {
                    return
                } else if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE == EraserMode.EXTRACT && findViewById<EraserImageView>(R.id.eraserView).extractorBmpKeys.size != 0) {
                    confirmChangeFromExtractModePopup(view!!)
                    return
                } else {
                    findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE = EraserMode.AUTO
                    updateSb()
                    findViewById<TextView>(R.id.tv_option_title).text = "Threshold of Similar Color"
                }
            }
            AppR.id.ll_manual -> {

                if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE == EraserMode.MANUAL) {
                    return
                } else if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE == EraserMode.EXTRACT && findViewById<EraserImageView>(R.id.eraserView).extractorBmpKeys.size != 0) {
                    confirmChangeFromExtractModePopup(view!!)
                    return
                } else {
                    findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE = EraserMode.MANUAL
                    updateSb()
                    findViewById<TextView>(R.id.tv_option_title).text = "Manual Size"
                }
            }
            AppR.id.ll_repair -> {
                if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE == EraserMode.REPAIR) {
                    return
                } else if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE == EraserMode.EXTRACT && findViewById<EraserImageView>(R.id.eraserView).extractorBmpKeys.size != 0) {
                    confirmChangeFromExtractModePopup(view!!)
                    return
                } else {
                    findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE = EraserMode.REPAIR
                    updateSb()
                    findViewById<TextView>(R.id.tv_option_title).text = "Repair Size"
                }
            }
            // Zoom has no slider value, so updateSb is not called; updateUI later disables both
            // bars for this mode.
            AppR.id.ll_zoom -> {
                if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE == EraserMode.ZOOM) {
                    return
                } else {
                    findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE = EraserMode.ZOOM
                }
            }
            // Main-history undo/redo. The labels with the remaining counts are refreshed by the
            // updateUI call after the when.
            AppR.id.ll_undo -> {
                findViewById<EraserImageView>(R.id.eraserView).undoStep()
            }
            AppR.id.ll_redo -> {
                findViewById<EraserImageView>(R.id.eraserView).redoStep()
            }

            // Flips the checkered background behind the eraser view; updateUI then shows the
            // matching icon.
            AppR.id.ll_bg_color -> {
                isBgColorTypeBlack = !isBgColorTypeBlack
                if (isBgColorTypeBlack) {
                    findViewById<EraserImageView>(R.id.eraserView).setBackgroundResource(R.drawable.transparent_repeat_dark)
                } else {
                    findViewById<EraserImageView>(R.id.eraserView).setBackgroundResource(R.drawable.transparent_repeat_bright)
                }
            }

            // Keep, Remove and Unselect only set the marker sub-mode of the view; the extract
            // toolbar is repainted to highlight the chosen one.
            AppR.id.ll_keep -> {
                findViewById<EraserImageView>(R.id.eraserView).EXTRACTOR_MODE =ExtractorMode.KEEP
                updateExtractToolbarUI()
            }

            AppR.id.ll_remove -> {
                findViewById<EraserImageView>(R.id.eraserView).EXTRACTOR_MODE = ExtractorMode.REMOVE
                updateExtractToolbarUI()
            }

            AppR.id.ll_unselect -> {
                findViewById<EraserImageView>(R.id.eraserView).EXTRACTOR_MODE = ExtractorMode.UN_SELECT
                updateExtractToolbarUI()
            }
            AppR.id.ll_extract_redo -> {
                findViewById<EraserImageView>(R.id.eraserView).redoExtractorStep()
            }

            AppR.id.ll_extract_undo -> {
                findViewById<EraserImageView>(R.id.eraserView).undoExtractorStep()
            }

            // The progress view is shown before the background task starts and hidden only in
            // onPostExecute, after PreviewSave has been launched.
            AppR.id.ll_done -> {
                showProgress()
                object : AsyncTask<Void, Void, Bitmap>() {


                    // Runs off the UI thread. It works on a mutable ARGB_8888 copy, so smoothing
                    // never touches the bitmap shown in the eraser view.
                    override fun doInBackground(vararg params: Void): Bitmap {
                        val newBmp = findViewById<EraserImageView>(R.id.eraserView).editBmp
                                .copy(Bitmap.Config.ARGB_8888, true)

                        // A FeatherActivity object is created only to call smoothBitmap on the
                        // copy, which is changed in place and then returned.
                        val featherActivity = FeatherActivity()

                        featherActivity.smoothBitmap(newBmp)
                        return newBmp
                    }

                    // Runs back on the UI thread with the smoothed bitmap.
                    override fun onPostExecute(bitmap: Bitmap) {
                        super.onPostExecute(bitmap)
                        val intent = Intent(baseContext, PreviewSave::class.java)
                        // The result goes to PreviewSave through its static previewBmp field
                        // instead of the Intent, so it must be set before startActivity.
                        PreviewSave.previewBmp = bitmap
                        startActivity(intent)
                        hideProgress()
                    }
                }.execute()

            }

            AppR.id.tv_back -> finish()
        }
        // Repaints tool highlights, slider state and undo/redo counts after any click that did not
        // return early.
        updateUI()
    }

    /**
     * Asks before leaving Extract mode. view is the button the user tapped, and its id decides
     * which mode is applied if they confirm.
     */
    fun confirmChangeFromExtractModePopup(view: View) {
        // The dialog cannot be dismissed by tapping outside or pressing back, so the user must
        // choose a button. Cancel keeps Extract mode unchanged.
        AlertDialog.Builder(this).setTitle("Exit Extractor Mode").setMessage("You will lose markers").setCancelable(false).
        setPositiveButton("Exit Extractor Mode") { dialogInterface, i ->
            when (view.id) {
                AppR.id.ll_extract -> {
                    if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE != EraserMode.EXTRACT) {
                        findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE = EraserMode.EXTRACT
                        updateSb()
                        findViewById<TextView>(R.id.tv_option_title).text = "Marker Size"
                    }
                }
                AppR.id.ll_auto -> {
                    if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE != EraserMode.AUTO) {
                        findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE = EraserMode.AUTO
                        updateSb()
                        findViewById<TextView>(R.id.tv_option_title).text = "Threshold of Similar Color"
                    }
                }
                AppR.id.ll_manual -> {
                    if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE != EraserMode.MANUAL) {
                        findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE = EraserMode.MANUAL
                        updateSb()
                        findViewById<TextView>(R.id.tv_option_title).text = "Manual Size"
                    }
                }
                AppR.id.ll_repair -> {
                    if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE != EraserMode.REPAIR) {
                        findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE = EraserMode.REPAIR
                        updateSb()
                        findViewById<TextView>(R.id.tv_option_title).text = "Repair Size"
                    }
                }
            }
            // Runs after any confirmed switch, since onClick returned before its own updateUI.
            updateUI()
        }.setNegativeButton("Cancel") { dialogInterface, i -> dialogInterface.dismiss() }.create().show()
    }

    /**
     * Shows how many steps can be undone and redone and disables a button when its count is zero.
     * Extract mode reads the view's extractor history and updates the extract toolbar buttons;
     * every other mode reads the main cache and updates ll_undo and ll_redo.
     */
    fun updateUndoRedoUI() {

        val undoStep: Int
        val redoStep:Int
        when (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE) {
            EraserMode.EXTRACT -> {
                // The cache index is the current position in the step list, so it also counts the
                // earlier steps that can be undone.
                undoStep = findViewById<EraserImageView>(R.id.eraserView).extractorCacheIndex
                // Steps after the current one can be redone. For example, with 5 keys and index 2,
                // there are 2 undos and 5 - 2 - 1 = 2 redos.
                redoStep = findViewById<EraserImageView>(R.id.eraserView).extractorBmpKeys.size-findViewById<EraserImageView>(R.id.eraserView).extractorCacheIndex - 1
                findViewById<TextView>(R.id.tv_extract_undo_title).text = if (undoStep == 0) "Undo" else undoStep.toString()
                findViewById<TextView>(R.id.tv_extract_redo_title).text = if (redoStep == 0) "Redo" else redoStep.toString()

                if (undoStep == 0) {
                    findViewById<LinearLayout>(R.id.ll_extract_undo).isEnabled = false
                    findViewById<LinearLayout>(R.id.ll_extract_undo).alpha = 0.5f
                } else {
                    findViewById<LinearLayout>(R.id.ll_extract_undo).isEnabled = true
                    findViewById<LinearLayout>(R.id.ll_extract_undo).alpha = 1f
                }

                if (redoStep == 0) {
                    findViewById<LinearLayout>(R.id.ll_extract_redo).isEnabled = false
                    findViewById<LinearLayout>(R.id.ll_extract_redo).alpha = 0.5f
                } else {
                    findViewById<LinearLayout>(R.id.ll_extract_redo).isEnabled = true
                    findViewById<LinearLayout>(R.id.ll_extract_redo).alpha = 1f
                }
            }
            else -> {
                // Same counting for the main history. With 3 keys and index 2, there are 2 undos
                // and 0 redos, so Redo is disabled.
                undoStep = findViewById<EraserImageView>(R.id.eraserView).cacheIndex
                redoStep = findViewById<EraserImageView>(R.id.eraserView).cacheBmpKeys.size-findViewById<EraserImageView>(R.id.eraserView).cacheIndex - 1

                findViewById<TextView>(R.id.tv_undo).text = if (undoStep == 0) "Undo" else undoStep.toString()
                findViewById<TextView>(R.id.tv_redo).text = if (redoStep == 0) "Redo" else redoStep.toString()
                if (undoStep == 0) {
                    findViewById<LinearLayout>(R.id.ll_undo).isEnabled = false
                    findViewById<LinearLayout>(R.id.ll_undo).alpha = 0.5f
                } else {
                    findViewById<LinearLayout>(R.id.ll_undo).isEnabled = true
                    findViewById<LinearLayout>(R.id.ll_undo).alpha = 1f
                }

                if (redoStep == 0) {
                    findViewById<LinearLayout>(R.id.ll_redo).isEnabled = false
                    findViewById<LinearLayout>(R.id.ll_redo).alpha = 0.5f
                } else {
                    findViewById<LinearLayout>(R.id.ll_redo).isEnabled = true
                    findViewById<LinearLayout>(R.id.ll_redo).alpha = 1f
                }
            }
        }

    }

    /**
     * First resets all five tool labels and icons to the unselected look, then restyles the active
     * one. It also sets which sliders and main undo/redo buttons are usable, and finally refreshes
     * the extract toolbar and the undo/redo counts.
     */
    fun updateUI() {

        // Every tool starts in the unselected colour, normal weight and plain icon; the when below
        // overrides only the active tool.
        findViewById<TextView>(R.id.tv_extract).setTextColor(Color.parseColor("#ff955d"))
        findViewById<TextView>(R.id.tv_extract).typeface = Typeface.DEFAULT
        findViewById<ImageView>(R.id.imv_extract).setImageResource(R.drawable.ic_extract)

        findViewById<TextView>(R.id.tv_auto).setTextColor(Color.parseColor("#ff955d"))
        findViewById<TextView>(R.id.tv_auto).typeface = Typeface.DEFAULT
        findViewById<ImageView>(R.id.imv_auto).setImageResource(R.drawable.ic_auto)

        findViewById<TextView>(R.id.tv_manual).setTextColor(Color.parseColor("#ff955d"))
        findViewById<TextView>(R.id.tv_manual).typeface = Typeface.DEFAULT
        findViewById<ImageView>(R.id.imv_manual).setImageResource(R.drawable.ic_eraser_manual)

        findViewById<TextView>(R.id.tv_repair).setTextColor(Color.parseColor("#ff955d"))
        findViewById<TextView>(R.id.tv_repair).typeface = Typeface.DEFAULT
        findViewById<ImageView>(R.id.imv_repair).setImageResource(R.drawable.ic_repair)

        findViewById<TextView>(R.id.tv_zoom).setTextColor(Color.parseColor("#ff955d"))
        findViewById<TextView>(R.id.tv_zoom).typeface = Typeface.DEFAULT
        findViewById<ImageView>(R.id.imv_zoom).setImageResource(R.drawable.ic_zoom)

        // The active tool gets the stronger colour, bold text and, for most tools, a selected
        // icon.
        when (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE) {
            EraserMode.EXTRACT -> {
                findViewById<TextView>(R.id.tv_extract).setTextColor(Color.parseColor("#fb5700"))
                findViewById<TextView>(R.id.tv_extract).typeface = Typeface.DEFAULT_BOLD
                findViewById<ImageView>(R.id.imv_extract).setImageResource(R.drawable.ic_extract_selected)

            }
            EraserMode.AUTO -> {
                findViewById<TextView>(R.id.tv_auto).setTextColor(Color.parseColor("#fb5700"))
                findViewById<TextView>(R.id.tv_auto).typeface = Typeface.DEFAULT_BOLD
                findViewById<ImageView>(R.id.imv_auto).setImageResource(R.drawable.ic_auto_selected)
            }
            // Manual mode changes only text colour and weight; its icon stays the plain one set
            // above.
            EraserMode.MANUAL -> {
                findViewById<TextView>(R.id.tv_manual).setTextColor(Color.parseColor("#fb5700"))
                findViewById<TextView>(R.id.tv_manual).typeface = Typeface.DEFAULT_BOLD
            }
            EraserMode.REPAIR -> {
                findViewById<TextView>(R.id.tv_repair).setTextColor(Color.parseColor("#fb5700"))
                findViewById<TextView>(R.id.tv_repair).typeface = Typeface.DEFAULT_BOLD
                findViewById<ImageView>(R.id.imv_repair).setImageResource(R.drawable.ic_repair)
            }
            EraserMode.ZOOM -> {
                findViewById<TextView>(R.id.tv_zoom).setTextColor(Color.parseColor("#fb5700"))
                findViewById<TextView>(R.id.tv_zoom).typeface = Typeface.DEFAULT_BOLD
                findViewById<ImageView>(R.id.imv_zoom).setImageResource(R.drawable.ic_zoom_selected)
            }
            else -> {
            }
        }

        // The icon shows which checkered background is currently behind the image.
        if (isBgColorTypeBlack) {
            findViewById<ImageView>(R.id.imv_bg_color).setImageResource(R.drawable.transparent_dark_icon)
        } else {
            findViewById<ImageView>(R.id.imv_bg_color).setImageResource(R.drawable.transparent_bright_ic)
        }

        // Zoom greys out both sliders, which have no meaning there. Extract greys out the main
        // undo/redo, because its steps live on the extract toolbar instead.
        when (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE) {
            EraserMode.ZOOM -> {
                findViewById<SeekBar>(R.id.sb_option).isEnabled = false
                findViewById<TextView>(R.id.tv_option_title).isEnabled = false
                findViewById<SeekBar>(R.id.sb_cursor_offset).isEnabled = false
                findViewById<TextView>(R.id.tv_cursor_offset_title).isEnabled = false
                findViewById<LinearLayout>(R.id.ll_redo).isEnabled = true
                findViewById<LinearLayout>(R.id.ll_undo).isEnabled = true
                findViewById<TextView>(R.id.tv_option_title).isEnabled = false

                findViewById<SeekBar>(R.id.sb_option).alpha = 0.5f
                findViewById<TextView>(R.id.tv_option_title).alpha = 0.5f
                findViewById<SeekBar>(R.id.sb_cursor_offset).alpha = 0.5f
                findViewById<TextView>(R.id.tv_cursor_offset_title).alpha = 0.5f
                findViewById<LinearLayout>(R.id.ll_redo).alpha = 1f
                findViewById<LinearLayout>(R.id.ll_undo).alpha = 1f
                findViewById<TextView>(R.id.tv_option_title).alpha = 0.5f
            }
            // Main undo/redo are disabled here, and updateUndoRedoUI in Extract mode touches only
            // the extract buttons, so they stay disabled.
            EraserMode.EXTRACT -> {
                findViewById<SeekBar>(R.id.sb_option).isEnabled = true
                findViewById<TextView>(R.id.tv_option_title).isEnabled = true
                findViewById<SeekBar>(R.id.sb_cursor_offset).isEnabled = true
                findViewById<TextView>(R.id.tv_cursor_offset_title).isEnabled = true
                findViewById<LinearLayout>(R.id.ll_redo).isEnabled = false
                findViewById<LinearLayout>(R.id.ll_undo).isEnabled = false
                findViewById<TextView>(R.id.tv_option_title).isEnabled = true

                findViewById<SeekBar>(R.id.sb_option).alpha = 1f
                findViewById<TextView>(R.id.tv_option_title).alpha = 1f
                findViewById<SeekBar>(R.id.sb_cursor_offset).alpha = 1f
                findViewById<TextView>(R.id.tv_cursor_offset_title).alpha = 1f
                findViewById<LinearLayout>(R.id.ll_redo).alpha = 0.5f
                findViewById<LinearLayout>(R.id.ll_undo).alpha = 0.5f
                findViewById<TextView>(R.id.tv_option_title).alpha = 1f

            }
            else -> {
                findViewById<SeekBar>(R.id.sb_option).isEnabled = true
                findViewById<TextView>(R.id.tv_option_title).isEnabled = true
                findViewById<SeekBar>(R.id.sb_cursor_offset).isEnabled = true
                findViewById<TextView>(R.id.tv_cursor_offset_title).isEnabled = true
                findViewById<LinearLayout>(R.id.ll_redo).isEnabled = true
                findViewById<LinearLayout>(R.id.ll_undo).isEnabled = true
                findViewById<TextView>(R.id.tv_option_title).isEnabled = true

                findViewById<SeekBar>(R.id.sb_option).alpha = 1f
                findViewById<TextView>(R.id.tv_option_title).alpha = 1f
                findViewById<SeekBar>(R.id.sb_cursor_offset).alpha = 1f
                findViewById<TextView>(R.id.tv_cursor_offset_title).alpha = 1f
                findViewById<LinearLayout>(R.id.ll_redo).alpha = 1f
                findViewById<LinearLayout>(R.id.ll_undo).alpha = 1f
                findViewById<TextView>(R.id.tv_option_title).alpha = 1f

            }
        }

        // The Keep/Remove/Unselect toolbar is shown only in Extract mode and removed from layout
        // otherwise.
        findViewById<LinearLayout>(R.id.ll_extract_toolbar).visibility = if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE == EraserMode.EXTRACT) View.VISIBLE else View.GONE

        updateExtractToolbarUI()
        // Must run last: outside Extract it replaces the blanket enable and alpha set above for
        // ll_undo and ll_redo with values based on the actual step counts.
        updateUndoRedoUI()
    }

    /**
     * Highlights the active marker sub-mode with a filled background and white text and resets the
     * other two. Does nothing outside Extract mode.
     */
    fun updateExtractToolbarUI() {
        if (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE == EraserMode.EXTRACT) {
            when (findViewById<EraserImageView>(R.id.eraserView).EXTRACTOR_MODE) {
                ExtractorMode.KEEP -> {
                    findViewById<TextView>(R.id.tv_keep_title).setTextColor(Color.parseColor("#ffffff"))
                    findViewById<TextView>(R.id.tv_remove_title).setTextColor(Color.parseColor("#fb5700"))
                    findViewById<TextView>(R.id.tv_unselect_title).setTextColor(Color.parseColor("#fb5700"))
                    findViewById<LinearLayout>(R.id.ll_keep).setBackgroundColor(Color.parseColor("#77ceee"))
                    findViewById<LinearLayout>(R.id.ll_remove).setBackgroundColor(Color.parseColor("#ffffff"))
                    findViewById<LinearLayout>(R.id.ll_unselect).setBackgroundColor(Color.parseColor("#ffffff"))
                }
                ExtractorMode.REMOVE -> {
                    findViewById<TextView>(R.id.tv_keep_title).setTextColor(Color.parseColor("#fb5700"))
                    findViewById<TextView>(R.id.tv_remove_title).setTextColor(Color.parseColor("#ffffff"))
                    findViewById<TextView>(R.id.tv_unselect_title).setTextColor(Color.parseColor("#fb5700"))
                    findViewById<LinearLayout>(R.id.ll_keep).setBackgroundColor(Color.parseColor("#ffffff"))
                    findViewById<LinearLayout>(R.id.ll_remove).setBackgroundColor(Color.parseColor("#77ceee"))
                    findViewById<LinearLayout>(R.id.ll_unselect).setBackgroundColor(Color.parseColor("#ffffff"))
                }
                ExtractorMode.UN_SELECT -> {

                    findViewById<TextView>(R.id.tv_keep_title).setTextColor(Color.parseColor("#fb5700"))
                    findViewById<TextView>(R.id.tv_remove_title).setTextColor(Color.parseColor("#fb5700"))
                    findViewById<TextView>(R.id.tv_unselect_title).setTextColor(Color.parseColor("#ffffff"))
                    findViewById<LinearLayout>(R.id.ll_keep).setBackgroundColor(Color.parseColor("#ffffff"))
                    findViewById<LinearLayout>(R.id.ll_remove).setBackgroundColor(Color.parseColor("#ffffff"))
                    findViewById<LinearLayout>(R.id.ll_unselect).setBackgroundColor(Color.parseColor("#77ceee"))
                }
                else -> {
                }
            }
        }
    }

    /**
     * Applies the active mode's stored slider value to the eraser view. Zoom and any other mode
     * leave the view unchanged.
     */
    fun updateCursorSize() {
        when (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE) {
            // The similarity threshold is passed through as the raw slider number; only the brush
            // widths go through dp-to-pixel conversion.
            EraserMode.AUTO -> findViewById<EraserImageView>(R.id.eraserView).SIMILAR_COLOR_THRESH_HOLE=LAST_SIMILAR_COLOR_THRESHOLD
            // Extract, Manual and Repair all set the same width field, so switching modes must
            // call this again to load that mode's own size.
            EraserMode.EXTRACT -> findViewById<EraserImageView>(R.id.eraserView).ERASER_WIDTH_IN_IMAGEVIEW = Ultility.dpToPx(baseContext, LAST_EXTRACT_SIZE_DP)
            EraserMode.MANUAL -> findViewById<EraserImageView>(R.id.eraserView).ERASER_WIDTH_IN_IMAGEVIEW = Ultility.dpToPx(baseContext, LAST_MANUAL_SIZE_DP)
            EraserMode.REPAIR -> findViewById<EraserImageView>(R.id.eraserView).ERASER_WIDTH_IN_IMAGEVIEW = Ultility.dpToPx(baseContext, LAST_REPAIR_SIZE_DP)
            else -> {
            }
        }
    }

    /**
     * Converts the stored offset from dp to pixels with Ultility.dpToPx and sets it on the view.
     */
    fun updateCursorOffset() {
        findViewById<EraserImageView>(R.id.eraserView).CURSOR_OFFSET = Ultility.dpToPx(baseContext, LAST_CURSOR_OFFSET_DP)

    }

    /**
     * Loads the active mode's stored value into the option bar. Once listeners are attached, this
     * fires the option listener, which stores the value back and applies it to the view.
     */
    fun updateSb() {
        when (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE) {
            // Each mode restores its own stored value, so a Manual size never leaks into Repair or
            // into the Auto threshold.
            EraserMode.AUTO -> findViewById<SeekBar>(R.id.sb_option).setProgress(LAST_SIMILAR_COLOR_THRESHOLD)
            EraserMode.EXTRACT -> findViewById<SeekBar>(R.id.sb_option).setProgress(LAST_EXTRACT_SIZE_DP)
            EraserMode.MANUAL -> findViewById<SeekBar>(R.id.sb_option).setProgress(LAST_MANUAL_SIZE_DP)
            EraserMode.REPAIR -> findViewById<SeekBar>(R.id.sb_option).setProgress(LAST_REPAIR_SIZE_DP)
            else -> {
            }
        }
        // The offset bar is shared by all modes and always restored.
        findViewById<SeekBar>(R.id.sb_cursor_offset).progress = LAST_CURSOR_OFFSET_DP
    }

    /**
     * Stores a slider value in the field for the active mode. In Zoom nothing is stored, but the
     * number label still changes.
     */
    fun updateLastOptionValue(value: Int) {
        when (findViewById<EraserImageView>(R.id.eraserView).ERASER_MODE) {
            EraserMode.AUTO -> LAST_SIMILAR_COLOR_THRESHOLD = value
            EraserMode.EXTRACT -> LAST_EXTRACT_SIZE_DP = value
            EraserMode.MANUAL -> LAST_MANUAL_SIZE_DP = value
            EraserMode.REPAIR -> LAST_REPAIR_SIZE_DP = value
            else -> {
            }
        }
        // The label shows the raw slider number, in dp for sizes and unitless for the threshold.
        findViewById<TextView>(R.id.tv_option_value).text = value.toString()
    }


    /**
     * Created on first use, so a progress view is built only when Done or hideProgress first needs
     * it.
     */
    val progressDialog: ProgressView by lazy { ProgressView(this) }
    fun showProgress() {
        progressDialog.show();
    }

    fun hideProgress() {
        progressDialog.dismiss();
    }


    /**
     * Implemented in the loaded native library. pixels holds the image row by row, width by
     * height, and eraserIndex and the threshold are passed through unchanged.
     */
    external fun nativeFloodFill(pixels: IntArray, width: Int, height: Int,
                                 eraserIndex: Int, similarColorThreshold: Int );
    /**
     * Native routine in the same library that takes the image pixels and a second array of the
     * same width and height and returns a Boolean result.
     */
    external fun nativeWaterShed(
            pixels: IntArray, foreBits: IntArray, width: Int, height: Int): Boolean

}
