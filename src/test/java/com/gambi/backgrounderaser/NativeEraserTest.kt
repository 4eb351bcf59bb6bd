/*
 * Tests the pixel routines behind the eraser tools directly on small int arrays of ARGB pixels.
 * They cover flood fill with a colour threshold, watershed with keep and remove marks, and the
 * feather passes that remove spikes, clip edges and smooth alpha. A last test checks how the image
 * loader samples pictures down. The eraser activity is built without create, and the feather
 * activity is constructed directly.
 */
package com.gambi.backgrounderaser

import android.graphics.Bitmap
import android.graphics.Color
import com.ixdator.android.eraser.EraserActivity
import com.ixdator.android.eraser.FeatherActivity
import com.selnevel.lasso.app.utils.ImageResizer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The pixel rules under the eraser's tools, through the app's own classes. */
@RunWith(RobolectricTestRunner::class)
class NativeEraserTest {

    /**
     * The activity is built lazily, only in tests that use it, and no lifecycle step runs.
     */
    private val eraser by lazy { Robolectric.buildActivity(EraserActivity::class.java).get() }
    private val feather = FeatherActivity()
    private val o = Color.RED
    private val blue = Color.BLUE

    /**
     * Runs one feather pass into a new output array. The height is the array size divided by the
     * width, so a 12-pixel array with width 4 has 3 rows.
     */
    private fun FeatherActivity.run(pass: FeatherActivity.(IntArray, IntArray, Int, Int) -> Unit, src: IntArray, width: Int): IntArray {
        val dst = IntArray(src.size)
        pass(src, dst, width, src.size / width)
        return dst
    }

    @Test
    fun floodFillStopsAtTheThresholdAndAtClearPixels() {
        // The near pixel differs from red by 25 in green and the far pixel by 26, so the threshold
        // of 25 includes near and excludes far.
        val near = Color.rgb(255, 25, 0)
        val far = Color.rgb(255, 26, 0)
        val pixels = intArrayOf(o, near, far, o, 0, o)
        // The fill starts at index 0 of a 6x1 row and clears red and near. It stops at far, so the
        // red pixel at index 3 is never reached.
        eraser.nativeFloodFill(pixels, 6, 1, 0, 25)
        assertArrayEquals(intArrayOf(0, 0, far, o, 0, o), pixels)

        val untouched = pixels.clone()
        // A seed past either end of the row leaves every pixel unchanged.
        eraser.nativeFloodFill(pixels, 6, 1, 6, 25)
        eraser.nativeFloodFill(pixels, 6, 1, -1, 25)
        assertArrayEquals(untouched, pixels)
    }

    @Test
    fun waterShedNeedsBothKindsOfMarksAndKeepsTheKeptPixels() {
        val keep = 0xFF0000FF.toInt()
        val remove = 0xFFFF0000.toInt()
        val grey = Color.rgb(128, 128, 128)
        val pixels = intArrayOf(o, o, grey, blue, blue)
        // With keep marks only, the call reports false and changes no pixel.
        assertFalse(eraser.nativeWaterShed(pixels, intArrayOf(keep, 0, 0, 0, 0), 5, 1))
        assertArrayEquals(intArrayOf(o, o, grey, blue, blue), pixels)

        // With both kinds of marks, it reports true. The blue side is cleared, and the red pixels
        // and the grey one between them are kept.
        assertTrue(eraser.nativeWaterShed(pixels, intArrayOf(keep, 0, 0, 0, remove), 5, 1))
        assertArrayEquals(intArrayOf(o, o, grey, 0, 0), pixels)
    }

    @Test
    fun spikesGoAndOnlyCutEdgesAreClipped() {
        val spiky = intArrayOf(
                o, 0, 0, 0,
                0, 0, o, o,
                0, 0, o, o)
        // The lone opaque corner pixel has no opaque neighbour and is cleared, while the 2x2 block
        // stays.
        assertArrayEquals(intArrayOf(0, 0, 0, 0, 0, 0, o, o, 0, 0, o, o), feather.run(FeatherActivity::nativeRemoveSpike, spiky, 4))

        val solid = IntArray(9) { o }
        // A fully opaque image loses nothing. Only the opaque row bordering the clear row is
        // clipped.
        assertArrayEquals(solid, feather.run(FeatherActivity::nativeClip1Px, solid, 3))
        val cut = intArrayOf(o, o, o, o, o, o, 0, 0, 0)
        assertArrayEquals(intArrayOf(o, o, o, 0, 0, 0, 0, 0, 0), feather.run(FeatherActivity::nativeClip1Px, cut, 3))
    }

    @Test
    fun smoothingGradesTheObjectEdgeInwardAndLeavesClearPixelsClear() {
        val src = intArrayOf(o, o, o, o, o, o, 0, 0, 0)
        val dst = feather.run(FeatherActivity::nativeSmooth, src, 3)
        assertEquals(255, Color.alpha(dst[0]))
        // The centre pixel is on the edge next to the clear row, and its alpha becomes 255*4/6 =
        // 170. Its colour channels stay red.
        assertEquals(255 * 4 / 6, Color.alpha(dst[4]))
        // A clear pixel stays exactly 0, colour included.
        assertEquals(0, dst[7])
        assertEquals(Color.red(o), Color.red(dst[4]))
    }

    @Test
    fun imagesAreSampledDownToFitTheScreenAsEditableBitmaps() {
        val big = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)
        val bitmap = ImageResizer.getBitmap(RuntimeEnvironment.getApplication(), pngOf(big, "big.png"))
        // The screen here needs two halvings: 1000x600 is still too large at 500x300 and fits at
        // 250x150. The result is mutable and ARGB_8888, so the tools can edit it.
        assertEquals(250, bitmap.width)
        assertEquals(150, bitmap.height)
        assertTrue(bitmap.isMutable)
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.config)
    }
}
