/*
 * Shows a bitmap inside a movable, zoomable rectangle and lets single-finger strokes erase,
 * restore or mark pixels on an editable copy of it. Touches go through onTouch to the action
 * handlers, which map screen points to bitmap coordinates shifted up by CURSOR_OFFSET and draw on
 * editBmp, repairBmp or extractBmp depending on ERASER_MODE. onDraw then composites those bitmaps
 * into displayBmpRect and draws the cursor. Each finished step is copied into an LruCache under a
 * timestamped key, with cacheIndex and extractorCacheIndex marking the current undo position.
 * setOriginalBitmap must run after the view has a size and before any edit, because it creates the
 * lateinit bitmaps and the display rectangle.
 */
package com.selnevel.lasso.app.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.AsyncTask
import android.util.AttributeSet
import android.util.LruCache
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.selnevel.lasso.app.EraserMode
import com.selnevel.lasso.app.ExtractorMode
import com.selnevel.lasso.app.utils.Ultility
import com.ixdator.android.eraser.EraserActivity
import kotlin.properties.Delegates

/**
 * Acts as its own touch listener and scale-gesture listener, so one finger edits (or pans in
 * ZOOM), two fingers pan, and a pinch resizes the same displayBmpRect.
 */
class EraserImageView : View, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * True from onScaleBegin until onScaleEnd or the final ACTION_UP. While it is set, the pan
     * code in onActionMove is skipped, so a pinch and a two-finger pan never both move the
     * rectangle in the same event.
     */
    var isScaling: Boolean = false
    /**
     * Index into cacheBmpKeys of the edit state now shown; keys after it are redo steps.
     * setOriginalBitmap sets it to 0, pointing at the entry that holds originalBmp.
     */
    var cacheIndex: Int = 0
    /**
     * Offset from the pinch focus to the rectangle's left and top, divided by the scale at pinch
     * start so it is in scale-1 units. Example: left 100, focusX 300, scaleValue 2 gives -100; at
     * scale 2.5 onScale puts left at focusX - 250.
     */
    var scaleOffsetY: Float = 0.0F
    var scaleOffsetX: Float = 0.0F
    /**
     * Size of the bitmap on screen at scale 1, filled in by calculateInitWidthHeight.
     */
    var initBmpHeight: Int = 0
    var initBmpWidth: Int = 0
    /**
     * Set in setOriginalBitmap; supplies the progress display, the undo/redo UI refresh and the
     * native pixel routines.
     */
    lateinit var eraserActivity: EraserActivity
    /**
     * Same size as originalBmp. Holds the marks drawn in EXTRACT mode, which onDraw shows over the
     * edit at alpha 150 and the watershed call reads as its second array.
     */
    lateinit var extractBmp: Bitmap
    /**
     * The unmodified source. REPAIR copies pixels back from it. setOriginalBitmap also stores this
     * same instance as the first undo entry.
     */
    var originalBmp: Bitmap? = null
    /**
     * The working result. Whether it is initialized serves as the guard in onDraw, onTouch and
     * onDetachedFromWindow against use before setOriginalBitmap.
     */
    lateinit var editBmp: Bitmap
    /**
     * Stroke mask for REPAIR. Only its alpha matters, because it is used as the DST_IN source. It
     * is cleared after each merge.
     */
    lateinit var repairBmp: Bitmap
    var repairCanvas: Canvas? = null
    var extractCanvas: Canvas? = null
    var editCanvas: Canvas? = null
    /**
     * Undo snapshots of editBmp, sized by byte count so the limit from initCache is in bytes.
     */
    var mMemoryCache: LruCache<String, Bitmap>? = null
    /**
     * Snapshots of extractBmp used by undoExtractorStep and redoExtractorStep.
     */
    var extractorCache: LruCache<String, Bitmap>? = null
    /**
     * Copy of editBmp taken on entering EXTRACT. Every watershed run reads its pixels instead of
     * editBmp, so repeated runs all start from the same image.
     */
    var editBmpBackupForExtractor: Bitmap? = null

    /**
     * Lazy, so it freezes the width at first use, which is during a pan or pinch. The clamps there
     * keep at least this many pixels of the rectangle inside the view on each axis. Example: width
     * 1080 and a 60 px margin give 330.
     */
    val MIN_TO_IN_DISPLAY_PX: Int by lazy {
        width / 4 + INIT_MARGIN_PX
    }

    /**
     * Gap kept on each side when the bitmap is first fitted to the view.
     */
    val INIT_MARGIN_PX: Int by lazy {
        Ultility.dpToPx(context, 20)
    }


    /**
     * Diameter of the dot drawn at the finger, and the starting stroke width of
     * displayCursorPaint.
     */
    val CURSOR_WIDTH = Ultility.dpToPx(context, 10).toFloat()
    /**
     * Brush diameter in view pixels. getEraserWidthInEditBitmap converts it into bitmap pixels for
     * every stroke.
     */
    var ERASER_WIDTH_IN_IMAGEVIEW: Int by EraserImageViewEraserWidthProperty(Ultility.dpToPx(context, 20), this)
    /**
     * Vertical gap between the finger and the brush centre. It is subtracted from touchY both
     * where the brush ring is drawn and in convertToEditBitmapCursorLocation, so edits land above
     * the finger.
     */
    var CURSOR_OFFSET: Int by EraserImageViewCursorOffsetProperty(Ultility.dpToPx(context, 60), this)
    /**
     * Tolerance passed to nativeFloodFill when an AUTO tap is resolved in onActionUp.
     */
    var SIMILAR_COLOR_THRESH_HOLE = 20
    /**
     * The observer fires after the new value is stored, so onEraseModeChange gets the old mode as
     * its argument and reads the new one from ERASER_MODE. It also fires when the same mode is
     * assigned again.
     */
    var ERASER_MODE: EraserMode by Delegates.observable(EraserMode.MANUAL) { property, oldValue, newValue ->
        onEraseModeChange(oldValue)
    }
    /**
     * Only triggers a redraw, so the cursor ring takes the new sub-mode colour.
     */
    var EXTRACTOR_MODE: ExtractorMode by Delegates.observable(ExtractorMode.KEEP) { property, oldValue, newValue ->
        onExtractorModeChange()
    }

    /**
     * The rectangle at scale 1. onScale multiplies its size by scaleValue instead of compounding
     * the current size.
     */
    var originalDisplayBmpRect = Rect()
    /**
     * Snapshot of displayBmpRect when a pan starts. Pans add the total finger offset to this
     * snapshot rather than to the moving rectangle.
     */
    var displayBmpRectOnTouchDown = Rect()
    /**
     * Where the bitmap is drawn in view coordinates. The ratio of editBmp width to its width is
     * the view-to-bitmap scale used by the conversion methods.
     */
    var displayBmpRect = Rect()

    var displayBmpPaint = Paint()
    var displayCursorPaint = Paint()
    var eraserPaint = Paint()
    /**
     * Keys of mMemoryCache in history order. An evicted bitmap leaves its key here, which undoStep
     * and redoStep detect as a null lookup.
     */
    val cacheBmpKeys: ArrayList<String> = arrayListOf()
    /**
     * Keys of extractorCache in history order. extractorCacheIndex is -1 until entering EXTRACT
     * adds the first entry at index 0.
     */
    val extractorBmpKeys: ArrayList<String> = arrayListOf()
    var extractorCacheIndex: Int = -1

    var editPaint = Paint()
    var repairPaint = Paint()
    var extractPaint = Paint()

    /**
     * Float.MAX_VALUE means unset. Panning happens only when the start point is set, and it is
     * cleared on pointer up and on action up.
     */
    var startTouchX = Float.MAX_VALUE
    var startTouchY = Float.MAX_VALUE
    var prevTouchX = Float.MAX_VALUE
    var prevTouchY = Float.MAX_VALUE
    var currentTouchX = Float.MAX_VALUE
    var currentTouchY = Float.MAX_VALUE

    /**
     * Last stroke point in bitmap coordinates. While it is MAX_VALUE, the next move draws a single
     * point instead of a line from a stale position.
     */
    var prevBitmapCursorX = Float.MAX_VALUE
    var prevBitmapCursorY = Float.MAX_VALUE


    /**
     * Cleared as soon as a second finger or ZOOM takes part in the gesture. It hides the cursor,
     * stops strokes and skips the snapshot in afterResolveLogic. It is set again at touch-down and
     * at the end of afterResolveLogic.
     */
    var canEdit = true

    /**
     * Fed every event at the top of onTouch, before the action handlers run.
     */
    var scaleGesture = ScaleGestureDetector(context, this)
    /**
     * Zoom factor relative to originalDisplayBmpRect. It is set to 1 in init and clamped to
     * 0.3–2.5 in onScale.
     */
    var scaleValue: Float = 0.0f

    /**
     * Runs after the View super constructor for every constructor below, so context is available
     * here and in the property initializers above.
     */
    init {
        initCache()
        // Gives the view its own layer, so the DST_IN and DST_OVER composites in onDraw blend with
        // this view's pixels only.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        setWillNotDraw(false)
        setOnTouchListener(this)

        displayBmpPaint.setColor(Color.parseColor("#000000"))
        displayBmpPaint.setAntiAlias(true)
        displayBmpPaint.isFilterBitmap = true
        displayBmpPaint.strokeCap = Paint.Cap.ROUND
        displayBmpPaint.strokeJoin = Paint.Join.ROUND

        editPaint.setColor(Color.parseColor("#000000"))
        editPaint.setAntiAlias(true)
        editPaint.strokeCap = Paint.Cap.ROUND
        editPaint.strokeJoin = Paint.Join.ROUND

        repairPaint.setColor(Color.parseColor("#ffffff"))
        repairPaint.setAntiAlias(true)
        repairPaint.strokeCap = Paint.Cap.ROUND
        repairPaint.strokeJoin = Paint.Join.ROUND

        displayCursorPaint.isAntiAlias = true
        displayCursorPaint.strokeWidth = CURSOR_WIDTH

        eraserPaint.isAntiAlias = true
        eraserPaint.style = Paint.Style.STROKE

        extractPaint.setColor(Color.parseColor("#ffffff"))
        extractPaint.setAntiAlias(true)
        extractPaint.strokeCap = Paint.Cap.ROUND
        extractPaint.strokeJoin = Paint.Join.ROUND
        scaleValue = 1.0f
    }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Each cache gets a quarter of the heap still unused at this moment, so both together can hold
     * half. Example: max 256 MB with 56 MB used gives 50 MB each. Entries over the limit are
     * evicted least-recently-used first.
     */
    fun initCache() {
        val maxMemory = (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 4
        mMemoryCache = object : LruCache<String, Bitmap>(maxMemory.toInt()) {
            override fun sizeOf(key: String, value: Bitmap): Int {
                return value.byteCount
            }
        }

        extractorCache = object : LruCache<String, Bitmap>(maxMemory.toInt()) {
            override fun sizeOf(key: String, value: Bitmap): Int {
                return value.byteCount
            }
        }
    }

    /**
     * Keeps the first bitmap when a key is already present. A second snapshot made in the same
     * millisecond would be dropped while its key is still added to the list.
     */
    fun addBitmapToMemoryCache(key: String, bitmap: Bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache?.put(key, bitmap)
        }
    }

    /**
     * Returns null both for unknown keys and for entries the cache has evicted.
     */
    fun getBitmapFromMemCache(key: String): Bitmap? {
        return mMemoryCache?.get(key)
    }

    /**
     * Same rule as addBitmapToMemoryCache, applied to the extractor history.
     */
    fun addBitmapToExtractorMemoryCache(key: String, bitmap: Bitmap) {
        if (getBitmapFromExtractorMemCache(key) == null) {
            extractorCache?.put(key, bitmap)
        }
    }

    fun getBitmapFromExtractorMemCache(key: String): Bitmap? {
        return extractorCache?.get(key)
    }

    /**
     * Resets the edit history to a single entry and builds the three working bitmaps at the source
     * size. It reads width and height, so it must run after layout.
     */
    fun setOriginalBitmap(originalBmp: Bitmap, eraserActivity: EraserActivity) {
        cacheBmpKeys.clear()
        cacheIndex = 0
        this.eraserActivity = eraserActivity
        this.originalBmp = originalBmp
        // The timestamp makes each key distinct unless two snapshots fall in the same millisecond.
        val bmpKey = "edit_bmp/${System.currentTimeMillis()}"
        cacheBmpKeys.add(bmpKey)
        addBitmapToMemoryCache(bmpKey, originalBmp)
        calculateInitWidthHeight()

        // Centres the fitted size in the view. Example: view 1080x1920 with fit 960x640 gives (60,
        // 640, 1020, 1280).
        displayBmpRect.set(width / 2 - initBmpWidth / 2,
                height / 2 - initBmpHeight / 2,
                width / 2 + initBmpWidth / 2,
                height / 2 + initBmpHeight / 2)

        originalDisplayBmpRect.set(displayBmpRect)

        // editBmp starts as a drawn copy of the source, so erasing never touches originalBmp.
        editBmp = Bitmap.createBitmap(originalBmp.width, originalBmp.height, Bitmap.Config.ARGB_8888)
        editCanvas = Canvas(editBmp)
        editCanvas?.drawBitmap(originalBmp, 0f, 0f, editPaint)

        // New ARGB_8888 bitmaps start fully transparent, so the repair mask and the extract marks
        // begin empty.
        repairBmp = Bitmap.createBitmap(originalBmp.width, originalBmp.height, Bitmap.Config.ARGB_8888)
        repairCanvas = Canvas(repairBmp)

        extractBmp = Bitmap.createBitmap(originalBmp.width, originalBmp.height, Bitmap.Config.ARGB_8888)
        extractCanvas = Canvas(extractBmp)

        // Starts the cursor at the view centre, so onDraw has a position before the first touch.
        currentTouchX = width / 2F
        currentTouchY = height / 2F
        invalidate()
    }

    /**
     * Fits the bitmap inside the view minus the margin on every side, keeping its aspect ratio. A
     * portrait bitmap starts from the full inner height, a landscape one from the full inner
     * width, and each shrinks if the other side overflows. The view ratio picks a branch, but
     * branches for the same bitmap shape compute the same thing.
     */
    fun calculateInitWidthHeight() {
        val bitmapRatioWidth = originalBmp!!.width.toFloat() / originalBmp!!.height
        val viewRatioWidth = width.toFloat() / height
        // Example: bitmap 1000x2000 (ratio 0.5), view 1080x1920, margin 60 gives height 1800,
        // width 900. That is within the 960 inner width, so it is kept.
        if (bitmapRatioWidth < 1 && viewRatioWidth < 1) {
            initBmpHeight = height - INIT_MARGIN_PX * 2
            initBmpWidth = (initBmpHeight * bitmapRatioWidth).toInt()
            if (initBmpWidth > width - INIT_MARGIN_PX * 2) {
                initBmpWidth = width - INIT_MARGIN_PX * 2
                initBmpHeight = (initBmpWidth / bitmapRatioWidth).toInt()
            }
        } else if (bitmapRatioWidth < 1 && viewRatioWidth >= 1) {
            initBmpHeight = height - INIT_MARGIN_PX * 2
            initBmpWidth = (initBmpHeight * bitmapRatioWidth).toInt()
            if (initBmpWidth > width - INIT_MARGIN_PX * 2) {
                initBmpWidth = width - INIT_MARGIN_PX * 2
                initBmpHeight = (initBmpWidth / bitmapRatioWidth).toInt()
            }
        } else if (bitmapRatioWidth >= 1 && viewRatioWidth < 1) {
            initBmpWidth = width - INIT_MARGIN_PX * 2
            initBmpHeight = (initBmpWidth / bitmapRatioWidth).toInt()
            if (initBmpHeight > height - INIT_MARGIN_PX * 2) {
                initBmpHeight = height - INIT_MARGIN_PX * 2
                initBmpWidth = (initBmpHeight * bitmapRatioWidth).toInt()
            }
        } else {
            initBmpWidth = width - INIT_MARGIN_PX * 2
            initBmpHeight = (initBmpWidth / bitmapRatioWidth).toInt()
            if (initBmpHeight > height - INIT_MARGIN_PX * 2) {
                initBmpHeight = height - INIT_MARGIN_PX * 2
                initBmpWidth = (initBmpHeight * bitmapRatioWidth).toInt()
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        // setOriginalBitmap runs only after layout, so the first draw may come before it.
        if (!::editBmp.isInitialized) return
        // In REPAIR, draws the original, keeps it only where repairBmp has alpha (DST_IN), then
        // puts a faint alpha-100 original behind it (DST_OVER). Pending repair strokes show at
        // full strength and the rest of the source shows faintly under the edit.
        when (ERASER_MODE) {
            EraserMode.REPAIR -> {
                displayBmpPaint.setAlpha(255)
                canvas?.drawBitmap(originalBmp, null, displayBmpRect, displayBmpPaint)
                displayBmpPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                canvas?.drawBitmap(repairBmp, null, displayBmpRect, displayBmpPaint)
                displayBmpPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)

                displayBmpPaint.setAlpha(100)
                canvas?.drawBitmap(originalBmp, null, displayBmpRect, displayBmpPaint)
            }
            else -> {
            }
        }

        // draw edit bitmap
        displayBmpPaint.setAlpha(255)
        // The REPAIR branch leaves DST_OVER on the paint, so the xfermode must be reset before the
        // edit is drawn normally.
        displayBmpPaint.xfermode = null
        canvas?.drawBitmap(editBmp, null, displayBmpRect, displayBmpPaint)

        // show edit bitmap for extractor
        if (ERASER_MODE == EraserMode.EXTRACT) {
            displayBmpPaint.setAlpha(150)
            displayBmpPaint.xfermode = null
            canvas?.drawBitmap(extractBmp, null, displayBmpRect, displayBmpPaint)
        }

        // Colour of the inner brush ring, taken from the mode and, in EXTRACT, from the sub-mode.
        // It is only used by the default cursor branch below.
        var cursorColor = when (ERASER_MODE) {
            EraserMode.REPAIR -> "#2cd0e1"
            EraserMode.MANUAL -> "#df429c"
            EraserMode.EXTRACT -> {
                when (EXTRACTOR_MODE) {
                    ExtractorMode.KEEP -> "#0000ff"
                    ExtractorMode.REMOVE -> "#ff0000"
                    ExtractorMode.UN_SELECT -> "#ffffff"
                }
            }
            else -> "#df429c"
        }


        // The cursor is hidden whenever a gesture has cleared canEdit, such as during a pan or
        // pinch.
        if (canEdit) {
            when (ERASER_MODE) {
                // AUTO draws a dot at the finger and a fixed 30 dp ring with a crosshair at the
                // tap point. ERASER_WIDTH_IN_IMAGEVIEW plays no part in this branch.
                EraserMode.AUTO -> {
                    var guideRadius = Ultility.dpToPx(context, 15)
                    var eraserWidth = Ultility.dpToPx(context, 30)

                    displayCursorPaint.setAlpha(230)
                    displayCursorPaint.style = Paint.Style.FILL
                    displayCursorPaint.setColor(Color.parseColor("#960000"))
                    canvas?.drawCircle(currentTouchX, currentTouchY, guideRadius / 2f, displayCursorPaint)

                    displayCursorPaint.setColor(Color.parseColor("#858585"))
                    displayCursorPaint.style = Paint.Style.STROKE
                    displayCursorPaint.strokeWidth = Ultility.dpToPx(context, 1).toFloat()
                    canvas?.drawCircle(currentTouchX, currentTouchY, guideRadius / 2f, displayCursorPaint)

                    // draw eraser
                    eraserPaint.setAlpha(230)
                    eraserPaint.setColor(Color.parseColor("#c0384a"))
                    eraserPaint.strokeWidth = Ultility.dpToPx(context, 3).toFloat()
                    // The ring centre is offset by CURSOR_OFFSET, the same shift
                    // convertToEditBitmapCursorLocation applies, so the ring marks the pixel that
                    // will be used.
                    canvas?.drawCircle(currentTouchX, currentTouchY - CURSOR_OFFSET, eraserWidth.toFloat(), eraserPaint)

                    eraserPaint.strokeWidth = Ultility.dpToPx(context, 1).toFloat()
                    canvas?.drawLine(currentTouchX,  currentTouchY - CURSOR_OFFSET - eraserWidth, currentTouchX , (currentTouchY - CURSOR_OFFSET) + eraserWidth, eraserPaint)
                    canvas?.drawLine(currentTouchX - eraserWidth,  currentTouchY - CURSOR_OFFSET, currentTouchX + eraserWidth , currentTouchY - CURSOR_OFFSET, eraserPaint)
                }
                // ZOOM draws no cursor.
                EraserMode.ZOOM -> {

                }
                else -> {
                    // draw cursor
                    displayCursorPaint.setAlpha(230)
                    displayCursorPaint.style = Paint.Style.FILL
                    displayCursorPaint.setColor(Color.parseColor("#a915a8"))
                    canvas?.drawCircle(currentTouchX, currentTouchY, CURSOR_WIDTH / 2, displayCursorPaint)

                    // draw cursor border
                    displayCursorPaint.setColor(Color.parseColor("#f0f5e4"))
                    displayCursorPaint.style = Paint.Style.STROKE
                    displayCursorPaint.strokeWidth = Ultility.dpToPx(context, 1).toFloat()
                    canvas?.drawCircle(currentTouchX, currentTouchY, CURSOR_WIDTH / 2, displayCursorPaint)


                    // draw eraser
                    eraserPaint.setAlpha(230)
                    eraserPaint.setColor(Color.parseColor("#ced0cb"))
                    eraserPaint.strokeWidth = Ultility.dpToPx(context, 1).toFloat()
                    // The outer ring traces the brush diameter in view pixels. A second ring 1 dp
                    // inside it uses the mode colour.
                    canvas?.drawCircle(currentTouchX, currentTouchY - CURSOR_OFFSET, ERASER_WIDTH_IN_IMAGEVIEW / 2f, eraserPaint)
                    eraserPaint.setColor(Color.parseColor(cursorColor))
                    eraserPaint.strokeWidth = Ultility.dpToPx(context, 1).toFloat()
                    canvas?.drawCircle(currentTouchX, currentTouchY - CURSOR_OFFSET, ERASER_WIDTH_IN_IMAGEVIEW / 2f - Ultility.dpToPx(context, 1), eraserPaint)

                }
            }
        }
    }

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (!::editBmp.isInitialized) return true
        // The detector runs first, so isScaling is already current when onActionMove checks it for
        // this event.
        scaleGesture.onTouchEvent(event);
        currentTouchX = event.x
        currentTouchY = event.y
        var dismissNextWhen = false
        // Pointer events carry the pointer index in the high bits, so they are matched on the
        // masked action. ACTION_DOWN, ACTION_UP and ACTION_MOVE are matched on the raw value
        // below.
        when (event.action.and(MotionEvent.ACTION_MASK)) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                dismissNextWhen = onPointerDown(event)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                dismissNextWhen = onPointerUp(event)
            }
        }
        // When onPointerDown reports a second finger, the ordinary handlers are skipped for that
        // event.
        if (!dismissNextWhen) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    onActionDown(event)
                }
                MotionEvent.ACTION_UP -> {
                    onActionUp(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    onActionMove(event)
                }
            }
        }
        prevTouchX = event.x
        prevTouchY = event.y

        return true
    }

    /**
     * Records the focus offset in scale-1 units before applying the first factor, so onScale can
     * keep the same bitmap point under the fingers.
     */
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        isScaling = true
        scaleOffsetX = (displayBmpRect.left - detector.focusX) / scaleValue
        scaleOffsetY = (displayBmpRect.top - detector.focusY) / scaleValue

        scaleValue *= detector.scaleFactor
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector?) {
        isScaling = false
    }

    /**
     * Sizes the rectangle from the scale-1 rect and places it relative to the focus, then clamps
     * it so at least MIN_TO_IN_DISPLAY_PX stays visible. Example: scale-1 width 960 at scale 2
     * gives 1920. With focusX 540 and offset -50, left becomes 440, which lies inside the clamp
     * range -1590..750 for a 1080 view with MIN 330.
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        scaleValue *= detector.scaleFactor
        scaleValue = Math.max(Math.min(2.5f, scaleValue), 0.3f)

        var scaledWidth = scaleValue * (originalDisplayBmpRect.width())
        var scaledHeight = scaleValue * (originalDisplayBmpRect.height())

        val offsetXOnOriginalBitmap = detector.focusX + scaleOffsetX * scaleValue
        val offsetYOnOriginalBitmap = detector.focusY + scaleOffsetY * scaleValue

        val newLeft = Math.max(Math.min(offsetXOnOriginalBitmap.toInt(), width - MIN_TO_IN_DISPLAY_PX), -scaledWidth.toInt() + MIN_TO_IN_DISPLAY_PX)
        val newTop = Math.max(Math.min(offsetYOnOriginalBitmap.toInt(), height - MIN_TO_IN_DISPLAY_PX), -scaledHeight.toInt() + MIN_TO_IN_DISPLAY_PX)
        // Right and bottom are derived from the clamped left and top, so the size is never changed
        // by the clamp.
        val newRight = newLeft + scaledWidth
        val newBottom = newTop + scaledHeight

        displayBmpRect.set(newLeft, newTop, newRight.toInt(), newBottom.toInt())
        invalidate()
        return true
    }


    /**
     * A second finger starts a two-finger pan from the current midpoint and rectangle. Returning
     * true makes onTouch skip the ordinary handlers for this event.
     */
    fun onPointerDown(event: MotionEvent): Boolean {
        Ultility.log("onPointerDown")
        if(event.pointerCount > 1){
            startTouchX = (event.getX(0) + event.getX(1)) / 2
            startTouchY = (event.getY(0) + event.getY(1)) / 2
            prevTouchX = Float.MAX_VALUE
            prevTouchY = Float.MAX_VALUE
            displayBmpRectOnTouchDown.set(displayBmpRect)
            if (ERASER_MODE != EraserMode.ZOOM && ERASER_MODE != EraserMode.EXTRACT) {
                // discard the unfinished stroke by restoring the current cached state
                var lastBmp = getBitmapFromMemCache(cacheBmpKeys[cacheIndex])
                if (lastBmp != null) {
                    if (ERASER_MODE == EraserMode.REPAIR) {
                        // REPAIR strokes live in repairBmp rather than editBmp, so the mask is
                        // cleared as well.
                        repairCanvas?.drawColor(0, PorterDuff.Mode.CLEAR)
                    }
                    editCanvas?.drawColor(0, PorterDuff.Mode.CLEAR)
                    editPaint.xfermode = null
                    editCanvas?.drawBitmap(lastBmp, 0f, 0f, editPaint)

                    eraserActivity.updateUndoRedoUI()
                    invalidate()
                }
            }
            return true
        }
        return false
    }

    /**
     * Starts a stroke, or in ZOOM a one-finger pan, and sets canEdit to true for the new gesture.
     */
    fun onActionDown(event: MotionEvent) {
        Ultility.log("onActionDown")
        val touchX = event.x
        val touchY = event.y
        canEdit = true

        if (event.pointerCount > 1) {
            startTouchX = (event.getX(0) + event.getX(1)) / 2
            startTouchY = (event.getY(0) + event.getY(1)) / 2
            canEdit = false
        } else {
            startTouchX = touchX
            startTouchY = touchY

            // Beginning an edit discards both redo tails and recycles their bitmaps, so the new
            // step replaces them. Example: four keys with cacheIndex 1 removes the last two.
            if (ERASER_MODE != EraserMode.ZOOM) {
                for (i in cacheBmpKeys.size - 1 downTo cacheIndex + 1) {
                    val bmpKey = cacheBmpKeys.removeAt(i)
                    mMemoryCache?.remove(bmpKey)?.recycle()
                }

                for (i in extractorBmpKeys.size - 1 downTo extractorCacheIndex + 1) {
                    val bmpKey = extractorBmpKeys.removeAt(i)
                    extractorCache?.remove(bmpKey)?.recycle()
                }

                val (bitmapTouchX, bitmapTouchY) = convertToEditBitmapCursorLocation(touchX, touchY)

                when (ERASER_MODE) {
                    EraserMode.MANUAL -> {
                        editPaint.setStrokeWidth(getEraserWidthInEditBitmap())
                        // CLEAR makes the brush erase editBmp pixels to transparent.
                        editPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                        editCanvas?.drawPoint(bitmapTouchX, bitmapTouchY, editPaint)
                    }
                    EraserMode.REPAIR -> {
                        editPaint.setStrokeWidth(getEraserWidthInEditBitmap())
                        // REPAIR only paints the mask. The pixels come back in
                        // mergeEditBitmapWithRepairBitmap when the finger lifts.
                        editPaint.xfermode = null
                        repairPaint.setStrokeWidth(getEraserWidthInEditBitmap())
                        repairCanvas?.drawPoint(bitmapTouchX, bitmapTouchY, repairPaint)
                    }
                    EraserMode.EXTRACT -> {
                        extractPaint.setStrokeWidth(getEraserWidthInEditBitmap())
                        extractPaint.setAlpha(255)
                        // UN_SELECT draws with CLEAR, so it removes marks instead of adding a
                        // colour.
                        extractPaint.xfermode = when (EXTRACTOR_MODE) {
                            ExtractorMode.UN_SELECT -> PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                            else -> null
                        }
                        extractPaint.setColor(
                                when (EXTRACTOR_MODE) {
                                    ExtractorMode.UN_SELECT -> Color.parseColor("#ffffff")
                                    ExtractorMode.REMOVE -> Color.parseColor("#ff0000")
                                    ExtractorMode.KEEP -> Color.parseColor("#0000ff")
                                })
                        extractCanvas?.drawPoint(bitmapTouchX, bitmapTouchY, extractPaint)
                    }
                    else -> {
                    }
                }
            } else {
                // ZOOM edits nothing. It records the rectangle for the pan in onActionMove and
                // hides the cursor.
                displayBmpRectOnTouchDown.set(displayBmpRect)
                canEdit = false
            }
        }
        invalidate()
    }

    /**
     * Two fingers pan from the rectangle saved at touch-down by the midpoint's total offset. One
     * finger extends the current stroke, or pans in ZOOM. Example: a saved left of 100 and a
     * midpoint moved 50 px right give left 150 before clamping.
     */
    fun onActionMove(event: MotionEvent) {
        val touchX = event.x
        val touchY = event.y
        val (bitmapTouchX, bitmapTouchY) = convertToEditBitmapCursorLocation(touchX, touchY)

        if (event.pointerCount > 1) {
            canEdit = false
            // Panning is skipped during a pinch, so onScale alone positions the rectangle.
            if (!isScaling && startTouchX != Float.MAX_VALUE && startTouchY != Float.MAX_VALUE) {
                var newTouchX = (event.getX(0) + event.getX(1)) / 2
                var newTouchY = (event.getY(0) + event.getY(1)) / 2
                val offsetX = newTouchX - startTouchX
                val offsetY = newTouchY - startTouchY

                val newRectLeft = offsetX.toInt() + displayBmpRectOnTouchDown.left
                val newRectTop = offsetY.toInt() + displayBmpRectOnTouchDown.top
                // Uses the current size because panning never resizes. The clamp keeps
                // MIN_TO_IN_DISPLAY_PX of the image on screen.
                val newLeft = Math.max(Math.min(newRectLeft, width - MIN_TO_IN_DISPLAY_PX), -displayBmpRect.width() + MIN_TO_IN_DISPLAY_PX)
                val newTop = Math.max(Math.min(newRectTop, height - MIN_TO_IN_DISPLAY_PX), -displayBmpRect.height() + MIN_TO_IN_DISPLAY_PX)
                val newRight = newLeft + displayBmpRect.width()
                val newBottom = newTop + displayBmpRect.height()
                displayBmpRect.set(newLeft, newTop, newRight, newBottom)
            }
        } else {
            when (ERASER_MODE) {
                EraserMode.MANUAL -> {
                    if (canEdit) {
                        editPaint.setStrokeWidth(getEraserWidthInEditBitmap())
                        editPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                        // Joins the previous point to this one, so fast moves leave a continuous
                        // stroke. The first move after touch-down draws a point, because
                        // onActionDown does not set the previous point.
                        if (prevBitmapCursorX != Float.MAX_VALUE) {
                            editCanvas?.drawLine(prevBitmapCursorX, prevBitmapCursorY, bitmapTouchX, bitmapTouchY, editPaint)
                        } else {
                            editCanvas?.drawPoint(bitmapTouchX, bitmapTouchY, editPaint)
                        }
                    }
                }
                EraserMode.REPAIR -> {
                    if (canEdit) {
                        editPaint.setStrokeWidth(getEraserWidthInEditBitmap())
                        editPaint.xfermode = null
                        repairPaint.setStrokeWidth(getEraserWidthInEditBitmap())
                        if (prevBitmapCursorX != Float.MAX_VALUE) {
                            repairCanvas?.drawLine(prevBitmapCursorX, prevBitmapCursorY, bitmapTouchX, bitmapTouchY, repairPaint)
                        } else {
                            repairCanvas?.drawPoint(bitmapTouchX, bitmapTouchY, repairPaint)
                        }
                    }
                }
                EraserMode.EXTRACT -> {
                    if (canEdit) {
                        extractPaint.setStrokeWidth(getEraserWidthInEditBitmap())
                        extractPaint.setAlpha(255)
                        extractPaint.xfermode = when (EXTRACTOR_MODE) {
                            ExtractorMode.UN_SELECT -> PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                            else -> null
                        }
                        extractPaint.setColor(
                                when (EXTRACTOR_MODE) {
                                    ExtractorMode.UN_SELECT -> Color.parseColor("#ffffff")
                                    ExtractorMode.REMOVE -> Color.parseColor("#ff0000")
                                    ExtractorMode.KEEP -> Color.parseColor("#0000ff")
                                })
                        if (prevBitmapCursorX != Float.MAX_VALUE) {
                            extractCanvas?.drawLine(prevBitmapCursorX, prevBitmapCursorY, bitmapTouchX, bitmapTouchY, extractPaint)
                        } else {
                            extractCanvas?.drawPoint(bitmapTouchX, bitmapTouchY, extractPaint)
                        }
                    }
                }
                EraserMode.ZOOM -> {
                    canEdit = false
                    if (!isScaling && startTouchX != Float.MAX_VALUE && startTouchY != Float.MAX_VALUE) {
                        val offsetX = touchX - startTouchX
                        val offsetY = touchY - startTouchY
                        val newRectLeft = offsetX.toInt() + displayBmpRectOnTouchDown.left
                        val newRectTop = offsetY.toInt() + displayBmpRectOnTouchDown.top
                        val newLeft = Math.max(Math.min(newRectLeft, width - MIN_TO_IN_DISPLAY_PX), -displayBmpRect.width() + MIN_TO_IN_DISPLAY_PX)
                        val newTop = Math.max(Math.min(newRectTop, height - MIN_TO_IN_DISPLAY_PX), -displayBmpRect.height() + MIN_TO_IN_DISPLAY_PX)
                        val newRight = newLeft + displayBmpRect.width()
                        val newBottom = newTop + displayBmpRect.height()
                        displayBmpRect.set(newLeft, newTop, newRight, newBottom)
                    }
                }
                else -> {
                }
            }
        }

        // Stored even when nothing was drawn, so the next single-finger move can join from here.
        prevBitmapCursorX = bitmapTouchX
        prevBitmapCursorY = bitmapTouchY
        invalidate()
    }

    /**
     * Ends a gesture. It clears the touch sentinels, then either commits the step at once or runs
     * the native pixel routine in the background before committing.
     */
    fun onActionUp(event: MotionEvent) {
        val touchX = event.x
        val touchY = event.y

        prevTouchX = Float.MAX_VALUE
        prevTouchY = Float.MAX_VALUE
        prevBitmapCursorX = Float.MAX_VALUE
        prevBitmapCursorY = Float.MAX_VALUE
        startTouchX = Float.MAX_VALUE
        startTouchY = Float.MAX_VALUE
        isScaling = false

        // Lifting while other fingers remain commits nothing.
        if(event.pointerCount > 1) {
            return
        }
        val (bitmapTouchX, bitmapTouchY) = convertToEditBitmapCursorLocation(touchX, touchY)
        // MANUAL, REPAIR and ZOOM have no post-processing, so the step is committed directly.
        if (ERASER_MODE != EraserMode.EXTRACT && ERASER_MODE != EraserMode.AUTO) {
            afterResolveLogic()
        } else if (!displayBmpRect.contains(touchX.toInt(), touchY.toInt() - CURSOR_OFFSET) && ERASER_MODE == EraserMode.AUTO) {
            canEdit = true
        } else {
            if (canEdit) {
                object : AsyncTask<Void, Void, Void>() {
                    override fun onPreExecute() {
                        super.onPreExecute()
                        eraserActivity.showProgress()
                    }

                    /**
                     * Runs off the main thread and rewrites editBmp's pixels in place.
                     * onPostExecute then commits and redraws on the main thread.
                     */
                    override fun doInBackground(vararg params: Void): Void? {
                        if (ERASER_MODE == EraserMode.EXTRACT) {
                            var imageArr = IntArray(editBmp.width * editBmp.height)
                            var extractArr = IntArray(extractBmp.width * extractBmp.height)
                            // The watershed input comes from the backup taken on entering EXTRACT,
                            // together with the marks from extractBmp. The array it leaves in
                            // imageArr replaces editBmp's pixels.
                            editBmpBackupForExtractor?.getPixels(imageArr, 0, editBmp.width, 0, 0, editBmp.width, editBmp.height)
                            extractBmp.getPixels(extractArr, 0, extractBmp.width, 0, 0, extractBmp.width, extractBmp.height)

                            eraserActivity.nativeWaterShed(imageArr, extractArr, editBmp.width, editBmp.height)

                            editBmp.setPixels(imageArr, 0, editBmp.width, 0, 0, editBmp.width, editBmp.height)
                        } else {
                            var imageArr = IntArray(editBmp.width * editBmp.height)
                            // Row-major index of the tapped pixel. Example: width 1000 at (250.7,
                            // 40.2) gives 40 * 1000 + 250 = 40250.
                            var touchPixelsIndex = editBmp.width * bitmapTouchY.toInt() + bitmapTouchX.toInt()
                            editBmp.getPixels(imageArr, 0, editBmp.width, 0, 0, editBmp.width, editBmp.height)
                            Ultility.log("SIMILAR_COLOR_THRESH_HOLE = $SIMILAR_COLOR_THRESH_HOLE")
                            eraserActivity.nativeFloodFill(imageArr, editBmp.width, editBmp.height, touchPixelsIndex, SIMILAR_COLOR_THRESH_HOLE)

                            editBmp.setPixels(imageArr, 0, editBmp.width, 0, 0, editBmp.width, editBmp.height)

                        }
                        return null
                    }

                    override fun onPostExecute(result: Void?) {
                        super.onPostExecute(result)
                        afterResolveLogic()
                        invalidate()
                        eraserActivity.hideProgress()
                    }
                }.execute()
            } else {
                // With canEdit cleared, afterResolveLogic stores no snapshot and only re-enables
                // editing and refreshes the undo UI.
                afterResolveLogic()
            }
        }
    }

    /**
     * Clearing the start point and the previous points stops the remaining finger from panning or
     * drawing a line from a stale position.
     */
    fun onPointerUp(event: MotionEvent): Boolean {
        Ultility.log("onPointerUp")
        startTouchX = Float.MAX_VALUE
        startTouchY = Float.MAX_VALUE
        prevTouchX = Float.MAX_VALUE
        prevTouchY = Float.MAX_VALUE
        prevBitmapCursorX = Float.MAX_VALUE
        prevBitmapCursorY = Float.MAX_VALUE
        startTouchX = Float.MAX_VALUE
        startTouchY = Float.MAX_VALUE
        return false
    }

    /**
     * Commits a finished step. Any pending repair mask is merged, then a snapshot is pushed onto
     * the history that matches ERASER_MODE, unless canEdit was cleared.
     */
    fun afterResolveLogic() {
        if (ERASER_MODE == EraserMode.REPAIR) {
            mergeEditBitmapWithRepairBitmap()
            // The mask is cleared after merging, so the next stroke starts from an empty mask.
            repairCanvas?.drawColor(0, PorterDuff.Mode.CLEAR)
        }

        when (ERASER_MODE) {
            EraserMode.EXTRACT -> {
                if (canEdit) {
                    // Extractor redo entries were already dropped at touch-down, so appending here
                    // keeps extractorCacheIndex on the last key.
                    val bmpKey = "extract_bmp/${System.currentTimeMillis()}"
                    extractorBmpKeys.add(bmpKey)
                    Ultility.log("add extractorBmpKeys key = $bmpKey")
                    addBitmapToExtractorMemoryCache(bmpKey, extractBmp.copy(Bitmap.Config.ARGB_8888, false))
                    extractorCacheIndex += 1
                }
            }
            EraserMode.ZOOM -> {

            }
            else -> {
                if (canEdit) {
                    // A new step drops the redo steps beyond cacheIndex. A stroke did so at
                    // touch-down; leaving EXTRACT commits without one.
                    for (i in cacheBmpKeys.size - 1 downTo cacheIndex + 1) {
                        mMemoryCache?.remove(cacheBmpKeys.removeAt(i))?.recycle()
                    }
                    var bmpKey = "edit_bmp/${System.currentTimeMillis()}"
                    cacheBmpKeys.add(bmpKey)
                    // Stores an immutable copy, so later drawing on editBmp cannot change the
                    // history.
                    addBitmapToMemoryCache(bmpKey, editBmp.copy(Bitmap.Config.ARGB_8888, false))
                    cacheIndex += 1
                }
            }
        }

        canEdit = true
        eraserActivity.updateUndoRedoUI()
    }

    /**
     * Maps a view point to editBmp pixels, using the rectangle's scale and the upward brush
     * offset. Example: editBmp 2000 wide, rect 1000 wide at (40, 100), offset 120 and touch (540,
     * 700) give (1000, 960). Points off the image give coordinates outside the bitmap.
     */
    fun convertToEditBitmapCursorLocation(touchX: Float, touchY: Float): Pair<Float, Float> {
        val trueRatio = editBmp.width.toFloat() / displayBmpRect.width()
        val bitmapTouchX = (touchX - displayBmpRect.left) * trueRatio
        val bitmapTouchY = (touchY - CURSOR_OFFSET - displayBmpRect.top) * trueRatio
        return Pair(bitmapTouchX, bitmapTouchY)
    }

    /**
     * Rebuilds editBmp as the original masked by repairBmp's alpha, with the previous edit drawn
     * on top. The result is the old edit plus source pixels wherever repair strokes were painted.
     * The copy is needed because clearing editCanvas also clears editBmp.
     */
    fun mergeEditBitmapWithRepairBitmap() {
        val oldEditBitmap = editBmp.copy(Bitmap.Config.ARGB_8888, false)
        editCanvas?.drawColor(0, PorterDuff.Mode.CLEAR)
        editPaint.xfermode = null
        editCanvas?.drawBitmap(originalBmp, 0f, 0f, editPaint)
        editPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        editCanvas?.drawBitmap(repairBmp, 0f, 0f, editPaint)
        editPaint.xfermode = null
        editCanvas?.drawBitmap(oldEditBitmap, 0f, 0f, editPaint)
        oldEditBitmap.recycle()
    }

    /**
     * Finishes work tied to the mode being left, then prepares the buffers for the mode just
     * entered.
     */
    fun onEraseModeChange(previousMode: EraserMode) {
        when (previousMode) {
            EraserMode.REPAIR -> {
                mergeEditBitmapWithRepairBitmap()
            }
            EraserMode.EXTRACT -> {
                // ERASER_MODE already holds the new mode here, so the watershed result enters the
                // edit history through the non-EXTRACT branch. With ZOOM as the new mode, nothing
                // is stored.
                afterResolveLogic()
                if(editBmpBackupForExtractor != null && !editBmpBackupForExtractor!!.isRecycled){
                    editBmpBackupForExtractor?.recycle()
                }
                editBmpBackupForExtractor = null
                // Evicted before recycling: the cache sizes a recycled bitmap as 0 and would fail.
                val extractorBitmaps = extractorBmpKeys.mapNotNull { getBitmapFromExtractorMemCache(it) }
                extractorCache?.evictAll()
                extractorBitmaps.filter { !it.isRecycled }.forEach { it.recycle() }
                extractorBmpKeys.clear()
                extractorCacheIndex = -1
            }
            else -> {
            }
        }

        // Setup for the new mode: REPAIR starts with an empty mask. EXTRACT clears old marks,
        // backs up editBmp and stores an empty-marks entry at index 0 as the undo floor.
        when (ERASER_MODE) {
            EraserMode.REPAIR -> {
                repairCanvas?.drawColor(0, PorterDuff.Mode.CLEAR)
            }
            EraserMode.EXTRACT -> {
                extractCanvas?.drawColor(0, PorterDuff.Mode.CLEAR)

                if(editBmpBackupForExtractor != null && !editBmpBackupForExtractor!!.isRecycled){
                    editBmpBackupForExtractor?.recycle()
                }
                // Any earlier backup was recycled just above, so only one backup exists at a time.
                editBmpBackupForExtractor = editBmp.copy(Bitmap.Config.ARGB_8888, false)

                val bmpKey = "extract_bmp/${System.currentTimeMillis()}"
                extractorBmpKeys.add(bmpKey)
                Ultility.log("add extractorBmpKeys key = $bmpKey")
                addBitmapToExtractorMemoryCache(bmpKey, extractBmp.copy(Bitmap.Config.ARGB_8888, false))
                extractorCacheIndex += 1
                Ultility.log("extractorCacheIndex = $extractorCacheIndex")

            }
            else -> {
            }
        }
        invalidate()
    }

    /**
     * Only the cursor depends on the sub-mode, so a redraw is needed only while EXTRACT is active.
     */
    fun onExtractorModeChange() {
        if (ERASER_MODE == EraserMode.EXTRACT)
            invalidate()
    }

    /**
     * Steps back one snapshot and redraws it into editBmp. If that entry was evicted, the index is
     * restored and nothing changes. Example: cacheIndex 2 draws the key at index 1.
     */
    fun undoStep() {
        if (cacheIndex > 0) {
            cacheIndex -= 1
            var lastBmp = getBitmapFromMemCache(cacheBmpKeys[cacheIndex])
            if (lastBmp == null) {
                cacheIndex += 1
            } else {
                editCanvas?.drawColor(0, PorterDuff.Mode.CLEAR)
                editPaint.xfermode = null
                editCanvas?.drawBitmap(lastBmp, 0f, 0f, this.editPaint)
                eraserActivity.updateUndoRedoUI()
                invalidate()
            }
        }
    }

    fun redoStep() {
        // Redo exists only while keys remain after cacheIndex. Touch-down or a commit removes
        // them.
        if (cacheIndex < cacheBmpKeys.size - 1) {
            cacheIndex += 1
            var lastBmp = getBitmapFromMemCache(cacheBmpKeys[cacheIndex])
            if (lastBmp == null) {
                cacheIndex -= 1
            } else {
                editCanvas?.drawColor(0, PorterDuff.Mode.CLEAR)
                editPaint.xfermode = null
                editCanvas?.drawBitmap(lastBmp, 0f, 0f, this.editPaint)
                eraserActivity.updateUndoRedoUI()
                invalidate()
            }
        }
    }

    /**
     * Converts the brush diameter to bitmap pixels using the current zoom. Example: editBmp 2000
     * wide in a 1000 px rect with a 60 px brush gives 120. Zooming in therefore shrinks the brush
     * in bitmap pixels.
     */
    fun getEraserWidthInEditBitmap(): Float {
        return editBmp.width.toFloat() * ERASER_WIDTH_IN_IMAGEVIEW / displayBmpRect.width()
    }

    /**
     * Index 0 is the empty-marks entry from entering EXTRACT, so undo stops there. It restores the
     * earlier marks and reruns the watershed from the backup, so editBmp matches those marks.
     */
    fun undoExtractorStep() {
        if (extractorCacheIndex > 0) {
            extractorCacheIndex -= 1
            Ultility.log("extractorBmpKeys = ${extractorBmpKeys[extractorCacheIndex]}")
            val lastBmp = getBitmapFromExtractorMemCache(extractorBmpKeys[extractorCacheIndex])
            if (lastBmp == null) {
                extractorCacheIndex += 1
                Ultility.log("lastBmp is null ...")
            } else {
                Ultility.log("extractorCacheIndex = $extractorCacheIndex")

                object : AsyncTask<Void, Void, Bitmap>() {
                    override fun onPreExecute() {
                        super.onPreExecute()
                        eraserActivity.showProgress()
                    }

                    override fun doInBackground(vararg params: Void): Bitmap {
                        extractCanvas?.drawColor(0, PorterDuff.Mode.CLEAR)
                        extractPaint.xfermode = null
                        extractCanvas?.drawBitmap(lastBmp, 0f, 0f, extractPaint)

                        var imageArr = IntArray(editBmp.width * editBmp.height)
                        var extractArr = IntArray(extractBmp.width * extractBmp.height)

                        editBmpBackupForExtractor?.getPixels(imageArr, 0, editBmp.width, 0, 0, editBmp.width, editBmp.height)
                        extractBmp.getPixels(extractArr, 0, extractBmp.width, 0, 0, extractBmp.width, extractBmp.height)

                        eraserActivity.nativeWaterShed(imageArr, extractArr, editBmp.width, editBmp.height)

                        editBmp.setPixels(imageArr, 0, editBmp.width, 0, 0, editBmp.width, editBmp.height)
                        return editBmp
                    }

                    override fun onPostExecute(result: Bitmap?) {
                        super.onPostExecute(result)
                        eraserActivity.updateUndoRedoUI()
                        invalidate()
                        eraserActivity.hideProgress()
                    }
                }.execute()

            }
        }
    }

    /**
     * Mirrors undoExtractorStep in the other direction. An evicted entry leaves the index
     * unchanged.
     */
    fun redoExtractorStep() {
        Ultility.log("redoExtractorStep")
        if (extractorCacheIndex < extractorBmpKeys.size - 1) {
            extractorCacheIndex += 1
            val lastBmp = getBitmapFromExtractorMemCache(extractorBmpKeys[extractorCacheIndex])
            if (lastBmp == null) {
                extractorCacheIndex -= 1
            } else {
                object : AsyncTask<Void, Void, Bitmap>() {
                    override fun onPreExecute() {
                        super.onPreExecute()
                        eraserActivity.showProgress()
                    }

                    override fun doInBackground(vararg params: Void): Bitmap {
                        extractCanvas?.drawColor(0, PorterDuff.Mode.CLEAR)
                        extractPaint.xfermode = null
                        extractCanvas?.drawBitmap(lastBmp, 0f, 0f, extractPaint)

                        var imageArr = IntArray(editBmp.width * editBmp.height)
                        var extractArr = IntArray(extractBmp.width * extractBmp.height)

                        editBmpBackupForExtractor?.getPixels(imageArr, 0, editBmp.width, 0, 0, editBmp.width, editBmp.height)
                        extractBmp.getPixels(extractArr, 0, extractBmp.width, 0, 0, extractBmp.width, extractBmp.height)

                        eraserActivity.nativeWaterShed(imageArr, extractArr, editBmp.width, editBmp.height)

                        editBmp.setPixels(imageArr, 0, editBmp.width, 0, 0, editBmp.width, editBmp.height)
                        return editBmp
                    }

                    override fun onPostExecute(result: Bitmap?) {
                        super.onPostExecute(result)
                        eraserActivity.updateUndoRedoUI()
                        invalidate()
                        eraserActivity.hideProgress()
                    }
                }.execute()
            }
        }
    }

    /**
     * Recycles every working bitmap and the caller-supplied originalBmp once setup has happened.
     * After this the view cannot draw until setOriginalBitmap runs again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!::editBmp.isInitialized) return
        if (originalBmp?.isRecycled == false) {
            originalBmp?.recycle()
        }
        if (!editBmp.isRecycled) {
            editBmp.recycle()
        }
        if (!repairBmp.isRecycled) {
            repairBmp.recycle()
        }
        if (!extractBmp.isRecycled) {
            extractBmp.recycle()
        }
        if (editBmpBackupForExtractor?.isRecycled == false) {
            editBmpBackupForExtractor?.recycle()
        }

        originalBmp = null
        editBmpBackupForExtractor = null

    }
}
