package com.velnelor.tracewriter

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host (the README's start command): not part of the test
 * suite and asserting nothing. It launches the LAUNCHER activity of the real manifest with the
 * real resources and assets, on fresh app data, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.simpleName} ==")
        printScreen(activity.window.decorView)
    }

    private fun printScreen(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println("${label(view)}${view.text}")
            is AdapterView<*> -> println("${label(view)}${view.adapter?.count ?: 0} items")
        }
        if (view is ViewGroup && view !is AdapterView<*>) {
            for (i in 0 until view.childCount) printScreen(view.getChildAt(i))
        }
    }

    private fun label(view: View): String =
        if (view.id > 0 && view.id ushr 24 == 0x7f) "[${view.resources.getResourceEntryName(view.id)}] " else ""
}
