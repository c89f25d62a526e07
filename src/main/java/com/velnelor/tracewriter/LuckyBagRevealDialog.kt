/*
 * Shows a full-screen dialog that flips in a card over a spinning sunburst, filled with a hero's
 * fortune text and assignment, and closes it with a shrink-and-fade. onCreate makes the window
 * transparent and full-size, then bindViews fills the views and wires the taps, then
 * playRevealAnimation starts the entrance. ObjectAnimators, including endlessly repeating ones,
 * are kept in a list so dismiss can cancel them. The button, skip, close, scrim and back routes
 * all go through dismissAnimated, which the closing flag limits to one run. Only the action button
 * runs onStartWriting, and only after the dialog is dismissed.
 */
package com.velnelor.tracewriter

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.min

class LuckyBagRevealDialog(
    private val host: Activity,
    private val hero: Hero,
    private val onStartWriting: () -> Unit
) : Dialog(host, R.style.LuckyBagDialog) {

    /**
     * The fortune is looked up once, by the hero's id, when the dialog is built.
     */
    private val fortune: HeroFortune = HeroFortune.forHero(hero.id)

    private lateinit var card: View
    private lateinit var sunburst: View

    /**
     * Only ObjectAnimators are kept here; animations started through animate() are not in this
     * list.
     */
    private val animators = mutableListOf<ObjectAnimator>()
    /**
     * The first dismissAnimated call sets this, and it is never reset, so later close requests do
     * nothing.
     */
    private var closing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_lucky_bag)

        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Taps outside the dialog do not cancel it; the scrim's click listener closes it with the
        // animation instead.
        setCanceledOnTouchOutside(false)

        bindViews()
        playRevealAnimation()
    }

    private fun bindViews() {
        card = findViewById(R.id.lucky_card_wrapper)
        sunburst = findViewById(R.id.sunburst)

        val dm = host.resources.displayMetrics
        // The card is the screen width less 56dp, capped at 340dp. For example, 1080px at density
        // 3 gives min(912, 1020) = 912px.
        val cardWidth = min(dm.widthPixels - dp(56), dp(340))
        (card.layoutParams as FrameLayout.LayoutParams).apply {
            width = cardWidth
            card.layoutParams = this
        }

        // Square sunburst larger than the screen, centred behind the card
        val size = (dm.widthPixels * 1.45f).toInt()
        // For example, a 1080px-wide screen gives a 1566px square.
        FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.CENTER
            sunburst.layoutParams = this
        }

        val titleTv = findViewById<TextView>(R.id.tv_fortune_title)
        titleTv.text = fortune.title
        titleTv.setShadowLayer(dp(10).toFloat(), 0f, dp(3).toFloat(), 0xB3FFB31A.toInt())
        // The shader is set in a posted task so it is applied after layout; the gradient runs down
        // one text size from the top and holds its end colours past that.
        titleTv.post {
            titleTv.paint.shader = LinearGradient(
                0f, 0f, 0f, titleTv.textSize,
                intArrayOf(0xFFFFFAD9.toInt(), 0xFFFFD940.toInt(), 0xFFFFA60D.toInt()),
                null, Shader.TileMode.CLAMP
            )
            titleTv.invalidate()
        }

        val avatarSize = dp(104)
        HeroImageLoader.load(host, hero, findViewById(R.id.iv_hero), avatarSize, dp(18).toFloat())

        findViewById<TextView>(R.id.tv_subtitle).text = fortune.subtitle
        findViewById<TextView>(R.id.tv_assignment).text = hero.caseTitle
        findViewById<TextView>(R.id.btn_action_label).text = fortune.actionButtonTitle

        findViewById<View>(R.id.btn_action).setOnClickListener {
            haptic(HapticFeedbackConstants.LONG_PRESS)
            // onStartWriting runs only after the exit animation ends and dismiss has been called.
            dismissAnimated { onStartWriting() }
        }
        findViewById<View>(R.id.tv_skip).setOnClickListener { dismissAnimated() }
        findViewById<View>(R.id.btn_close).setOnClickListener { dismissAnimated() }
        findViewById<View>(R.id.lucky_scrim).setOnClickListener { dismissAnimated() }

        // A clickable card takes taps itself, so they do not pass to views behind it.
        card.isClickable = true
    }

    private fun playRevealAnimation() {
        // The distance is scaled by density, so at density 3 it is 3840.
        card.cameraDistance = 1280f * host.resources.displayMetrics.density
        // Start state: edge-on, at 35% scale and invisible.
        card.rotationY = -90f
        card.scaleX = 0.35f
        card.scaleY = 0.35f
        card.alpha = 0f
        sunburst.alpha = 0f

        haptic(HapticFeedbackConstants.LONG_PRESS)

        sunburst.animate().alpha(1f).setDuration(350).start()
        card.animate().alpha(1f).setDuration(350).start()

        animators += ObjectAnimator.ofFloat(card, "rotationY", -90f, 0f).apply {
            duration = 550
            interpolator = DecelerateInterpolator()
            start()
        }
        // The scale runs beside the 550ms flip; the overshoot takes it a little past 1 before it
        // settles.
        card.animate().scaleX(1f).scaleY(1f).setDuration(550)
            .setInterpolator(OvershootInterpolator(0.9f)).start()

        // One full turn every 16 seconds, repeating until dismiss cancels it.
        animators += ObjectAnimator.ofFloat(sunburst, "rotation", 0f, 360f).apply {
            duration = 16000
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }

        val shimmer = findViewById<View>(R.id.shimmer)
        // It is posted so the button has been measured, because startShimmer reads its width.
        shimmer.post { startShimmer(shimmer) }
    }

    private fun startShimmer(shimmer: View) {
        val btn = findViewById<View>(R.id.btn_action)
        val travel = btn.width.toFloat()
        // An unmeasured button, with width 0, gets no shimmer.
        if (travel <= 0f) return
        val band = dp(80).toFloat()
        shimmer.translationX = -band
        // The band sweeps from fully left of the button to fully right. For example, a 600px
        // button at density 3 goes from -240 to 840.
        animators += ObjectAnimator.ofFloat(shimmer, "translationX", -band, travel + band).apply {
            duration = 1600
            startDelay = 400
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    private fun dismissAnimated(onDone: (() -> Unit)? = null) {
        if (closing) return
        closing = true
        // This animation's end action is what calls dismiss.
        card.animate().scaleX(0.8f).scaleY(0.8f).alpha(0f).setDuration(250)
            .withEndAction {
                dismiss()
                onDone?.invoke()
            }.start()
        sunburst.animate().alpha(0f).setDuration(250).start()
    }

    private fun haptic(kind: Int) {
        try {
            // Any exception from the haptic call is swallowed, so the dialog carries on without
            // feedback.
            findViewById<View>(R.id.lucky_root).performHapticFeedback(kind)
        } catch (_: Exception) {
        }
    }

    private fun dp(value: Int): Int {
        // The result is truncated; for example, 18dp at density 2.625 gives 47.25, which becomes
        // 47.
        return (value * host.resources.displayMetrics.density).toInt()
    }

    override fun onBackPressed() {
        dismissAnimated()
    }

    override fun dismiss() {
        // The collected animators are cancelled before the window closes, so the endless loops
        // stop.
        animators.forEach { it.cancel() }
        animators.clear()
        super.dismiss()
    }
}
