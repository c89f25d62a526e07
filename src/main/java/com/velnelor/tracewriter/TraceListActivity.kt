/*
 * Lists the handwriting test cases for the hero the repository has assigned, and lets the user
 * create, open and delete cases, switch heroes, toggle to all system cases, and see a one-off
 * lucky bag reveal. With no hero assigned, onCreate sends the user to hero selection and finishes
 * before building any views. The `cases` list is the one object the adapter displays.
 * `refreshCases` refills it from the repository, according to `isViewingAllSystemCases` and
 * `assignedHeroId`. `handleIntent` and `onResume` keep the cached hero in step with the
 * repository, so a hero chosen on another screen shows up on return.
 */
package com.velnelor.tracewriter

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity

class TraceListActivity : AppCompatActivity() {
    private lateinit var repository: TraceCaseRepository
    private lateinit var adapter: TraceCaseAdapter
    private val cases = mutableListOf<TraceCase>()
    /**
     * Cached copy of the repository's hero id; onResume compares it with the stored value to
     * notice a hero change made on another screen.
     */
    private var assignedHeroId: Long? = null
    private var hero: Hero? = null
    /**
     * Set only after the adapter and views exist, so onResume's refresh never touches the lateinit
     * adapter on a screen that finished early in onCreate.
     */
    private var contentReady = false
    private var isViewingAllSystemCases = false
    /**
     * Kept so showLuckyBag can skip opening a second dialog and onDestroy can dismiss a showing
     * one.
     */
    private var luckyBagDialog: LuckyBagRevealDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = TraceCaseRepository(this)

        TransparentStatusBar.enable(this)

        // Returning before setContentView means none of the views or the adapter are created for
        // this instance.
        if (repository.assignedHeroId == null) {
            startActivity(Intent(this, HeroSelectionActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_trace_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val addButton = findViewById<Button>(R.id.btn_add_case)
        addButton.setOnClickListener { showNewCaseDialog() }
        TransparentStatusBar.padBottomWithNavigationBars(addButton)

        // The adapter gets this same mutable list, so refreshCases changes it in place and then
        // notifies rather than swapping in a new list.
        adapter = TraceCaseAdapter(this, cases) { openCase(it) }
        findViewById<ListView>(R.id.list_cases).let { caseList ->
            caseList.adapter = adapter
            // Returning true consumes the long press so it does not also count as a tap; the index
            // check guards against a position outside the current list.
            caseList.setOnItemLongClickListener { _, _, position, _ ->
                if (position in cases.indices) {
                    confirmDeleteCase(cases[position])
                }
                true
            }
        }

        // A recreated screen (rotation, restore) has shown its launch's lucky bag already.
        if (savedInstanceState != null) intent.removeExtra(EXTRA_SHOW_LUCKY_BAG)
        handleIntent(intent)
        contentReady = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
        contentReady = true
    }

    private fun handleIntent(intent: Intent) {
        assignedHeroId = repository.assignedHeroId
        // The hero must be set before refreshCases, which picks the empty-list hint from it, and
        // before showLuckyBag, which returns early without one.
        hero = assignedHeroId?.let { Hero.hero(this, it) }
        applyHeroHeader(hero)
        // Any new launch intent resets the screen to the hero's own cases.
        isViewingAllSystemCases = false
        invalidateOptionsMenu()
        refreshCases()
        if (intent.getBooleanExtra(EXTRA_SHOW_LUCKY_BAG, false)) {
            showLuckyBag()
        }
    }

    private fun applyHeroHeader(currentHero: Hero?) {
        val avatar = findViewById<ImageView>(R.id.iv_hero_avatar)
        if (currentHero == null) {
            avatar.visibility = View.GONE
            supportActionBar?.title = "轨迹采集测试"
        } else {
            avatar.visibility = View.VISIBLE
            avatar.contentDescription = currentHero.title
            supportActionBar?.title = null
            // 36 dp in pixels, for example 108 at density 3, with half of it (54f) passed
            // alongside.
            val size = (36 * resources.displayMetrics.density).toInt()
            HeroImageLoader.load(this, currentHero, avatar, size, size / 2f)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_SWITCH_HERO, Menu.NONE, "更换我的英雄")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        val toggleTitle = if (isViewingAllSystemCases) "恢复我的案例" else "查看全部系统案例"
        // Order 1 puts this entry after the hero switch item (order 0); its title follows the
        // current flag, and invalidateOptionsMenu calls rebuild it.
        menu.add(Menu.NONE, MENU_TOGGLE_SYSTEM_CASES, 1, toggleTitle)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_SWITCH_HERO -> {
                switchHero()
                true
            }
            MENU_TOGGLE_SYSTEM_CASES -> {
                toggleSystemCases()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Switches between the hero's own cases and all system cases; leaving the system view restores the presets.
    private fun toggleSystemCases() {
        if (isViewingAllSystemCases) {
            isViewingAllSystemCases = false
            repository.restorePresetCases(assignedHeroId)
            refreshCases()
            Toast.makeText(this, "已回到个人案例列表", Toast.LENGTH_SHORT).show()
        } else {
            isViewingAllSystemCases = true
            refreshCases()
            Toast.makeText(this, "已切换至全部系统案例", Toast.LENGTH_SHORT).show()
        }
        invalidateOptionsMenu()
    }

    override fun onResume() {
        super.onResume()
        val currentHeroId = repository.assignedHeroId
        // The hero changed elsewhere, for example through switchHero, so the header is redrawn and
        // the system view is dropped before the refresh below.
        if (currentHeroId != assignedHeroId) {
            assignedHeroId = currentHeroId
            hero = currentHeroId?.let { Hero.hero(this, it) }
            applyHeroHeader(hero)
            isViewingAllSystemCases = false
            invalidateOptionsMenu()
        }
        if (contentReady) refreshCases()
    }

    override fun onDestroy() {
        luckyBagDialog?.dismiss()
        luckyBagDialog = null
        super.onDestroy()
    }

    private fun refreshCases() {
        // Cleared and refilled on every call, so repeated refreshes never duplicate entries.
        cases.clear()
        if (isViewingAllSystemCases) {
            cases.addAll(repository.loadAllSystemCases())
        } else {
            cases.addAll(repository.loadCases(assignedHeroId))
        }
        adapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.tv_empty).apply {
            text = when {
                // The hint mentions restoring cases from the menu only when a hero is set.
                hero != null -> "暂无测试案例\n点击右下角 + 新建，或通过菜单恢复我的案例"
                else -> "暂无测试案例\n点击右下角 + 新建"
            }
            visibility = if (cases.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun showLuckyBag() {
        val currentHero = hero ?: return
        if (luckyBagDialog?.isShowing == true) return
        luckyBagDialog = LuckyBagRevealDialog(this, currentHero) {
            // Runs when the dialog's callback fires and uses the list as it is then: the first
            // unfinished case, else the first case; for [done, not done] it opens the second.
            val target = cases.firstOrNull { !it.done } ?: cases.firstOrNull()
            if (target != null) {
                openCase(target)
            } else {
                Toast.makeText(this, "暂无可采集案例", Toast.LENGTH_SHORT).show()
            }
        }.also { it.show() }
    }

    /**
     * The force flag is passed to the selection screen; any new choice is picked up by onResume
     * when the user comes back.
     */
    private fun switchHero() {
        startActivity(
            Intent(this, HeroSelectionActivity::class.java)
                .putExtra(HeroSelectionActivity.EXTRA_FORCE_SELECT, true)
        )
    }

    private fun showNewCaseDialog() {
        // Inflated without a parent because the dialog supplies the container through setView.
        val view = layoutInflater.inflate(R.layout.dialog_new_trace_case, null)
        val input = view.findViewById<EditText>(R.id.et_input)
        val dialog = AlertDialog.Builder(this)
            .setTitle("新建手写测试")
            .setMessage("输入/粘贴后续要写的全部文字，每行作为一个测试文本组（换行分隔）")
            .setView(view)
            .setPositiveButton("确认") { d, _ ->
                d.dismiss()
                // Trimming makes whitespace-only input count as empty.
                val text = input.text.toString().trim()
                if (text.isEmpty()) {
                    Toast.makeText(this, "输入内容不能为空", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // A null result means the repository parsed no usable text from the input, which
                // the toast below reports.
                val newCase = repository.addCase(text)
                if (newCase == null) {
                    Toast.makeText(this, "未解析出有效文字，请检查输入", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                refreshCases()
                Toast.makeText(
                    this,
                    "已新增测试案例，共 ${newCase.groups.size} 组测试文本",
                    Toast.LENGTH_SHORT
                ).show()
            }
            .setNegativeButton("取消", null)
            .show()
        // Keeps the soft keyboard open as soon as the dialog shows, so the user can type or paste
        // at once.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    private fun openCase(caseItem: TraceCase) {
        startActivity(
            Intent(this, TraceWriteActivity::class.java)
                .putExtra(TraceWriteActivity.EXTRA_CASE_ID, caseItem.id)
        )
    }

    private fun confirmDeleteCase(caseItem: TraceCase) {
        AlertDialog.Builder(this)
            .setTitle("删除测试案例")
            .setMessage("确定要删除「${caseItem.title}」及其全部已生成的轨迹文件吗？")
            .setPositiveButton("删除") { d, _ ->
                d.dismiss()
                // The list is reloaded from the repository rather than having the item removed
                // locally, so the adapter matches stored data.
                repository.deleteCase(caseItem.id)
                refreshCases()
                Toast.makeText(this, "已删除案例", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    companion object {
        /**
         * Public so other screens can ask this activity to show the lucky bag when they start it.
         */
        const val EXTRA_SHOW_LUCKY_BAG = "extra_show_lucky_bag"
        private const val MENU_SWITCH_HERO = 1001
        private const val MENU_TOGGLE_SYSTEM_CASES = 1002
    }
}
