/*
 * Drives the hero picker under Robolectric and checks where it leads, both from fresh app data and
 * with a hero already saved. Each test starts the activity through launch. It then reads the grid
 * tiles, the confirm button, the repository and the next started intent. Whether a hero is saved
 * before launch decides the path: with none, the picker is shown; with one, the activity forwards
 * to the list and finishes.
 */
package com.velnelor.tracewriter

import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeroSelectionActivityTest {

    /**
     * setup() runs the activity through create, start, resume and visible, and idle then runs the
     * main-looper tasks queued during those steps.
     */
    private fun launch() = Robolectric.buildActivity(HeroSelectionActivity::class.java).setup().get().also { idle() }

    @Test
    fun firstLaunchShowsEveryHeroWithItsPictureAndADisabledButton() {
        val activity = launch()
        val grid = activity.findViewById<GridView>(R.id.hero_grid)
        // Fifteen heroes with ids 1 to 15 in grid order, so grid position 2 is hero 3 in the test
        // below.
        assertEquals(15, grid.adapter.count)
        assertEquals((1L..15L).toList(), (0 until 15).map { grid.adapter.getItemId(it) })
        // The picture is decoded off the main thread, so awaitPicture polls rather than checking
        // once.
        assertTrue(awaitPicture(grid.getChildAt(0).findViewById(R.id.hero_image)))
        val button = activity.findViewById<TextView>(R.id.btn_confirm)
        assertEquals("请先选择英雄", button.text.toString())
        assertFalse(button.isEnabled)
    }

    @Test
    fun pickingAndConfirmingAHeroSeedsItsCaseAndOpensTheListWithTheLuckyBag() {
        val activity = launch()
        val grid = activity.findViewById<GridView>(R.id.hero_grid)
        // Clicks the third tile, hero 3, and lets any work posted by the click run before the tile
        // is read again.
        grid.getChildAt(2).performClick()
        idle()
        val tile = grid.getChildAt(2)
        assertEquals(R.drawable.bg_hero_tile_selected, shadowOf(tile.background).createdFromResId)
        assertEquals(View.VISIBLE, tile.findViewById<View>(R.id.hero_check).visibility)
        assertEquals(View.GONE, grid.getChildAt(0).findViewById<View>(R.id.hero_check).visibility)
        val button = activity.findViewById<TextView>(R.id.btn_confirm)
        assertTrue(button.isEnabled)
        assertEquals("确认我的英雄  →", button.text.toString())

        // Confirming saves hero 3 and seeds its preset case, id 3, before any looper time passes.
        button.performClick()
        assertEquals(3L, repo().assignedHeroId)
        assertEquals(listOf(3L), repo().loadCases(3L).map { it.id })
        // Advances the clock 600 ms so that a posted or delayed start of the list has run before
        // it is read.
        idle(600)
        val next = nextStarted()
        assertEquals(TraceListActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(TraceListActivity.EXTRA_SHOW_LUCKY_BAG, false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun laterLaunchWithASavedHeroGoesStraightToTheList() {
        // With a hero already saved, no tile is touched. The default of true means the extra check
        // passes only if the extra is present and set to false.
        repo().assignHero(7L)
        val activity = launch()
        val next = nextStarted()
        assertEquals(TraceListActivity::class.java.name, next.component!!.className)
        assertFalse(next.getBooleanExtra(TraceListActivity.EXTRA_SHOW_LUCKY_BAG, true))
        assertTrue(activity.isFinishing)
    }
}
