/*
 * Drives TraceListActivity through its controller, covering rows, the empty hint, the new-case
 * dialog, long-press deletion, toolbar menu items and switching hero. launch can assign a hero
 * first, then sets up the activity and idles. The helpers reach rows by child position, ids
 * through the adapter and menu items by their exact title. Data is prepared through the repository
 * before launch, and a pause and resume make the running list show changes made underneath it.
 */
package com.velnelor.tracewriter

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TraceListActivityTest {
    private lateinit var controller: ActivityController<TraceListActivity>
    /**
     * Read through the controller each time, so it always refers to the latest launch.
     */
    private val activity get() = controller.get()
    private val list get() = activity.findViewById<ListView>(R.id.list_cases)

    private fun launch(heroId: Long? = null) {
        heroId?.let { repo().assignHero(it) }
        controller = Robolectric.buildActivity(TraceListActivity::class.java).setup()
        idle()
    }

    /**
     * Child index matches adapter position only while the list is unscrolled and the rows are laid
     * out.
     */
    private fun row(position: Int): View = list.getChildAt(position)
    private fun ids() = (0 until list.adapter.count).map { list.adapter.getItemId(it) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun menu(title: String) {
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // single throws unless exactly one toolbar item carries the title.
        val item = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == title }
        // Performs the item's action through the menu, as a tap would, then runs what it posted.
        menu.performIdentifierAction(item.itemId, 0)
        idle()
    }

    private fun newCase(text: String) {
        activity.findViewById<View>(R.id.btn_add_case).performClick()
        // The latest alert dialog is the new-case dialog, and its positive button submits the
        // text.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.et_input).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun listShowsTheHeroAvatarAndEachCaseOrTheEmptyHint() {
        repo().assignHero(3L)
        val user = repo().addCase("甲\n乙")!!
        // The user case is marked done with progress 2, so its row shows the finished label.
        repo().updateCase(user.copy(currentIndex = 2, done = true))
        launch()
        val avatar = activity.findViewById<ImageView>(R.id.iv_hero_avatar)
        assertEquals("星辰法师", avatar.contentDescription)
        assertTrue(awaitPicture(avatar))
        assertEquals("正楷古诗", row(0).text(R.id.tv_title))
        // Hero 3's preset has four groups and no progress yet.
        assertEquals("已完成 0/4", row(0).text(R.id.tv_status))
        assertEquals("床前明月光、疑是地上霜、举头望明月、低头思故乡", row(0).text(R.id.tv_groups))
        assertEquals("全部完成", row(1).text(R.id.tv_status))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_empty).visibility)

        // All cases are deleted under the running activity, and pause and resume make it reload
        // and show the hint.
        repo().deleteAllCases()
        controller.pause().resume()
        val empty = activity.findViewById<TextView>(R.id.tv_empty)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals("暂无测试案例\n点击右下角 + 新建，或通过菜单恢复我的案例", empty.text.toString())
    }

    @Test
    fun newCaseTakesOneGroupPerLineAndRefusesBlankText() {
        launch(1L)
        newCase("第一组\n\n第二组")
        // The blank line is dropped, giving two groups, and the new case sits after hero 1's
        // preset at position 1.
        assertEquals("已新增测试案例，共 2 组测试文本", latestToast())
        assertEquals(2, list.adapter.count)
        assertEquals(listOf("第一组", "第二组"), (list.adapter.getItem(1) as TraceCase).groups)

        // Whitespace-only input is refused with a toast and adds no row.
        newCase("  \n ")
        assertEquals("输入内容不能为空", latestToast())
        assertEquals(2, list.adapter.count)
    }

    @Test
    fun longPressAndConfirmDeletesTheCaseAndItsTraceFiles() {
        repo().assignHero(2L)
        val user = repo().addCase("一\n二")!!
        val txt = repo().saveTraceTxt(user, 0, shortArrayOf(5, 5, -1, 0, -1, -1))
        launch()
        // Row 1 is the user case, after hero 2's preset.
        row(1).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(2L), ids())
        // Deletion also removes the folder that held the case's trace file.
        assertFalse(txt.parentFile!!.exists())
        assertEquals("已删除案例", latestToast())
    }

    @Test
    fun switchingHeroPreselectsTheCurrentOneAndBringsBackTheNewHerosCases() {
        launch(3L)
        menu("更换我的英雄")
        // The intent started by the menu is handed to a new HeroSelectionActivity, so it gets the
        // same extras the app would pass.
        val select = Robolectric.buildActivity(HeroSelectionActivity::class.java, nextStarted()).setup().get()
        idle()
        val grid = select.findViewById<android.widget.GridView>(R.id.hero_grid)
        // The current hero, 3 at position 2, is already checked and confirm is enabled.
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById<View>(R.id.hero_check).visibility)
        assertTrue(select.findViewById<View>(R.id.btn_confirm).isEnabled)

        grid.getChildAt(0).performClick()
        select.findViewById<View>(R.id.btn_confirm).performClick()
        // Idling 600 ms lets the posted or delayed start of the list run before it is read.
        idle(600)
        // The started intent reaches the existing list through newIntent, not through a new
        // activity.
        controller.newIntent(nextStarted())
        idle()
        assertEquals("正楷常用字", row(0).text(R.id.tv_title))
        assertEquals(1, list.adapter.count)
        // Switching hero shows hero 1's single preset and opens the lucky bag.
        assertTrue(ShadowDialog.getLatestDialog().let { it is LuckyBagRevealDialog && it.isShowing })
    }

    @Test
    fun allSystemCasesShowSavedProgressAndRestoringBringsBackTheHerosPresets() {
        repo().assignHero(5L)
        // Extras 9 and 1 are added, case 9 gets progress 3, and hero 5's own preset is deleted, so
        // only 9 and 1 remain.
        repo().assignServiceExtraCases()
        repo().updateCase(repo().findCase(9L)!!.copy(currentIndex = 3))
        repo().deleteCase(5L)
        launch()
        assertEquals(listOf(9L, 1L), ids())

        menu("查看全部系统案例")
        // The full view lists all 15 presets. Position 8 is case 9, still showing its stored
        // progress of 3.
        assertEquals(15, list.adapter.count)
        assertEquals(3, (list.adapter.getItem(8) as TraceCase).currentIndex)

        menu("恢复我的案例")
        // Restoring puts preset 5 back first, keeps case 9's progress, and the second toolbar item
        // reads the view-all title again.
        assertEquals(listOf(5L, 9L, 1L), ids())
        assertEquals(3, (list.adapter.getItem(1) as TraceCase).currentIndex)
        assertEquals("查看全部系统案例", activity.findViewById<Toolbar>(R.id.toolbar).menu.getItem(1).title)
    }
}
