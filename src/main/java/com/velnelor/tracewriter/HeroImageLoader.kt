/*
 * Loads hero artwork off the main thread and shows it in an ImageView with rounded corners. load
 * builds a key from the file name and target size, stores it as the view's tag, and either serves
 * a bitmap from a 16-entry LRU cache or hands decoding to a two-thread pool and posts the result
 * back to the main looper. decode reads the image bounds first to pick a power-of-two sample size.
 * rounded wraps the shared bitmap in a new rounded drawable each time it is shown.
 */
package com.velnelor.tracewriter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.util.concurrent.Executors

/** 圆角英雄立绘加载器。先采样解码再做圆角，并用 LRU 缓存避免重复解码。 */
object HeroImageLoader {

    /**
     * LruCache counts entries here, not bytes, so up to 16 decoded bitmaps are kept whatever their
     * size.
     */
    private val cache = LruCache<String, Bitmap>(16) // 缓存按 文件名@尺寸 区分
    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 异步把 hero 立绘加载进 imageView，targetPx 为目标像素边长，cornerRadiusPx 为圆角半径（px）。 */
    fun load(context: Context, hero: Hero, imageView: ImageView, targetPx: Int, cornerRadiusPx: Float) {
        val appContext = context.applicationContext
        // The same file requested at two sizes, for example "a.png@170" and "a.png@340", is cached
        // twice.
        val key = "${hero.fileName}@$targetPx"
        // 通过 tag 防止列表回收导致的错位覆盖
        imageView.tag = key
        val cached = cache.get(key)
        if (cached != null) {
            imageView.setImageDrawable(rounded(appContext, cached, cornerRadiusPx))
            return
        }
        // Clears whatever image a recycled view was showing while the decode runs.
        imageView.setImageDrawable(null)
        executor.execute {
            // A failed decode returns here, so nothing is cached and the view stays empty.
            val bmp = decode(appContext, hero.assetPath, targetPx) ?: return@execute
            cache.put(key, bmp)
            mainHandler.post {
                // Skips the result if the view has since been bound to another key, so a slow
                // decode cannot overwrite a newer image.
                if (imageView.tag == key) {
                    imageView.setImageDrawable(rounded(appContext, bmp, cornerRadiusPx))
                }
            }
        }
    }

    private fun rounded(context: Context, bitmap: Bitmap, radius: Float): Drawable {
        val d = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
        d.cornerRadius = radius
        d.paint.isAntiAlias = true
        return d
    }

    /** 采样解码：先读尺寸算 inSampleSize，再真正解码。 */
    private fun decode(context: Context, assetPath: String, targetPx: Int): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.assets.open(assetPath).use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // Halves while both sides still reach targetPx. For 1000x800 and target 170: sample 2
            // (500x400), then 4 (250x200), and 8 is refused because 125 < 170, so neither side
            // drops below the target.
            while (bounds.outWidth / (sample * 2) >= targetPx && bounds.outHeight / (sample * 2) >= targetPx) {
                sample *= 2
            }
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                // RGB_565 has no alpha channel and uses half the memory of ARGB_8888.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            context.assets.open(assetPath).use { BitmapFactory.decodeStream(it, null, opts) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
