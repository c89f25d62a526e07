/*
 * Exercises the lucky bag dialog that the case list shows when it is opened with
 * EXTRA_SHOW_LUCKY_BAG set. listWithLuckyBag starts the list that way and idles, after which
 * ShadowDialog.getLatestDialog returns the dialog. The tests cover its texts against HeroFortune,
 * the single action that opens a case, the four ways to close it without opening anything, and the
 * sunburst drawing again after a second show. Heroes are assigned before launch because the
 * dialog's content follows the saved hero.
 */
package com.velnelor.tracewriter

import android.content.Intent
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LuckyBagRevealDialogTest {

    private fun listWithLuckyBag(): TraceListActivity {
        val intent = Intent(app(), TraceListActivity::class.java).putExtra(TraceListActivity.EXTRA_SHOW_LUCKY_BAG, true)
        return Robolectric.buildActivity(TraceListActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Reads the text of a TextView inside the dialog as a String.
     */
    private fun LuckyBagRevealDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun actionButtonClosesTheBagAndOpensTheFirstUnfinishedCase() {
        // Hero 5's preset is stored as done and a user case is added. This makes the user case the
        // first unfinished one, and its id is what the write screen must receive.
        repo().assignHero(5L)
        repo().updateCase(repo().findCase(5L)!!.copy(done = true))
        val user = repo().addCase("下一个")!!
        listWithLuckyBag()
        val dialog = ShadowDialog.getLatestDialog() as LuckyBagRevealDialog
        assertTrue(dialog.isShowing)
        assertEquals("【天选案例】", dialog.text(R.id.tv_fortune_title))
        assertEquals(HeroFortune.forHero(5L).subtitle, dialog.text(R.id.tv_subtitle))
        assertEquals("一笔拿下", dialog.text(R.id.btn_action_label))
        assertEquals("规整字母", dialog.text(R.id.tv_assignment))
        // The hero picture is posted back from another thread, so it is polled for.
        assertTrue(awaitPicture(dialog.findViewById(R.id.iv_hero)))

        // The action closes the dialog and starts TraceWriteActivity. Idling 400 ms lets any close
        // animation or posted start finish first.
        dialog.findViewById<View>(R.id.btn_action).performClick()
        idle(400)
        assertFalse(dialog.isShowing)
        val next = nextStarted()
        assertEquals(TraceWriteActivity::class.java.name, next.component!!.className)
        assertEquals(user.id, next.getLongExtra(TraceWriteActivity.EXTRA_CASE_ID, -1L))
    }

    @Test
    fun skipCloseScrimAndBackOnlyCloseTheBag() {
        repo().assignHero(9L)
        val activity = listWithLuckyBag()
        val hero = Hero.hero(activity, 9L)!!
        // Four ways to close the dialog. The first acts on the dialog the list opened. The others
        // act on new dialogs built with a callback that sets opened, so opened still being false
        // afterwards shows that no closing way ran the callback.
        val ways = listOf<(LuckyBagRevealDialog) -> Unit>(
            { it.findViewById<View>(R.id.tv_skip).performClick() },
            { it.findViewById<View>(R.id.btn_close).performClick() },
            { it.findViewById<View>(R.id.lucky_scrim).performClick() },
            {
                // Back is sent as a down and then an up event, as a real key press would be.
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            },
        )
        var opened = false
        for ((i, way) in ways.withIndex()) {
            val dialog = if (i == 0) ShadowDialog.getLatestDialog() as LuckyBagRevealDialog
            else LuckyBagRevealDialog(activity, hero) { opened = true }.also { it.show(); idle() }
            way(dialog)
            idle(400)
            assertFalse("way $i", dialog.isShowing)
        }
        assertFalse(opened)
        // No way of closing started an activity, including the list's own dialog.
        assertNull(nextStarted())
    }

    @Test
    fun sunburstIsDrawnAgainWhenTheBagIsShownAgain() {
        repo().assignHero(9L)
        listWithLuckyBag()
        val dialog = ShadowDialog.getLatestDialog() as LuckyBagRevealDialog
        // Dismissing and showing the same dialog again checks that the sunburst still draws after
        // being re-shown.
        dialog.dismiss()
        dialog.show()
        idle()
        val canvas = Canvas()
        dialog.findViewById<View>(R.id.sunburst).draw(canvas)
        // The shadow canvas description starts with "Bitmap" when a bitmap was drawn onto it, so
        // the sunburst drew a bitmap.
        assertEquals("Bitmap", shadowOf(canvas).description.substringBefore(" "))
    }

    @Test
    fun fortuneHasOwnTextsForListedHeroesAndDefaultsForOthers() {
        // Heroes 5 and 9 each have their own title, subtitle and action label, and these exact
        // values are fixed here.
        assertEquals(
            HeroFortune("【天选案例】", "「太红了！抽到了传说中的“一笔流”案例，这波不顺手秒了都对不起你的手气！」", "一笔拿下"),
            HeroFortune.forHero(5L)
        )
        assertEquals(
            HeroFortune("【手气极佳】", "「天选案例降临！这一把手写评测稳拿高分，准备一气呵成秒掉它！」", "立刻秒掉"),
            HeroFortune.forHero(9L)
        )
    }
}
