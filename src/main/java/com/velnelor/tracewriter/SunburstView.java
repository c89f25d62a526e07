package com.velnelor.tracewriter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Sun-rays drawn once into an offscreen Bitmap cache.
 * Avoids repeating the sweep/blur drawing on every frame.
 * The cache is capped at 1024px on its longest side and stretched to fill the view.
 */
public class SunburstView extends View {

    private static final int MAX_CACHE_SIZE = 1024;

    private final Paint rayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dstRect = new Rect();

    private Bitmap cache;

    public SunburstView(Context context) {
        this(context, null);
    }

    public SunburstView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rayPaint.setMaskFilter(new BlurMaskFilter(dp(8), BlurMaskFilter.Blur.NORMAL));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because createBitmap rejects zero dimensions.
        if (w > 0 && h > 0) {
            buildCache(w, h);
        }
    }

    private void buildCache(int w, int h) {
        // Downscale large viewports to keep bitmap memory modest while
        // still filling the view (uniform stretch).
        float scale = Math.min(1f, (float) MAX_CACHE_SIZE / Math.max(w, h));
        // Scale caps the longest side at 1024 and never upscales. For example, 2048x1536 gives
        // scale 0.5 and a 1024x768 cache, while 800x600 stays 800x600.
        int cacheW = Math.max(1, Math.round(w * scale));
        int cacheH = Math.max(1, Math.round(h * scale));

        // The previous bitmap is kept until the new one is fully drawn, and only then recycled.
        Bitmap old = cache;
        try {
            cache = Bitmap.createBitmap(cacheW, cacheH, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            cache = null;
            return;
        }
        Canvas c = new Canvas(cache);

        float cx = cacheW / 2f;
        float cy = cacheH / 2f;
        float r = Math.min(cx, cy) * 0.92f;

        int[] rayColors = new int[]{
                0x80FFD94D, 0x00000000,
                0x66FFA61A, 0x00000000,
                0x8CFFE666, 0x00000000,
                0x73FFB326, 0x00000000
        };
        // With null positions the eight colors are spaced evenly, so each colored stop fades to
        // transparent and back, forming rays.
        rayPaint.setShader(new SweepGradient(cx, cy, rayColors, null));
        c.drawCircle(cx, cy, r, rayPaint);

        glowPaint.setShader(new RadialGradient(cx, cy, r * 0.95f,
                new int[]{0x99FFCC33, 0x40FF8000, 0x00000000},
                new float[]{0f, .45f, 1f},
                Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r * .88f, glowPaint);

        if (old != null && old != cache) {
            old.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap b = cache;
        // The cache is null while detached, and after a failed allocation, when nothing is drawn
        // until the next size change rebuilds it.
        if (b == null || b.isRecycled()) return;
        dstRect.set(0, 0, getWidth(), getHeight());
        // A null source rect stretches the whole cache over the view.
        canvas.drawBitmap(b, null, dstRect, bitmapPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattached at its old size, the view gets no size change, so the cache released at
        // detach is rebuilt here.
        if (cache == null && getWidth() > 0 && getHeight() > 0) {
            buildCache(getWidth(), getHeight());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (cache != null) {
            cache.recycle();
            cache = null;
        }
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }
}
