/*
 * Tests TraceCaseRepository against the app's stored data. It covers which cases exist after
 * assigning heroes, adding, deleting and restoring cases, and how trace files are named, saved,
 * read back and zipped. In every check here, the preset seeded for hero N has case id N, and user
 * cases are kept across hero assignments. JUnit builds a new test instance, and so a new
 * repository, for each test.
 */
package com.velnelor.tracewriter

import com.alibaba.fastjson.JSON
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class TraceCaseRepositoryTest {
    private val repository = repo()

    @Test
    fun assigningAHeroSeedsOnlyItsPresetAndKeepsProgressAndUserCases() {
        repository.assignHero(4L)
        assertEquals(listOf(4L), repository.loadCases(4L).map { it.id })
        val user = repository.addCase("甲\n乙")!!
        // Gives the preset some progress so the reassignment below can show that it survives.
        repository.updateCase(repository.findCase(4L)!!.copy(currentIndex = 2))

        // Assigning the same hero again neither resets currentIndex 2 nor drops the user case.
        repository.assignHero(4L)
        val cases = repository.loadCases(4L)
        assertEquals(listOf(4L, user.id), cases.map { it.id })
        assertEquals(2, cases[0].currentIndex)
    }

    @Test
    fun loadCasesDropsPresetsNotAssignedButKeepsUserCases() {
        // Presets 1 to 3 are stored directly. loadCases(2L) keeps only preset 2 plus the user
        // case, and loadCases(null) afterwards returns that same list.
        repository.saveCases(repository.loadPresetCases().take(3))
        val user = repository.addCase("自建")!!
        assertEquals(listOf(2L, user.id), repository.loadCases(2L).map { it.id })
        assertEquals(listOf(2L, user.id), repository.loadCases(null).map { it.id })
    }

    @Test
    fun restorePresetCasesBringsBackTheHerosPresetsAndKeepsTheirProgress() {
        repository.assignHero(6L)
        repository.updateCase(repository.findCase(6L)!!.copy(currentIndex = 1))
        // Restoring for hero 6 returns only its preset and keeps its progress of 1.
        assertEquals(listOf(6L), repository.restorePresetCases(6L).map { it.id })
        assertEquals(1, repository.findCase(6L)!!.currentIndex)

        repository.deleteCase(6L)
        // Once the preset is deleted, restoring without an argument brings back one case with its
        // progress at 0.
        assertEquals(0, repository.restorePresetCases().single().currentIndex)
    }

    @Test
    fun serviceExtrasFollowTheHerosOwnPresetWithoutRepeatingIt() {
        repository.assignHero(5L)
        // The extras follow the hero's own preset: hero 5 gives 5, 9, 1. Hero 1's preset is
        // already among the extras, so it is not repeated and the result is 1, 9.
        assertEquals(listOf(5L, 9L, 1L), repository.assignServiceExtraCases().map { it.id })
        repository.assignHero(1L)
        assertEquals(listOf(1L, 9L), repository.assignServiceExtraCases().map { it.id })
        repository.assignHero(5L)
        // Switching back to hero 5 gives its preset first and then the extras 9 and 1 again.
        assertEquals(listOf(5L, 9L, 1L), repository.loadCases(5L).map { it.id })
    }

    @Test
    fun addCaseSplitsLinesAndSkipsBlankOnes() {
        // Each line is trimmed, blank and whitespace-only lines are dropped, and \r\n counts as a
        // line break.
        val case = repository.addCase("  第一行 \n\n   \n第二行\r\n第三行")!!
        assertEquals(listOf("第一行", "第二行", "第三行"), case.groups)
        // Text with no non-blank line yields null, and the count check below shows that the
        // earlier case was stored only once.
        assertNull(repository.addCase(" \n\t\n"))
        assertEquals(1, repository.loadCases(null).count { it.id == case.id })
    }

    @Test
    fun deleteCaseRemovesTheCaseAndItsTxtFolder() {
        val case = repository.addCase("一\n二")!!
        repository.saveTraceTxt(case, 0, shortArrayOf(1, 2, -1, 0, -1, -1))
        repository.deleteCase(case.id)
        // A case's trace files live in filesDir/tracewriter/txt/tc_<id>, and deleting the case
        // removes that folder.
        assertFalse(java.io.File(app().filesDir, "tracewriter/txt/tc_${case.id}").exists())
        assertTrue(repository.loadCases(null).none { it.id == case.id })
    }

    @Test
    fun txtNamesUseTheTitleOrTheFirstGroupAndCount() {
        val short = TraceCase(1L, "短 标题", listOf("a"))
        // A short title is used with spaces turned into underscores, a t_ prefix and the group
        // index as suffix.
        assertEquals("t_短_标题_0.txt", repository.txtFileName(short, 0))
        val long = TraceCase(2L, "这是一个非常非常长的标题超过了二十四个字符的限制呀", listOf("第一组文字内容很长很长很长", "二", "三"))
        // For this long title, the first group is used instead, cut to its first 12 characters and
        // followed by 等 and the group count 3.
        assertEquals("t_第一组文字内容很长很长很等3组_2.txt", repository.txtFileName(long, 2))
    }

    @Test
    fun savedTraceReadsBackAndTheZipHoldsEveryTxt() {
        val case = repository.addCase("一\n二")!!
        val trace = shortArrayOf(10, 20, 30, 40, -1, 0, -1, -1)
        val file = repository.saveTraceTxt(case, 1, trace)
        // The file holds a JSON array whose first object carries the group text as name and the
        // shorts as traces.
        val saved = JSON.parseArray(file.readText()).getJSONObject(0)
        assertEquals("二", saved.getString("name"))
        assertEquals("[10, 20, 30, 40, -1, 0, -1, -1]", saved.getString("traces"))
        assertArrayEquals(trace, repository.loadTraceTxt(case, 1))
        // Group 0 has no file yet, so loading it gives null.
        assertNull(repository.loadTraceTxt(case, 0))

        repository.saveTraceTxt(case, 0, trace)
        ZipFile(repository.zipTxts(case)).use { zip ->
            assertEquals(repository.listTxtFiles(case).map { it.name }, zip.entries().toList().map { it.name })
            assertEquals(2, zip.size())
        }
    }
}
