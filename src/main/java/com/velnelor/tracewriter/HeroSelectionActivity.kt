/*
 * Lets the user pick a hero from a grid, saves the choice through the repository, then plays a
 * centred flip animation before opening TraceListActivity. onCreate skips the picker when a hero
 * is already assigned, unless EXTRA_FORCE_SELECT is set, and finishes when no heroes load.
 * selectedHeroId and isFlipping are shared by the handlers: a pick updates the adapter and the
 * confirm button, while isFlipping blocks later picks and confirms once the transition has begun.
 * The started animators are kept so that onDestroy can cancel them.
 */
package com.velnelor.tracewriter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * 英雄选择页：用户选定一位英雄，确认后分配用例并播放 3D 翻转动画，随后进入列表。
 * 已分配英雄且未强制重选时直接进入列表。
 */
class HeroSelectionActivity : AppCompatActivity() {

    private lateinit var repository: TraceCaseRepository
    private lateinit var gridView: GridView
    private lateinit var btnConfirm: TextView
    private lateinit var adapter: HeroGridAdapter
    private var heroes: List<Hero> = emptyList()
    private var selectedHeroId: Long? = null
    /**
     * Set once the flip starts and never cleared, because the activity finishes soon after.
     */
    private var isFlipping = false
    /**
     * Only the ObjectAnimators are tracked. The backdrop fade and the tile pop use
     * ViewPropertyAnimator and are not tracked.
     */
    private val flipAnimators = mutableListOf<Animator>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = TraceCaseRepository(this)
        TransparentStatusBar.enable(this)
        // 设置窗口背景
        window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_hero_selection))

        val assignedId = repository.assignedHeroId
        val forceSelect = intent.getBooleanExtra(EXTRA_FORCE_SELECT, false)
        // 已绑定英雄且非强制再选 -> 直接进列表
        if (assignedId != null && !forceSelect) {
            // A returning user goes straight to the list, and the lucky bag is not shown.
            goToList(showLuckyBag = false)
            return
        }

        setContentView(R.layout.activity_hero_selection)
        heroes = Hero.loadAll(this)
        if (heroes.isEmpty()) {
            Toast.makeText(this, "英雄资源缺失，请检查 assets/heroes.json", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // On a forced reselect the current hero starts out selected, so the user can confirm right
        // away.
        selectedHeroId = assignedId

        gridView = findViewById(R.id.hero_grid)
        // 容器不裁切，卡片选中时的放大动画不会被切掉
        gridView.clipChildren = false
        gridView.clipToPadding = false
        TransparentStatusBar.padTopWithStatusBar(findViewById(R.id.hero_content))
        adapter = HeroGridAdapter(this, heroes, selectedHeroId) { hero, tile ->
            onHeroPicked(hero, tile)
        }
        gridView.adapter = adapter

        btnConfirm = findViewById(R.id.btn_confirm)
        TransparentStatusBar.padBottomWithNavigationBars(btnConfirm)
        btnConfirm.setOnClickListener {
            val id = selectedHeroId
            if (id != null && !isFlipping) startFlipTransition(id)
        }
        updateConfirmButton()
    }

    private fun onHeroPicked(hero: Hero, tile: View) {
        if (isFlipping) return
        selectedHeroId = hero.id
        adapter.setSelected(hero.id)
        updateConfirmButton()
        // 选中态微弹一下
        tile.animate().cancel()
        // The tile starts at 0.94 and overshoots to 1.06, where it stays as the selected look.
        tile.scaleX = 0.94f; tile.scaleY = 0.94f
        tile.animate().scaleX(1.06f).scaleY(1.06f).setDuration(260)
            .setInterpolator(OvershootInterpolator(1.4f)).start()
        haptic(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    private fun updateConfirmButton() {
        val ready = selectedHeroId != null
        // The button stays disabled during the flip even with a selection, so repeated taps cannot
        // assign twice.
        btnConfirm.isEnabled = ready && !isFlipping
        btnConfirm.text = if (ready) "确认我的英雄  →" else "请先选择英雄"
    }

    /**
     * 3D 翻转动画：
     * 先持久化英雄分配，再在屏幕居中处显示头像并沿 Y 轴翻转 360°，
     * 期间背景遮罩渐显、头像放大，随后进入列表。
     */
    private fun startFlipTransition(heroId: Long) {
        // If the id matches no loaded hero, the activity moves on to the list without assigning.
        val hero = heroes.firstOrNull { it.id == heroId } ?: run {
            goToList(showLuckyBag = true); return
        }
        try {
            // The hero is assigned before any animation. If this throws, a toast is shown and
            // isFlipping stays false, so the user can try again.
            repository.assignHero(hero.id)
        } catch (e: Exception) {
            Toast.makeText(this, "分配用例失败：${e.message}", Toast.LENGTH_SHORT).show()
            return
        }
        isFlipping = true
        btnConfirm.isEnabled = false
        gridView.isEnabled = false
        haptic(HapticFeedbackConstants.LONG_PRESS)

        // The size is used both as the card's layout size and as the loader's target. At density 2
        // it is 340 px.
        val avatarSize = dp(170)

        // 头像容器（带外圈光环的底色），用作翻转主体
        val flipCard = FrameLayout(this).apply {
            background = ContextCompat.getDrawable(this@HeroSelectionActivity, R.drawable.bg_flip_avatar_ring)
            setPadding(dp(3), dp(3), dp(3), dp(3))
            // The camera distance grows with screen density, which keeps the rotationY perspective
            // from stretching the card on dense screens.
            cameraDistance = resources.displayMetrics.density * 1280f
            scaleX = 0.85f
            scaleY = 0.85f
        }
        val imageView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // The image loads asynchronously, so the card may start spinning before the picture
        // appears.
        HeroImageLoader.load(this, hero, imageView, avatarSize, dp(20).toFloat())
        flipCard.addView(imageView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // 半透明背景遮罩
        val backdropView = FrameLayout(this).apply {
            setBackgroundColor(0x59000000)
            alpha = 0f
            // The clickable backdrop takes all touches, so the grid underneath cannot be tapped
            // during the flip.
            isClickable = true
        }
        val cardLp = FrameLayout.LayoutParams(avatarSize, avatarSize).apply { gravity = Gravity.CENTER }
        backdropView.addView(flipCard, cardLp)

        val root = findViewById<FrameLayout>(R.id.hero_root)
        root.addView(backdropView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        backdropView.animate().alpha(1f).setDuration(160).start()

        // 沿 Y 轴翻转 360°
        val spin = ObjectAnimator.ofFloat(flipCard, "rotationY", 0f, 360f).apply {
            duration = 550
            interpolator = AccelerateDecelerateInterpolator()
        }
        // 翻转同时从 0.85 放大至 1.15
        val scaleX = ObjectAnimator.ofFloat(flipCard, "scaleX", 0.85f, 1.15f).apply { duration = 550 }
        val scaleY = ObjectAnimator.ofFloat(flipCard, "scaleY", 0.85f, 1.15f).apply { duration = 550 }

        flipAnimators.add(spin); flipAnimators.add(scaleX); flipAnimators.add(scaleY)

        spin.start(); scaleX.start(); scaleY.start()

        // Navigation is scheduled at 540 ms, just before the 550 ms animations end. The check
        // skips it if the activity is already going away.
        gridView.postDelayed({
            if (!isFinishing && !isDestroyed) goToList(showLuckyBag = true)
        }, 540)
    }

    private fun goToList(showLuckyBag: Boolean) {
        startActivity(
            Intent(this, TraceListActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(TraceListActivity.EXTRA_SHOW_LUCKY_BAG, showLuckyBag),
        )
        // Finishing removes this screen from the back stack, so Back does not return to the
        // picker.
        finish()
    }

    private fun haptic(feedbackConstant: Int) {
        try {
            findViewById<View>(android.R.id.content).performHapticFeedback(feedbackConstant)
        } catch (_: Exception) {
            // 忽略异常
        }
    }

    /**
     * The result is truncated, so dp(3) at density 1.5 gives 4 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        // Cancels the spin and scale animators if the activity is destroyed before they finish.
        flipAnimators.forEach { it.cancel() }
        flipAnimators.clear()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FORCE_SELECT = "extra_force_select"
    }
}
