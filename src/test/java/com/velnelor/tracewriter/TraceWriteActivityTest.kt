/*
 * Drives TraceWriteActivity one case at a time on a phone-sized screen. It covers drawing,
 * confirming groups into trace files, undo, clear, previous, rewrite, share, the service-more
 * button, orientation switching, and leaving by back or up. open assigns the hero only when it
 * differs, then starts the activity with EXTRA_CASE_ID and idles. finished stores a case as
 * complete with a chosen number of files, so it opens on the completion screen. txt finds files
 * through the repository's own folder and naming, and since the pad keeps scale 1 here, touch
 * pixels equal stored points.
 */
package com.velnelor.tracewriter

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipFile

/** A phone-sized screen, on which the portrait pad is taller than wide and keeps scale 1. */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class TraceWriteActivityTest {
    private lateinit var controller: ActivityController<TraceWriteActivity>
    /**
     * Read through the controller each time, so it follows whichever case was opened last.
     */
    private val activity get() = controller.get()
    private val pad get() = activity.findViewById<StrokeView>(R.id.stroke_view)

    /** Opens case [caseId] of hero [heroId], as the list's case click does. */
    private fun open(caseId: Long, heroId: Long = 1L): TraceWriteActivity {
        if (repo().assignedHeroId != heroId) repo().assignHero(heroId)
        val intent = Intent(app(), TraceWriteActivity::class.java).putExtra(TraceWriteActivity.EXTRA_CASE_ID, caseId)
        controller = Robolectric.buildActivity(TraceWriteActivity::class.java, intent).setup()
        idle()
        return activity
    }

    /** Case [caseId] of hero [heroId] stored as finished, with [files] of its groups saved. */
    private fun finished(caseId: Long, heroId: Long, files: Int = 0): TraceCase {
        repo().assignHero(heroId)
        val case = repo().findCase(caseId)!!
        repeat(files) { repo().saveTraceTxt(case, it, shortArrayOf(9, 9, -1, 0, -1, -1)) }
        // currentIndex equal to the group count, together with done, is what makes the case open
        // on its completion screen.
        return case.copy(currentIndex = case.groups.size, done = true).also { repo().updateCase(it) }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    /**
     * One three-point stroke, stored as 20,20,60,40,100,80 followed by -1,0.
     */
    private fun write() = pad.stroke(20f, 20f, 60f, 40f, 100f, 80f)
    private fun txt(caseId: Long, index: Int) = File(repo().caseTxtDir(caseId), repo().txtFileName(repo().findCase(caseId)!!, index))

    @Test
    fun caseShowsItsGroupAndRequirementAndThePadRecordsStrokes() {
        open(1L)
        // Preset 1 has three groups. The first one and its writing requirement are shown.
        assertEquals("第 1 / 3 组", text(R.id.tv_progress))
        assertEquals("天地人", text(R.id.tv_target))
        assertEquals("正常写，尽量正楷书写", text(R.id.tv_writing_requirement))
        assertTrue(visible(R.id.tv_writing_requirement))
        write()
        assertArrayEquals(shortArrayOf(20, 20, 60, 40, 100, 80, -1, 0), pad.trace)

        val user = repo().addCase("自己的字")!!
        open(user.id)
        assertEquals("自己的字", text(R.id.tv_target))
        // A user case has no writing requirement, so that line is hidden.
        assertFalse(visible(R.id.tv_writing_requirement))
    }

    @Test
    fun confirmSavesEachGroupAndTheLastShowsTheCompletion() {
        open(1L)
        // Confirming with an empty pad only shows a toast and writes no file.
        click(R.id.btn_confirm)
        assertEquals("请先在手写板上书写", latestToast())
        assertFalse(txt(1L, 0).exists())

        write()
        click(R.id.btn_confirm)
        val saved = com.alibaba.fastjson.JSON.parseArray(txt(1L, 0).readText()).getJSONObject(0)
        assertEquals("天地人", saved.getString("name"))
        // On confirm, the saved trace gains the closing -1,-1 after the stroke's -1,0.
        assertEquals("[20, 20, 60, 40, 100, 80, -1, 0, -1, -1]", saved.getString("traces"))
        // The file name comes from preset 1's title.
        assertEquals("t_正楷常用字_0.txt", txt(1L, 0).name)
        assertEquals("第 2 / 3 组", text(R.id.tv_progress))
        // After confirming, the next group starts on an empty pad.
        assertFalse(pad.hasStrokes())

        // Two more groups finish the case, and the completion view replaces the writing view with
        // counts of 3 groups and 3 files.
        repeat(2) { write(); click(R.id.btn_confirm) }
        assertTrue(visible(R.id.layout_completion))
        assertFalse(visible(R.id.layout_writing))
        assertEquals(activity.getString(R.string.completion_message), text(R.id.tv_done_summary))
        assertEquals("共 3 组，已生成 3 个轨迹文件", text(R.id.tv_done_stats))
        assertTrue(repo().findCase(1L)!!.done)
    }

    @Test
    fun undoRemovesTheLastStrokeAndClearEmptiesThePad() {
        open(1L)
        // Undo on an empty pad only shows a toast.
        click(R.id.btn_undo)
        assertEquals("暂无笔画可撤销", latestToast())
        pad.stroke(10f, 10f, 30f, 30f)
        write()
        // Undo removes only the last stroke, leaving the earlier 10,10 to 30,30 stroke.
        click(R.id.btn_undo)
        assertArrayEquals(shortArrayOf(10, 10, 30, 30, -1, 0), pad.trace)
        click(R.id.btn_clear)
        assertFalse(pad.hasStrokes())
    }

    @Test
    fun previousSavesTheUnfinishedGroupAndShowsTheSavedTraceOfTheOneBefore() {
        open(1L)
        // Going back from the first group is refused with a toast.
        click(R.id.btn_prev)
        assertEquals("已经是第一组，无法再回退", latestToast())
        write(); click(R.id.btn_confirm)
        // This stroke on group 2 is never confirmed, yet going back still writes it to group 2's
        // file.
        pad.stroke(5f, 5f, 15f, 15f)
        click(R.id.btn_prev)
        assertTrue(txt(1L, 1).exists())
        assertEquals("第 1 / 3 组", text(R.id.tv_progress))
        // The pad then holds group 1's saved trace, including its end marker.
        assertArrayEquals(repo().loadTraceTxt(repo().findCase(1L)!!, 0), pad.trace)

        finished(2L, heroId = 2L, files = 3)
        open(2L, heroId = 2L)
        assertTrue(visible(R.id.layout_completion))
        // From the completion screen, going back reopens the last group, 3 of 3, with its saved
        // trace loaded.
        click(R.id.btn_prev_done)
        assertTrue(visible(R.id.layout_writing))
        assertEquals("第 3 / 3 组", text(R.id.tv_progress))
        assertArrayEquals(shortArrayOf(9, 9, -1, 0, -1, -1), pad.trace)
    }

    @Test
    fun rewriteDeletesTheTraceFilesAndStartsAgain() {
        finished(2L, heroId = 2L, files = 3)
        open(2L, heroId = 2L)
        // Rewrite deletes every trace file of the case and sets its progress back to the first
        // group.
        click(R.id.btn_rewrite)
        assertTrue(repo().listTxtFiles(repo().findCase(2L)!!).isEmpty())
        assertEquals("第 1 / 3 组", text(R.id.tv_progress))
        assertEquals(0, repo().findCase(2L)!!.currentIndex)
    }

    @Test
    fun shareOffersTheZipThroughTheFileProviderOrSaysThereIsNothing() {
        finished(3L, heroId = 3L)
        open(3L, heroId = 3L)
        // A finished case with no files has nothing to share, so a toast is shown and no activity
        // is started.
        click(R.id.btn_share)
        assertEquals("没有可分享的轨迹文件", latestToast())
        assertNull(nextStarted())

        repo().saveTraceTxt(repo().findCase(3L)!!, 0, shortArrayOf(1, 1, -1, 0, -1, -1))
        click(R.id.btn_share)
        // Sharing starts a chooser wrapping ACTION_SEND of a zip, with read permission granted and
        // a content URI from the app's FileProvider authority.
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.velnelor.tracewriter.fileprovider", uri.authority)
        // file_paths names the cache folder tracewriter/ as "tracewriter"
        ZipFile(File(app().cacheDir, uri.path!!)).use {
            // The zip holds only the one saved file, named from preset 3's title.
            assertEquals(listOf("t_正楷古诗_0.txt"), it.entries().toList().map { e -> e.name })
        }
    }

    @Test
    fun serviceMoreAddsTheServicePresetsAndTheListShowsThem() {
        finished(5L, heroId = 5L)
        // The list is built first so that it exists behind the writer and can show the result on
        // resume.
        val list = Robolectric.buildActivity(TraceListActivity::class.java).setup()
        open(5L, heroId = 5L)
        click(R.id.btn_service_more)
        // Service-more reports the hero id and the new case count, then closes the writer.
        assertEquals("已为英雄 5 追加案例，当前共 3 条", latestToast())
        assertTrue(activity.isFinishing)
        list.pause().resume()
        val cases = list.get().findViewById<android.widget.ListView>(R.id.list_cases).adapter
        assertEquals(listOf(5L, 9L, 1L), (0 until cases.count).map { cases.getItemId(it) })
    }

    @Test
    fun orientationMenuTurnsTheScreenWithoutRecreatingAndThePadKeepsItsTrace() {
        open(1L)
        write()
        // The trace is captured before rotating so it can be compared afterwards.
        val trace = pad.trace
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals("切横屏", menu.getItem(0).title)
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        // The menu item requests sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)

        val before = activity
        RuntimeEnvironment.setQualifiers("+land")
        // The configuration change is delivered to the running activity. assertSame then shows it
        // was handled in place rather than by recreating the activity.
        controller.configurationChange(app().resources.configuration)
        idle()
        assertSame(before, controller.get())
        assertTrue(visible(R.id.btn_confirm_land))
        assertFalse(visible(R.id.btn_confirm))
        // In landscape, the separate confirm button shows and the pad's scale changes, while the
        // stored trace stays the same.
        assertNotEquals(1f, pad.scale)
        assertArrayEquals(trace, pad.trace)
        assertEquals("切竖屏", activity.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).title)
    }

    @Test
    fun backAndUpSaveTheUnfinishedGroupAndClose() {
        open(1L)
        write()
        // Back saves the unconfirmed group to file 0 without advancing progress, then finishes.
        activity.onBackPressed()
        assertTrue(txt(1L, 0).exists())
        assertEquals(0, repo().findCase(1L)!!.currentIndex)
        assertTrue(activity.isFinishing)

        // The file is deleted first so the next check proves that up writes it again.
        txt(1L, 0).delete()
        open(1L)
        write()
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(txt(1L, 0).exists())
        assertTrue(activity.isFinishing)
    }
}
