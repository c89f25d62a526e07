/*
 * Runs one handwriting capture session for a single case, which is loaded from TraceCaseRepository
 * by the id passed in the intent. The user works through the case's groups one at a time.
 * StrokeView holds the current drawing, and each confirmed or abandoned drawing is saved as a txt
 * trace under its group index. The case's currentIndex and done flag are persisted after every
 * move, and updateUi switches between the writing and completion layouts from that state.
 * Previous, back and home all save the current drawing before they leave it. The layout of the
 * confirm buttons follows the screen orientation.
 */
package com.velnelor.tracewriter

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

/**
 * The caseItem field stays null only if the lookup fails, and the activity finishes in that case,
 * so later handlers return early when it is null.
 */
class TraceWriteActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_CASE_ID = "extra_case_id"
        /**
         * This id is used only to find the orientation menu item again in onPrepareOptionsMenu and
         * onOptionsItemSelected.
         */
        private const val MENU_TOGGLE_ORIENTATION = 2001
    }

    private lateinit var repository: TraceCaseRepository
    private lateinit var strokeView: StrokeView
    private var caseItem: TraceCase? = null
    /**
     * This flag becomes true once StrokeView has been given a non-zero measured size, and nothing
     * sets it back to false.
     */
    private var strokeViewReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trace_write)

        setSupportActionBar(findViewById(R.id.toolbar))
        TransparentStatusBar.enable(this)
        val initialLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        TransparentStatusBar.updateStatusBarForOrientation(this, initialLandscape)
        TransparentStatusBar.padBottomWithNavigationBars(findViewById(R.id.content_container))
        supportActionBar?.apply {
            title = "手写轨迹采集"
            setDisplayHomeAsUpEnabled(true)
        }

        repository = TraceCaseRepository(this)
        // A missing extra gives -1, and the activity closes whenever findCase returns null for the
        // id.
        val caseId = intent.getLongExtra(EXTRA_CASE_ID, -1L)
        caseItem = repository.findCase(caseId)

        if (caseItem == null) {
            Toast.makeText(this, "测试案例不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        strokeView = findViewById(R.id.stroke_view)

        findViewById<Button>(R.id.btn_confirm).setOnClickListener { onConfirm() }
        findViewById<Button>(R.id.btn_confirm_land).setOnClickListener { onConfirm() }
        findViewById<Button>(R.id.btn_undo).setOnClickListener { onUndo() }
        findViewById<Button>(R.id.btn_clear).setOnClickListener { onClear() }
        findViewById<Button>(R.id.btn_share).setOnClickListener { onShare() }
        findViewById<Button>(R.id.btn_rewrite).setOnClickListener { onRewrite() }
        findViewById<Button>(R.id.btn_prev).setOnClickListener { onPrev() }
        findViewById<Button>(R.id.btn_prev_done).setOnClickListener { onPrev() }
        findViewById<Button>(R.id.btn_service_more).setOnClickListener { onServiceMore() }
        // The button layout starts from the current orientation, and onConfigurationChanged
        // applies it again later.
        updateActionButtonsLayout(initialLandscape)

        updateUi()
    }

    /**
     * This method does nothing while the writing layout is hidden, because the view has no size to
     * take then. The post defers the size check until after layout. If the width or height is
     * still zero, the flag stays false and the next updateUi call retries.
     */
    private fun ensureStrokeViewReady() {
        if (strokeViewReady) return
        val writing = findViewById<View>(R.id.layout_writing)
        if (writing.visibility != View.VISIBLE) return
        strokeView.post {
            if (strokeView.width > 0 && strokeView.height > 0) {
                strokeView.setSize(strokeView.width, strokeView.height)
                strokeViewReady = true
            }
        }
    }

    private fun updateUi() {
        val c = caseItem ?: return
        // An index past the last group counts as completion, so the case is marked done and
        // persisted here even if no call set done itself.
        if (c.done || c.currentIndex >= c.groups.size) {
            c.done = true
            repository.updateCase(c)
            findViewById<View>(R.id.layout_writing).visibility = View.GONE
            findViewById<View>(R.id.layout_completion).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_done_summary).text = getString(R.string.completion_message)
            findViewById<TextView>(R.id.tv_done_stats).text =
                "共 ${c.groups.size} 组，已生成 ${repository.listTxtFiles(c).size} 个轨迹文件"
            return
        }

        findViewById<View>(R.id.layout_writing).visibility = View.VISIBLE
        findViewById<View>(R.id.layout_completion).visibility = View.GONE
        findViewById<TextView>(R.id.tv_progress).text =
            "第 ${c.currentIndex + 1} / ${c.groups.size} 组"
        findViewById<TextView>(R.id.tv_target).text = c.groups[c.currentIndex]
        updateRequirementHint(c)
        // With 5 groups and currentIndex 4, both confirm buttons read "完成最后一组".
        val confirmText = if (c.currentIndex == c.groups.size - 1) "完成最后一组" else "确认并写下一组"
        findViewById<Button>(R.id.btn_confirm).text = confirmText
        findViewById<Button>(R.id.btn_confirm_land).text = confirmText
        findViewById<Button>(R.id.btn_prev).isEnabled = c.currentIndex > 0
        ensureStrokeViewReady()
    }

    private fun updateRequirementHint(c: TraceCase) {
        val requirement = WritingRequirements.forCase(c.id)
        val tv = findViewById<TextView>(R.id.tv_writing_requirement)
        tv.visibility = if (requirement != null) View.VISIBLE else View.GONE
        tv.text = requirement ?: ""
    }

    private fun onConfirm() {
        val c = caseItem ?: return
        if (c.done || c.currentIndex >= c.groups.size) {
            return
        }

        // The end marker is added to the trace before the check below, so the trace that gets
        // saved already ends with it.
        strokeView.appendTraceEnd()
        val trace = strokeView.getTrace()
        // 只检查偶数下标，值不为 -1 即视为有真实的点
        if (!(trace.indices step 2).any { trace[it].toInt() != -1 }) {
            Toast.makeText(this, "请先在手写板上书写", Toast.LENGTH_SHORT).show()
            return
        }

        // The trace is saved under the index before the increment. With 3 groups at index 2, group
        // 2 is saved, the index becomes 3, and the done branch is taken.
        repository.saveTraceTxt(c, c.currentIndex, trace)
        c.currentIndex += 1
        if (c.currentIndex >= c.groups.size) {
            c.done = true
            repository.updateCase(c)
            strokeView.clearTraceView()
            updateUi()
            return
        }

        repository.updateCase(c)
        // updateUi has to run before the trace is restored, because it makes the writing layout
        // visible and starts the size setup.
        updateUi() // sets strokeView size

        // 如果下一组已有轨迹，恢复显示
        val savedTrace = repository.loadTraceTxt(c, c.currentIndex)
        if (savedTrace != null) {
            strokeView.setTrace(savedTrace)
        } else {
            strokeView.clearTraceView()
        }
    }

    private fun onUndo() {
        if (!strokeView.undoStroke()) {
            Toast.makeText(this, "暂无笔画可撤销", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onClear() {
        strokeView.clearTraceView()
        Toast.makeText(this, "已清空，请重新书写", Toast.LENGTH_SHORT).show()
    }

    private fun onShare() {
        val c = caseItem ?: return
        val zipFile = repository.zipTxts(c)
        // No txt files, a missing zip or an empty one means nothing to share; a zip of no entries
        // still has its end record, so its length alone can't tell.
        if (repository.listTxtFiles(c).isEmpty() || !zipFile.exists() || zipFile.length() == 0L) {
            Toast.makeText(this, "没有可分享的轨迹文件", Toast.LENGTH_SHORT).show()
            return
        }

        // The authority has to match the one the FileProvider is declared with, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", zipFile)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            // This flag lets the chosen receiving app read the zip through the content uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "分享轨迹 zip"))
    }

    private fun onRewrite() {
        val c = caseItem ?: return
        repository.resetCase(c)
        strokeView.clearTraceView()
        // Redrawing from the reset case brings back the writing layout if resetCase cleared the
        // done flag or the index.
        updateUi()
    }

    private fun onServiceMore() {
        // After the extra cases are assigned, the activity closes and does not return to this
        // case.
        val list = repository.assignServiceExtraCases()
        Toast.makeText(
            this,
            "已为英雄 ${repository.assignedHeroId} 追加案例，当前共 ${list.size} 条",
            Toast.LENGTH_SHORT
        ).show()
        finish()
    }

    /**
     * The blank-canvas check comes before appendTraceEnd, so an untouched group never gets an
     * end-marker-only file. Completed cases are skipped because no group is being written.
     */
    private fun saveCurrentGroupIfDirty() {
        val c = caseItem ?: return
        if (c.done || c.currentIndex >= c.groups.size) return
        val trace = strokeView.getTrace()
        if (!(trace.indices step 2).any { trace[it].toInt() != -1 }) return
        strokeView.appendTraceEnd()
        repository.saveTraceTxt(c, c.currentIndex, strokeView.getTrace())
    }

    private fun onPrev() {
        val c = caseItem ?: return

        saveCurrentGroupIfDirty()

        // While writing, this steps back one group. After completion it jumps to the last group:
        // with 4 groups that is index 3. At index 0 the target is -1, which is refused below.
        val targetIndex = when {
            !c.done && c.currentIndex < c.groups.size -> c.currentIndex - 1
            else -> c.groups.size - 1
        }

        if (targetIndex < 0) {
            Toast.makeText(this, "已经是第一组，无法再回退", Toast.LENGTH_SHORT).show()
            return
        }

        c.currentIndex = targetIndex
        // Clearing done is what makes updateUi show the writing layout again for a completed case.
        c.done = false
        repository.updateCase(c)
        updateUi() // sets strokeView size

        // 显示该组已保存的轨迹
        val savedTrace = repository.loadTraceTxt(c, targetIndex)
        if (savedTrace != null) {
            strokeView.setTrace(savedTrace)
        } else {
            strokeView.clearTraceView()
            // The canvas is cleared so the drawing from the group just left does not stay on
            // screen.
            Toast.makeText(this, "上一组暂无已保存的轨迹", Toast.LENGTH_SHORT).show()
        }
    }

    // ========= 横竖屏 =========

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val label = if (isLandscape) "切竖屏" else "切横屏"
        // The label names the orientation the user would switch to, not the current one.
        menu.add(0, MENU_TOGGLE_ORIENTATION, 0, label)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item = menu.findItem(MENU_TOGGLE_ORIENTATION)
        item?.let {
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            // The title is refreshed every time the menu is shown, because the orientation may
            // have changed since onCreateOptionsMenu.
            it.title = if (isLandscape) "切竖屏" else "切横屏"
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_TOGGLE_ORIENTATION -> { toggleOrientation(); true }
            // The current drawing is saved before finishing, as onBackPressed also does.
            android.R.id.home -> { saveCurrentGroupIfDirty(); finish(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun toggleOrientation() {
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // SENSOR_LANDSCAPE lets either landscape direction follow the device, while the way back
        // is fixed to portrait.
        requestedOrientation = if (isLandscape) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    /**
     * Android calls this instead of recreating the activity only for changes the activity declares
     * it handles. In that case caseItem and the drawing stay in memory.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        TransparentStatusBar.updateStatusBarForOrientation(this, isLandscape)
        updateActionButtonsLayout(isLandscape)
        // 刷新菜单标题
        invalidateOptionsMenu()
        // Only a re-layout is requested here. strokeViewReady remains true, so setSize is not
        // called again for the new dimensions.
        strokeView.requestLayout()
    }

    private fun updateActionButtonsLayout(isLandscape: Boolean) {
        // If either confirm button is missing from the inflated layout, nothing is changed.
        val btnConfirm = findViewById<Button>(R.id.btn_confirm) ?: return
        val btnConfirmLand = findViewById<Button>(R.id.btn_confirm_land) ?: return
        if (isLandscape) {
            btnConfirm.visibility = View.GONE
            btnConfirmLand.visibility = View.VISIBLE
        } else {
            btnConfirm.visibility = View.VISIBLE
            btnConfirmLand.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        // The current drawing is saved before the default back handling finishes the activity.
        saveCurrentGroupIfDirty()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The status bar is returned to its portrait styling when the activity is destroyed.
        TransparentStatusBar.updateStatusBarForOrientation(this, false)
    }
}
