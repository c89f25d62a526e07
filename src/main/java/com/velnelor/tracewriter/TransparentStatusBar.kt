package com.velnelor.tracewriter

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Makes the system bars transparent and lets content draw edge-to-edge,
 * using the WindowCompat / WindowInsetsControllerCompat API.
 */
object TransparentStatusBar {

    fun enable(activity: Activity) {
        val window = activity.window ?: return

        // Tell the window to let content draw edge-to-edge.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Make bars fully transparent.
        window.statusBarColor     = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the system may draw a contrast scrim behind the navigation bar;
            // disabling it keeps the bar transparent.
            window.isNavigationBarContrastEnforced = false
        }

        // Dark icons on transparent background.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars     = true
        controller.isAppearanceLightNavigationBars = true
    }

    /**
     * Called when orientation changes.
     * In landscape the status bar is hidden.
     * In portrait the status bar is shown as normal.
     */
    fun updateStatusBarForOrientation(activity: Activity, isLandscape: Boolean) {
        val window     = activity.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)

        if (isLandscape) {
            // Swipe down from top edge to temporarily show bars again.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Only the status bar is hidden; the navigation bar stays visible.
            controller.hide(WindowInsetsCompat.Type.statusBars())
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars())
        }
    }

    /**
     * Expand the bottom of [target] by the real navigation-bar height so the content
     * is not drawn underneath the navigation bar. The left/right insets are added to the
     * initial padding; the bottom padding becomes the largest of the initial padding,
     * the inset and [minPaddingPx].
     */
    fun padBottomWithNavigationBars(target: View?, minPaddingPx: Int = 0) {
        target ?: return
        // Initial padding is captured once, outside the listener, so repeated inset dispatches
        // recompute from the same base instead of stacking insets on top of earlier results.
        val initialPaddingLeft = target.paddingLeft
        val initialPaddingRight = target.paddingRight
        val initialPaddingBottom = target.paddingBottom

        // This replaces any earlier insets listener on the view, so calling both pad functions on
        // one view keeps only the last one.
        ViewCompat.setOnApplyWindowInsetsListener(target) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.setPadding(
                initialPaddingLeft + bars.left,
                view.paddingTop,
                initialPaddingRight + bars.right,
                maxOf(initialPaddingBottom, bars.bottom, minPaddingPx)
            )
            // Insets are returned unconsumed so child views still receive them.
            insets
        }
        // Forces a dispatch so the listener runs even if the view already received its insets.
        ViewCompat.requestApplyInsets(target)
    }

    /**
     * Expand the top of [target] by the real status-bar height, added to its
     * initial top padding.
     */
    fun padTopWithStatusBar(target: View?) {
        target ?: return
        val initialPaddingTop = target.paddingTop

        ViewCompat.setOnApplyWindowInsetsListener(target) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.setPadding(
                view.paddingLeft,
                initialPaddingTop + bars.top,
                view.paddingRight,
                view.paddingBottom
            )
            insets
        }
        ViewCompat.requestApplyInsets(target)
    }
}
