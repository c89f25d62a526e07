/*
 * Checks how StrokeView encodes its trace as shorts. Points are stored as x,y pairs, each stroke
 * is closed by -1,0, and the whole trace by a single -1,-1. Every test gets a new 300 by 600 pad
 * and feeds it synthetic touch strokes through the shared stroke helper. The resulting arrays are
 * compared after undo, strokes that leave the pad, and a landscape resize.
 */
package com.velnelor.tracewriter

import android.view.MotionEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StrokeViewTest {
    /**
     * At 300 by 600, any x beyond 300 lies outside the pad.
     */
    private val pad = StrokeView(app()).apply { setSize(300, 600) }

    @Test
    fun eachStrokeEndsWithItsMarkerAndTheTraceEndIsAddedOnce() {
        // Ending an empty trace adds nothing, so the pad still reports no strokes.
        pad.appendTraceEnd()
        assertFalse(pad.hasStrokes())
        pad.stroke(1f, 2f, 3f, 4f)
        pad.stroke(5f, 6f, 7f, 8f)
        // The trace end is requested twice, yet only one -1,-1 pair appears.
        pad.appendTraceEnd()
        pad.appendTraceEnd()
        assertArrayEquals(shortArrayOf(1, 2, 3, 4, -1, 0, 5, 6, 7, 8, -1, 0, -1, -1), pad.trace)
    }

    @Test
    fun undoCutsTheLastStrokeAndTheTraceEnd() {
        pad.stroke(1f, 2f, 3f, 4f)
        pad.stroke(5f, 6f, 7f, 8f)
        pad.appendTraceEnd()
        // The first undo removes both the trace end and the last stroke.
        assertTrue(pad.undoStroke())
        assertArrayEquals(shortArrayOf(1, 2, 3, 4, -1, 0), pad.trace)
        assertTrue(pad.undoStroke())
        // With no stroke left, undo reports false.
        assertFalse(pad.undoStroke())
    }

    @Test
    fun strokeLiftedOutsideThePadEndsOnceWhenItLeavesAndAReenteredOneEndsOnLift() {
        pad.stroke(10f, 10f, 20f, 20f)
        // The second stroke leaves the pad at x 350. That point is kept and the stroke ends there,
        // while the later point at 360 is dropped.
        pad.stroke(50f, 50f, 350f, 50f, 360f, 50f)
        assertArrayEquals(shortArrayOf(10, 10, 20, 20, -1, 0, 50, 50, 350, 50, -1, 0), pad.trace)
        assertTrue(pad.undoStroke())
        assertArrayEquals(shortArrayOf(10, 10, 20, 20, -1, 0), pad.trace)
        // After leaving at 350, the stroke re-enters at x 100. A new stroke starts there and ends
        // with -1,0 on lift.
        pad.stroke(50f, 50f, 350f, 50f, 100f, 50f, 120f, 50f)
        assertArrayEquals(shortArrayOf(10, 10, 20, 20, -1, 0, 50, 50, 350, 50, -1, 0, 100, 50, 120, 50, -1, 0), pad.trace)
    }

    @Test
    fun landscapePadScalesAgainstThePortraitHeightAndStoresLogicalPoints() {
        pad.stroke(10f, 10f, 20f, 20f)
        // Resizing to 800 by 300 keeps base height 600 and sets the scale to 300 / 600 = 0.5.
        pad.resizeCanvas(800, 300)
        assertEquals(0.5f, pad.scale)
        assertEquals(600, pad.baseHeight)
        pad.stroke(50f, 60f, 70f, 80f)
        // A down event at x 900, beyond the 800 width, is refused and records nothing.
        assertFalse(pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 900f, 10f, 0)))
        // Touches are divided by the 0.5 scale, so 50,60 and 70,80 are stored as 100,120 and
        // 140,160, while the earlier stroke is unchanged.
        assertArrayEquals(shortArrayOf(10, 10, 20, 20, -1, 0, 100, 120, 140, 160, -1, 0), pad.trace)
    }
}
