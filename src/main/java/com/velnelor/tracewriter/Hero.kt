/*
 * Reads the hero list from the bundled heroes.json asset, turns each JSON object into an immutable
 * Hero and keeps the id-sorted result in a companion-level cache. Both loadAll and hero go through
 * that cache, so the asset is read only when it is still empty. A failed load is cached as an
 * empty list, and later calls do not retry it.
 */
package com.velnelor.tracewriter

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

/**
 * 英雄数据模型，从 assets/heroes.json 加载。
 */
data class Hero(
    val id: Long,
    val title: String,
    val imageName: String,
    val fileName: String,
    val caseId: Long,
    val caseTitle: String,
    val groupsCount: Int
) {
    /**
     * The asset path is derived from fileName, so a fileName of "a.png" gives "heroes/a.png".
     */
    val assetPath: String
        get() = "heroes/$fileName"

    companion object {
        /**
         * 从 assets/heroes.json 加载全部数据（按 id 排序，结果会被缓存）
         */
        fun loadAll(context: Context): List<Hero> {
            // On a cache hit the stored list is returned without opening the asset.
            heroesCache?.let { return it }
            val list: List<Hero> = try {
                val json = context.assets.open("heroes.json").bufferedReader().use { it.readText() }
                val raw = JSON.parseArray(json)
                if (raw == null) {
                    emptyList()
                } else {
                    // If any element is not an object, the cast throws, the catch below runs, and
                    // the whole list ends up empty.
                    raw.map { obj ->
                        val item = obj as JSONObject
                        // A missing string field becomes "" and a missing number becomes 0, so a
                        // partial entry still builds a Hero.
                        Hero(
                            id = item.getLongValue("id"),
                            title = item.getString("title") ?: "",
                            imageName = item.getString("imageName") ?: "",
                            fileName = item.getString("fileName") ?: "",
                            caseId = item.getLongValue("caseId"),
                            caseTitle = item.getString("caseTitle") ?: "",
                            groupsCount = item.getIntValue("groupsCount")
                        )
                    }.sortedBy { it.id }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
            // This also caches the empty list from the catch branch.
            heroesCache = list
            return list
        }

        /**
         * This is a linear search of the sorted list and returns null for an unknown id. With
         * duplicate ids, the stable sort keeps file order, so the earlier entry wins.
         */
        fun hero(context: Context, id: Long): Hero? =
            loadAll(context).find { it.id == id }

        @Volatile
        private var heroesCache: List<Hero>? = null
    }
}
