/*
 * Keeps the list of trace cases in a JSON file under app storage, merging presets read from the
 * bundled preset_cases.json asset with cases the user adds. A hero id and per-hero extra preset
 * ids, both in shared preferences, decide which presets the list keeps: loadCases filters them,
 * and rebuildCases adds or drops them when a hero is assigned, while user cases pass through both
 * unchanged. Most mutators read the current list through currentCases, change it, and rewrite the
 * whole file with saveCases. Each case also owns a directory of per-group trace txt files, named
 * from its title or first group, which zipTxts can bundle for export.
 */
package com.velnelor.tracewriter

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class TraceCaseRepository(private val context: Context) {

    /**
     * Each access calls mkdirs, so the directory exists before any file under it is used.
     */
    private val rootDir: File
        get() = File(context.filesDir, "tracewriter").also { it.mkdirs() }

    private val dataFile: File get() = File(rootDir, "testcases.json")
    private val prefs
        get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 每个用例的单组轨迹 txt 存放在独立目录 */
    fun caseTxtDir(caseId: Long): File =
        File(rootDir, "txt/tc_$caseId").also { it.mkdirs() }

    /**
     * A stored value of 0 or less, including the default when the key is absent, reads as no hero
     * (null).
     */
    val assignedHeroId: Long?
        get() = prefs.getLong(KEY_SELECTED_HERO_ID, 0L).takeIf { it > 0L }

    private fun setAssignedHeroId(heroId: Long) {
        prefs.edit().putLong(KEY_SELECTED_HERO_ID, heroId).apply()
    }

    private fun getExtraPresetIds(heroId: Long): List<Long> {
        // Extras are one JSON object keyed by hero id as text, e.g. {"5":[9,1]}. A missing key,
        // bad JSON or a non-number entry gives an empty list.
        val text = prefs.getString(KEY_EXTRA_PRESETS, null) ?: return emptyList()
        return runCatching {
            val obj = JSON.parseObject(text) ?: return emptyList()
            val arr = obj.getJSONArray(heroId.toString()) ?: return emptyList()
            arr.map { it.toString().toLong() }
        }.getOrElse { it.printStackTrace(); emptyList() }
    }

    private fun setExtraPresetIds(heroId: Long, ids: List<Long>) {
        // If the stored JSON cannot be parsed, a fresh object replaces it, so entries for other
        // heroes are lost on this write.
        val obj = runCatching {
            prefs.getString(KEY_EXTRA_PRESETS, null)?.let { JSON.parseObject(it) }
        }.getOrNull() ?: JSONObject()
        obj[heroId.toString()] = ids
        prefs.edit().putString(KEY_EXTRA_PRESETS, obj.toJSONString()).apply()
    }

    /**
     * With a hero set, the hero's own id comes first, then its extras without repeats: hero 5 with
     * extras [9, 1] gives [5, 9, 1]. With no hero, every preset id is allowed.
     */
    private fun assignedPresetIds(assignedHeroId: Long?): List<Long> {
        if (assignedHeroId == null || assignedHeroId <= 0L) {
            return loadPresetCases().map { it.id }
        }
        val ids = mutableListOf(assignedHeroId)
        getExtraPresetIds(assignedHeroId).forEach { if (!ids.contains(it)) ids.add(it) }
        return ids
    }

    /**
     * Assigned presets come first, in assignedPresetIds order. Each is taken from the stored list
     * when present, so its progress survives, otherwise from the asset. User cases (ids not among
     * presets) follow in stored order, and ids found in neither source are dropped.
     */
    private fun rebuildCases(heroId: Long): MutableList<TraceCase> {
        val presets = loadPresetCases()
        val presetIds = presets.map { it.id }.toSet()
        val stored = readStoredCases()
        val userCases = stored.filter { it.id !in presetIds }
        val assigned = assignedPresetIds(heroId).mapNotNull { id ->
            stored.firstOrNull { it.id == id } ?: presets.firstOrNull { it.id == id }
        }
        return (assigned + userCases).toMutableList()
    }

    fun assignHero(heroId: Long) {
        setAssignedHeroId(heroId)
        saveCases(rebuildCases(heroId))
    }

    fun assignServiceExtraCases(): List<TraceCase> {
        // Without a hero this only loads the stored list unchanged.
        val heroId = assignedHeroId ?: return loadCases(null)
        val extra = getExtraPresetIds(heroId).toMutableList()
        // The hero's own id is skipped because it already leads the list. For example, hero 9 with
        // no extras stores [1].
        SERVICE_EXTRA_PRESET_IDS.forEach { if (it != heroId && !extra.contains(it)) extra.add(it) }
        setExtraPresetIds(heroId, extra)
        return rebuildCases(heroId).also { saveCases(it) }
    }

    /**
     * Read from assets on every call; any read or parse failure yields an empty list.
     */
    fun loadPresetCases(): List<TraceCase> {
        return runCatching {
            context.assets.open("preset_cases.json").bufferedReader().use {
                JSON.parseArray(it.readText())?.parseCases() ?: emptyList()
            }
        }.getOrElse { it.printStackTrace(); emptyList() }
    }

    private fun currentCases(): List<TraceCase> = loadCases(assignedHeroId)

    fun loadCases(assignedHeroId: Long? = null): List<TraceCase> {
        // First run: seed the file with the hero's presets. If there are none, nothing is written,
        // so the next call tries seeding again.
        if (!dataFile.exists()) {
            val presets = presetsForHero(assignedHeroId)
            if (presets.isEmpty()) return mutableListOf()
            saveCases(presets)
            return presets.toMutableList()
        }
        // Once the file exists, even as an empty array after deleteAllCases, presets are not
        // seeded again here; assignHero or restorePresetCases bring them back.
        val stored = readStoredCases()
        if (assignedHeroId == null || assignedHeroId <= 0L) return stored

        // 英雄已绑定后，系统用例只保留分配给该英雄的预设，用户自建用例保持不变
        val presetIds = loadPresetCases().map { it.id }.toSet()
        val allowedPresetIds = assignedPresetIds(assignedHeroId).toSet()
        val keptPresets = stored.filter { it.id in presetIds && it.id in allowedPresetIds }
        val userCases = stored.filter { it.id !in presetIds }
        val normalized = (keptPresets + userCases).toMutableList()
        // The file is rewritten only when filtering changed the list, so plain reads leave it
        // untouched.
        if (normalized != stored) saveCases(normalized)
        return normalized
    }

    private fun readStoredCases(): MutableList<TraceCase> {
        return runCatching {
            // A malformed file, or an entry without id (the !! throws), makes the whole read
            // return an empty list.
            JSON.parseArray(dataFile.readText())?.parseCases() ?: mutableListOf()
        }.getOrElse { it.printStackTrace(); mutableListOf() }
    }

    /**
     * A missing title becomes empty and missing groups become an empty list. Missing currentIndex
     * or done default to 0 and false.
     */
    private fun JSONArray.parseCases(): MutableList<TraceCase> = map { element ->
        val obj = element as JSONObject
        TraceCase(
            id = obj.getLong("id")!!,
            title = obj.getString("title") ?: "",
            groups = (obj.getJSONArray("groups") ?: JSONArray()).map { it.toString() }.toMutableList(),
            currentIndex = obj.getIntValue("currentIndex"),
            done = obj.getBooleanValue("done")
        )
    }.toMutableList()

    private fun presetsForHero(assignedHeroId: Long?): List<TraceCase> {
        val presets = loadPresetCases()
        if (assignedHeroId == null || assignedHeroId <= 0L) return presets
        return assignedPresetIds(assignedHeroId).mapNotNull { id ->
            presets.firstOrNull { it.id == id }
        }
    }

    /**
     * Returns every asset preset in asset order, swapping in the current list's copy so progress
     * shows for presets still kept.
     */
    fun loadAllSystemCases(): List<TraceCase> {
        val presets = loadPresetCases()
        val current = currentCases().associateBy { it.id }
        return presets.map { current[it.id] ?: it }
    }

    /**
     * Falls back to the asset, so a preset filtered out of the current list is still found, with
     * fresh progress.
     */
    fun findCase(caseId: Long): TraceCase? =
        currentCases().firstOrNull { it.id == caseId } ?: loadPresetCases().firstOrNull { it.id == caseId }

    /**
     * User cases and saved progress come from the list filtered by the stored hero, while the
     * preset set comes from the hero passed in. A preset missing from the current list returns
     * with fresh progress.
     */
    fun restorePresetCases(assignedHeroId: Long? = null): List<TraceCase> {
        val presetIds = loadPresetCases().map { it.id }.toSet()
        val current = currentCases()
        val userCases = current.filter { it.id !in presetIds }
        val currentPresetById = current.filter { it.id in presetIds }.associateBy { it.id }
        val presets = presetsForHero(assignedHeroId).map { preset ->
            currentPresetById[preset.id] ?: preset
        }
        val merged = (presets + userCases).toMutableList()
        saveCases(merged)
        return merged
    }

    /**
     * The lock covers only this write. The list passed in fully replaces the stored file.
     */
    @Synchronized
    fun saveCases(cases: List<TraceCase>) {
        val arr = JSONArray()
        for (c in cases) {
            arr.add(JSONObject().apply {
                put("id", c.id)
                put("title", c.title)
                put("groups", c.groups)
                put("currentIndex", c.currentIndex)
                put("done", c.done)
            })
        }
        dataFile.writeText(arr.toJSONString())
    }

    /** 按换行拆分添加用例，每行一组 */
    fun addCase(input: String): TraceCase? {
        val groups = splitGroups(input)
        if (groups.isEmpty()) return null
        val list = currentCases().toMutableList()
        // Ids start at the current time in milliseconds and are bumped by one until unique in the
        // list. The raw input, newlines included, becomes the title.
        var id = System.currentTimeMillis()
        while (list.any { it.id == id }) id++
        val case = TraceCase(id, input, groups)
        list.add(case)
        saveCases(list)
        return case
    }

    fun updateCase(updated: TraceCase) {
        val list = currentCases().toMutableList()
        val idx = list.indexOfFirst { it.id == updated.id }
        // An unknown id is appended rather than ignored.
        if (idx >= 0) list[idx] = updated else list.add(updated)
        saveCases(list)
    }

    fun deleteCase(caseId: Long) {
        // caseTxtDir recreates the directory just before it is deleted, so this also runs when no
        // txt was ever saved.
        caseTxtDir(caseId).deleteRecursively()
        val list = currentCases().toMutableList()
        list.removeAll { it.id == caseId }
        saveCases(list)
    }

    /** 删除所有测试用例及其全部单组轨迹 txt */
    fun deleteAllCases() {
        File(rootDir, "txt").deleteRecursively()
        saveCases(emptyList())
    }

    fun restorePresetCases(): List<TraceCase> = restorePresetCases(assignedHeroId)

    /**
     * Mutates the passed object in place before saving, so callers holding it see the reset too.
     */
    fun resetCase(caseItem: TraceCase) {
        caseTxtDir(caseItem.id).deleteRecursively()
        caseItem.currentIndex = 0
        caseItem.done = false
        updateCase(caseItem)
    }

    // ---- 单组轨迹 txt：每组一个独立文件，内容为 JSON 数组 ----

    /**
     * txt 内容为 JSON 数组：[{"name":"组名","traces":"[3600, 3620, ...]"}]
     */
    fun saveTraceTxt(caseItem: TraceCase, groupIndex: Int, trace: ShortArray): File {
        // groupIndex must be a valid index into groups, otherwise this throws. The trace is stored
        // as a string such as [3600, 3620] inside the JSON, and any earlier file for the group is
        // overwritten.
        val groupName = caseItem.groups[groupIndex]
        val item = JSONObject().apply {
            put("name", groupName)
            put("traces", trace.joinToString(", ", prefix = "[", postfix = "]"))
        }
        val jsonArray = JSONArray().apply { add(item) }
        val file = File(caseTxtDir(caseItem.id), txtFileName(caseItem, groupIndex))
        file.writeText(jsonArray.toJSONString())
        return file
    }

    /**
     * The name is derived from the current title and groups, so after either changes, a file saved
     * under the old name is not found. A missing file, an empty array or bad JSON gives null, and
     * only the first element is read.
     */
    fun loadTraceTxt(caseItem: TraceCase, groupIndex: Int): ShortArray? {
        val file = File(caseTxtDir(caseItem.id), txtFileName(caseItem, groupIndex))
        if (!file.exists()) return null
        return runCatching {
            val arr = JSON.parseArray(file.readText()) ?: return null
            if (arr.isEmpty()) return null
            val traces = JSON.parseArray(arr.getJSONObject(0).getString("traces")) ?: return null
            ShortArray(traces.size) { traces.getShortValue(it) }
        }.getOrElse { it.printStackTrace(); null }
    }

    fun txtFileName(caseItem: TraceCase, groupIndex: Int): String =
        "${fileBaseName(caseItem)}_$groupIndex.txt"

    /**
     * Sorting is by plain name, so group _10 comes before _2.
     */
    fun listTxtFiles(caseItem: TraceCase): List<File> =
        caseTxtDir(caseItem.id).listFiles()?.sortedBy { it.name } ?: emptyList()

    /** 清理文件名非法字符 */
    private fun sanitize(s: String): String =
        s.replace(Regex("[^\\u4e00-\\u9fa5A-Za-z0-9_-]"), "_").ifEmpty { "case" }

    /**
     * txt / zip 文件主干名（整个用例共用一个前缀，每组通过 _<组序号>.txt 区分）：
     * - 清理后的标题不超过 24 字符：`t_<用例名>`
     * - 否则：`t_<首组名前12字>等<总组数>组`
     */
    private fun fileBaseName(caseItem: TraceCase): String {
        // Each character outside CJK ideographs, ASCII letters, digits, underscore and hyphen
        // becomes one underscore, so the length is unchanged. For example, title "ab cd" gives
        // t_ab_cd, and group 2 is saved as t_ab_cd_2.txt.
        val title = sanitize(caseItem.title)
        return if (title.length <= MAX_TITLE_IN_FILENAME) {
            "t_$title"
        } else {
            // For long titles, the first group's sanitized text is cut to 12 characters and the
            // group count is appended. Three groups give t_<head>等3组.
            val head = sanitize(caseItem.groups.firstOrNull().orEmpty()).take(MAX_FIRST_GROUP_IN_FILENAME)
                .ifEmpty { "case" }
            "t_${head}等${caseItem.groups.size}组"
        }
    }

    /** 打包用例的所有组 txt 为一个 zip，便于导出 */
    fun zipTxts(caseItem: TraceCase): File {
        // Written under cacheDir with the case id appended, so cases sharing a base name get
        // separate zips. A previous zip of the same case is overwritten.
        val zipFile = File(context.cacheDir, "tracewriter/${fileBaseName(caseItem)}_${caseItem.id}.zip").also {
            it.parentFile?.mkdirs()
        }
        ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
            for (f in listTxtFiles(caseItem)) {
                // Entries are flat file names, in listTxtFiles order.
                zos.putNextEntry(ZipEntry(f.name))
                FileInputStream(f).use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
        return zipFile
    }

    companion object {
        /** 标题不超过此长度时直接以标题命名，否则走「首组等N组」命名 */
        private const val MAX_TITLE_IN_FILENAME = 24
        /** 文件名中取首组前多少个字 */
        private const val MAX_FIRST_GROUP_IN_FILENAME = 12
        private const val PREFS_NAME = "tracewriter"
        private const val KEY_SELECTED_HERO_ID = "selectedHeroId"
        private const val KEY_EXTRA_PRESETS = "serviceExtraPresetIDsByHero"
        /** 服务附加加载的预设用例 ID */
        private val SERVICE_EXTRA_PRESET_IDS = listOf(9L, 1L)

        /** 按换行拆分，去除空行，每行一组 */
        fun splitGroups(input: String): MutableList<String> {
            // "a\n\n b " gives [a, b]. Input that is only blank lines gives an empty list, which
            // addCase rejects by returning null.
            return input.lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toMutableList()
        }
    }
}
