package com.velnelor.tracewriter

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Shared steps of the Robolectric tests. */

fun app() = RuntimeEnvironment.getApplication()

fun repo() = TraceCaseRepository(app())

/** Runs the main looper's tasks that are due within [ms] from now. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

fun nextStarted() = shadowOf(app()).nextStartedActivity

/** HeroImageLoader decodes on its own threads and posts the picture to the main looper. */
fun awaitPicture(view: ImageView): Boolean {
    repeat(300) {
        idle()
        if (view.drawable != null) return true
        Thread.sleep(10)
    }
    return false
}

/** One touch stroke through the given x,y points: down at the first, moves, up at the last. */
fun View.stroke(vararg xy: Float) {
    val t = SystemClock.uptimeMillis()
    for (i in xy.indices step 2) {
        val action = when (i) {
            0 -> MotionEvent.ACTION_DOWN
            xy.size - 2 -> MotionEvent.ACTION_UP
            else -> MotionEvent.ACTION_MOVE
        }
        val event = MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0)
        dispatchTouchEvent(event)
        event.recycle()
    }
}
