/*
 * Captures finger strokes on a bitmap-backed view, draws them live as smoothed, variable-width
 * curves and records them in a short-array trace that can be exported, undone and replayed. Touch
 * events run through touchStart, touchMove and touchUp, which draw into mCanvas through
 * drawBezierSegment and append coordinates through addPoint. The trace stores coordinates divided
 * by mScale, and replayTrace multiplies them back, so strokes redraw at the right size after
 * resizeCanvas or setTrace. The bitmap and canvas are created in setSize, which is called directly
 * or from onSizeChanged, and a trace set before then waits in pendingTrace. Undo truncates the
 * trace and redraws the whole bitmap from it.
 */
package com.velnelor.tracewriter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StrokeView extends View {
    private String TAG = "StrokeView";
    /**
     * Size last passed to updateBaseHeightAndScale; setSize and onSizeChanged compare against it
     * to decide on a resize, and onTouchEvent falls back to it while getWidth or getHeight is
     * still 0.
     */
    private int mWidth;
    private int mHeight;

    private Paint mPaint; // 用于描边
    private Paint mFillPaint; // 用于填充首尾小圆点
    private Bitmap strokeBitmap;
    private Canvas mCanvas;

    /**
     * True from touchStart until touchUp; an ACTION_MOVE outside the bounds ends the stroke only
     * while it is set.
     */
    private boolean isHasStartPoint;
    /**
     * Marks that the bitmap holds ink; clearBitmap erases only when it is set.
     */
    private boolean isDirty;
    // 运行时变宽笔
    private static final float PEN_BASE_WIDTH_DP = 2.6f;
    /**
     * Width constants are in dp and are multiplied by density and by mScale clamped to at least
     * 0.6 before use.
     */
    private static final float PEN_MIN_WIDTH_DP = 1.6f;
    private static final float PEN_MAX_WIDTH_DP = 4.2f;
    /**
     * Decay distance of the width curve: a move of exactly this many dp puts the target width
     * e^-1, about 37%, of the way from min up to max.
     */
    private static final float SPEED_THRESHOLD_DP = 7f;
    /**
     * Each new width takes 45% from its target and 55% from the previous width.
     */
    private static final float WIDTH_SMOOTH_FACTOR = 0.45f;
    /**
     * Points and widths of the stroke being drawn, kept index-aligned; both are cleared at every
     * stroke start and end.
     */
    private final List<PointF> mActivePoints = new ArrayList<>();
    private final List<Float> mActiveWidths = new ArrayList<>();

    // 用于笔顺记录 采集尺寸可能不同，临摹为准 调整缩放因子
    private int mBaseHeight = 0;   // 缩放基准高度
    private float mScale = 1f;    // 坐标缩放因子
    /**
     * Reset to -1 whenever no stroke is in progress.
     */
    private float mLastPhysicalX = -1f; // 最近一次触摸位置
    private float mLastPhysicalY = -1f;

    // trace 笔顺格式：x,y 坐标对，笔画结束为 (-1,0)，整体结束为 (-1,-1)
    private short[] mTrace = new short[4096];
    /**
     * The add methods grow it two shorts at a time; hasStrokes, getTrace, undoStroke and
     * replayTrace read only this many entries.
     */
    int traceSize = 0;// 已写入 trace 的元素数

    // setSize 时若 traceData 已设置但 canvas 未就绪，先暂存，待 canvas 初始化后再回放
    private short[] pendingTrace = null;

    public float getScale() {
        return mScale;
    }

    public int getBaseHeight() {
        return mBaseHeight;
    }

    /**
     * Example: on a 1080x2400 screen, a first layout of 2400x900 takes base 1440 and scale
     * 900/1440 = 0.625.
     */
    private void updateBaseHeightAndScale(int w, int h) {
        mWidth = w;
        mHeight = h;

        // 只要控件是竖屏（高 >= 宽），缩放因子就锁定为 1。
        // 只有当控件是横屏（宽 > 高）且高度低于基准值时，才触发缩放。
        if (w <= h) {
            // A portrait layout stores its height as the base, and that base then carries into
            // landscape; after a 2000 px tall portrait, a 900 px tall landscape gets scale 0.45.
            mBaseHeight = h;
            mScale = 1.0f;
        } else {
            // 控件是横屏布局
            if (mBaseHeight <= 0) {
                // 以屏幕长边的 0.6 倍作为横屏基准高度
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int screenLong = Math.max(dm.widthPixels, dm.heightPixels);
                mBaseHeight = (int) (screenLong * 0.6f);
            }
            // 只有在横屏且 h 确实受限时才缩放
            if (mBaseHeight > 0 && h < mBaseHeight) {
                // Scale is below 1 only here, so a short landscape view stores larger logical
                // coordinates than its pixels.
                mScale = (float) h / (float) mBaseHeight;
            } else {
                mScale = 1.0f;
            }
        }
    }

    public StrokeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokeView(Context context) {
        super(context);
    }

    private void initColorPen() {

        // The stroke width set here is overwritten for every sub-segment in drawBezierSegment;
        // round caps and joins hide the seams between those short line pieces.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLUE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2f); // 初始笔宽，绘制时实时覆盖
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        // Fill paint for the dot at each stroke start and for strokes too short to draw as a
        // curve.
        mFillPaint = new Paint();
        mFillPaint.setAntiAlias(true);
        mFillPaint.setColor(Color.BLUE);
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Non-positive sizes are ignored, so a call before layout has no effect.
     */
    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // 如果bitmap不存在
        if (strokeBitmap == null || strokeBitmap.isRecycled()) {
            // The scale must be known before the pending trace is replayed, because replayTrace
            // multiplies by mScale. clearStrokeView runs with isDirty false, so it erases nothing
            // but discards any trace recorded earlier.
            strokeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            initColorPen();
            updateBaseHeightAndScale(width, height);
            isDirty = false;
            clearStrokeView();
            // The canvas must be bound before applyTrace, since replayTrace and drawBezierSegment
            // return early while mCanvas is null.
            mCanvas = new Canvas();
            mCanvas.setBitmap(strokeBitmap);
            if (pendingTrace != null) {
                short[] t = pendingTrace;
                pendingTrace = null;
                applyTrace(t);
            }

        } else {
            // 已有 bitmap：若尺寸变了，走 resizeCanvas
            if (width != mWidth || height != mHeight) {
                // resizeCanvas rebuilds the bitmap and redraws the kept trace at the new scale.
                resizeCanvas(width, height);
            }

        }
    }

    /**
     * 重置 --如果bitmap存在，清空bitmap上的像素
     * 重置所有标志位
     * 清空trace--用于纪录笔顺数据
     */
    private void clearStrokeView() {
        // Clears pixels, then the in-progress stroke, then the recorded trace.
        clearBitmap();
        resetEventFlags();
        clearTrace();
    }

    private void clearTrace() {
        traceSize = 0;
    }

    /**
     * Drops the stroke being drawn but keeps the trace; undoStroke relies on this.
     */
    private void resetEventFlags() {
        isHasStartPoint = false;
        mLastPhysicalX = -1f;
        mLastPhysicalY = -1f;
        mActivePoints.clear();
        mActiveWidths.clear();
    }

    private void clearBitmap() {
        // 擦除画布
        if (isDirty && strokeBitmap != null) {
            strokeBitmap.eraseColor(Color.TRANSPARENT);
            invalidate();
            isDirty = false;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 在写入 trace 前下取整为 int
        int x = (int) event.getX();
        int y = (int) event.getY();
        Log.e(TAG, "按下的地方为x:" + x + ",y:" + y);
        // Coordinates are truncated to int before the bounds check, so a touch at 0.7 counts as 0
        // and stays inside.
        int boundW = getWidth() > 0 ? getWidth() : mWidth;
        int boundH = getHeight() > 0 ? getHeight() : mHeight;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on a down outside the view declines the gesture, so no further
                // events of it arrive here.
                if (x < 0 || x > boundW || y < 0 || y > boundH) {
                    return false;
                }
                touchStart(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                // Leaving the view ends the stroke once, since touchUp clears isHasStartPoint.
                // Moving back inside calls touchMove with no active points, which opens a new
                // stroke in the trace without a start dot.
                if (x < 0 || x > boundW || y < 0 || y > boundH) {
                    if (isHasStartPoint) {
                        touchUp(x, y);
                    }

                } else {
                    touchMove(x, y);
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A stroke already ended by leaving the view is not ended again. One begun by
                // re-entering has active points, so it still ends here.
                if (!mActivePoints.isEmpty()) {
                    touchUp(x, y);
                }
                break;
        }

        // Every other event is consumed so the rest of the gesture keeps coming.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing appears until setSize has created the bitmap.
        if (canvas == null || strokeBitmap == null) {
            return;
        }
        canvas.drawBitmap(strokeBitmap, 0, 0, null);
    }

    // 变宽笔抬起时：用最后一段延长线连接到最终端点，避免尾部断层
    private void touchUp(int x, int y) {
        // 强制收尾：补最后一段用控制点延长线生成的柔和弧线，防止断层
        if (mCanvas != null && mActivePoints.size() >= 2) {
            // Closing piece: with the control point equal to the end point the curve runs straight
            // from the last midpoint to pLast. This fills the half segment that touchMove always
            // leaves undrawn; a single-point stroke keeps only the dot from touchStart.
            int n = mActivePoints.size();
            PointF pLast = mActivePoints.get(n - 1);
            float wLast = mActiveWidths.get(n - 1);
            if (n == 2) {
                // 只有两点的特殊补平
                PointF p0 = mActivePoints.get(0);
                PointF p1 = mActivePoints.get(1);
                PointF m0 = new PointF((p0.x + p1.x) / 2f, (p0.y + p1.y) / 2f);
                float w0 = mActiveWidths.get(0);
                float wM0 = (w0 + wLast) / 2f;
                drawBezierSegment(m0.x, m0.y, p1.x, p1.y, p1.x, p1.y, wM0, wLast);
            } else {
                PointF pPrev2 = mActivePoints.get(n - 2);
                // 手指最后一次移动产生的偏移中点
                PointF mPrev = new PointF((pPrev2.x + pLast.x) / 2f, (pPrev2.y + pLast.y) / 2f);
                float wMPrev = (mActiveWidths.get(n - 2) + wLast) / 2f;
                // 延长线：从中点经 pLast 到 pLast（沿最后一段方向延伸）
                drawBezierSegment(mPrev.x, mPrev.y, pLast.x, pLast.y, pLast.x, pLast.y, wMPrev, wLast);
            }
        }

        // 重绘UI，把刚才补的结尾弧线贴到显示层
        invalidate();
        
        // 刷新当前物理、预期止笔点并添加到trace数组
        isHasStartPoint = false;
        // The release point is recorded before the stroke-end marker, so replay and undo treat it
        // as part of this stroke, although the live curve ends at pLast.
        addPoint(x, y);
        addStrokeEnd();
        
        // 重置物理状态
        mLastPhysicalX = -1f;
        mLastPhysicalY = -1f;
        mActivePoints.clear();
        mActiveWidths.clear();
    }

    /**
     * Without a canvas the point is only recorded and drawn later by replay.
     */
    private void touchMove(int x, int y) {
        // 首笔绝不会由 touchMove 调入（touchStart 已处理），防御处理 mCanvas == null 即可
        if (mCanvas == null) {
            addPoint(x, y);
            return;
        }

        // 变宽计算：移动距离越大笔越细
        PointF curr = new PointF(x, y);
        // The first point after re-entering has no predecessor, so its distance is 0 and its
        // target is the maximum width.
        PointF prev = mActivePoints.isEmpty() ? curr : mActivePoints.get(mActivePoints.size() - 1);
        float dx = curr.x - prev.x;
        float dy = curr.y - prev.y;
        float dist = (float) Math.hypot(dx, dy);
        float density = getResources().getDisplayMetrics().density;
        float effectiveScale = Math.max(0.6f, mScale);
        float distDp = dist / density;
        float minWidth = PEN_MIN_WIDTH_DP * density * effectiveScale;
        float maxWidth = PEN_MAX_WIDTH_DP * density * effectiveScale;
        // Example, density 2 and mScale 1: min and max are 3.2 and 8.4 px; a 14 px move is 7 dp,
        // giving a target of 3.2 + 5.2 * e^-1, about 5.11 px.
        float targetWidth = minWidth + (maxWidth - minWidth) * (float) Math.exp(-distDp / SPEED_THRESHOLD_DP);
        // 与上一点宽度做平滑，避免宽度跳变
        float prevWidth = mActiveWidths.isEmpty() ? minWidth : mActiveWidths.get(mActiveWidths.size() - 1);
        // The same rule drawSmoothStroke uses on replay.
        // Starting from the 5.2 px base width, the example above yields about 5.16 px.
        float currWidth = WIDTH_SMOOTH_FACTOR * targetWidth + (1f - WIDTH_SMOOTH_FACTOR) * prevWidth;

        mActivePoints.add(curr);
        mActiveWidths.add(currWidth);
        int n = mActivePoints.size();

        // The control point equals the start point, so this first piece runs straight from p0 to
        // the midpoint m0.
        if (n == 2) {
            // 第二点：从起点到第一个中点，起点宽 -> 中点宽
            PointF p0 = mActivePoints.get(0);
            PointF p1 = mActivePoints.get(1);
            PointF m0 = new PointF((p0.x + p1.x) / 2f, (p0.y + p1.y) / 2f);
            float w0 = mActiveWidths.get(0);
            float wM0 = (w0 + currWidth) / 2f;
            drawBezierSegment(p0.x, p0.y, p0.x, p0.y, m0.x, m0.y, w0, wM0);
        } else if (n >= 3) {
            // 中点平滑曲线：
            // 曲线从前一中点 mPrev 末端 -> 当前中点 mCurr，以前一输入点 pPrev1 作为控制点
            // 这保证了界面上没有直线，所有线段都是柔和的贝塞尔弧线
            PointF pPrev2 = mActivePoints.get(n - 3);
            PointF pPrev1 = mActivePoints.get(n - 2);

            // mPrev = 中点( pPrev2, pPrev1 ), wMPrev 为前面采样宽度的平均
            PointF mPrev = new PointF((pPrev2.x + pPrev1.x) / 2f, (pPrev2.y + pPrev1.y) / 2f);
            // mCurr = 中点( pPrev1, curr ), wMCurr 为前面采样宽度的平均
            PointF mCurr = new PointF((pPrev1.x + curr.x) / 2f, (pPrev1.y + curr.y) / 2f);
            
            float wPrev = (mActiveWidths.get(n - 3) + mActiveWidths.get(n - 2)) / 2f;
            float wCurr = (mActiveWidths.get(n - 2) + currWidth) / 2f;
            
            // control point 为 pPrev1，起点 mPrev，终点 mCurr
            drawBezierSegment(mPrev.x, mPrev.y, pPrev1.x, pPrev1.y, mCurr.x, mCurr.y, wPrev, wCurr);
        }

        invalidate();
        mLastPhysicalX = x;
        mLastPhysicalY = y;
        // 直接 addPoint(x,y)，与 replayTrace 一致。中点仅用于绘制（较平滑）
        addPoint(x, y);
    }

    private void touchStart(int x, int y) {
        isHasStartPoint = true;
        isDirty = true;
        mActivePoints.clear();
        mActiveWidths.clear();

        PointF p0 = new PointF(x, y);
        mActivePoints.add(p0);

        float density = getResources().getDisplayMetrics().density;
        // Example: density 2 and mScale 1 give 5.2 px, a dot of radius 2.6 px.
        float baseWidth = PEN_BASE_WIDTH_DP * density * Math.max(0.6f, mScale);
        mActiveWidths.add(baseWidth);

        if (mCanvas != null && mFillPaint != null) {
            // 首点画实心圆
            mCanvas.drawCircle(x, y, baseWidth / 2f, mFillPaint);
        }
        invalidate();
        mLastPhysicalX = x;
        mLastPhysicalY = y;
        addPoint(x, y);
    }

    /**
     * 向轨迹数组 trace 插入一组按缩放换算后的逻辑坐标
     * 空间不足或坐标为负时丢弃
     * @param x 屏幕横坐标
     * @param y 屏幕纵坐标
     */
    private void addPoint(int x, int y) {
        // Example: with mScale 0.625 a touch at x=500 is stored as 800.
        int logicalX = Math.round(x / mScale);
        int logicalY = Math.round(y / mScale);
        // The 4092 limit keeps four slots free for a stroke-end and a trace-end marker. Negative
        // values, from a release left of or above the view, are dropped.
        if (traceSize < 4092 && logicalX >= 0 && logicalY >= 0) {
            mTrace[traceSize] = (short) Math.min(logicalX, Short.MAX_VALUE);
            mTrace[traceSize + 1] = (short) Math.min(logicalY, Short.MAX_VALUE);
            traceSize += 2;
        }
    }

    private void addStrokeEnd() {
        // 写入笔画结束标志 (-1,0)
        if (traceSize < 4094) {
            mTrace[traceSize] = -1;
            mTrace[traceSize + 1] = 0;
            traceSize += 2;
        }
    }
    private void addTraceEnd() {
        if (traceSize < 4096) {
            mTrace[traceSize] = -1;
            mTrace[traceSize + 1] = -1;
            traceSize += 2;
        }
    }

    /**
     * Returns a new array of exactly traceSize entries, markers included.
     */
    public short[] getTrace() {
        short[] result = new short[traceSize];
        System.arraycopy(mTrace, 0, result, 0, traceSize);
        return result;
    }

    /** 标记当前 trace 的结束（-1,-1）；保存前调用 */
    public void appendTraceEnd() {
        // An empty trace stays empty, and a second call adds no duplicate end marker.
        if (traceSize == 0) return;
        if (traceSize >= 2 && mTrace[traceSize - 2] == -1 && mTrace[traceSize - 1] == -1) return;
        addTraceEnd();
    }

    /** 是否有任何笔画数据（trace） */
    public boolean hasStrokes() {
        return traceSize > 0;
    }

    /** 退一笔：删除最后一画的坐标点，并重新渲染 */
    public boolean undoStroke() {
        // Example: [10,10,20,20,-1,0,30,30,-1,0,-1,-1] strips both trailing markers to size 8; the
        // scan finds (-1,0) at index 4 and keeps 6 entries, the first stroke and its marker.
        if (traceSize == 0) return false;
        
        // 剥离 -1, -1
        if (traceSize >= 2 && mTrace[traceSize - 2] == -1 && mTrace[traceSize - 1] == -1) {
            traceSize -= 2;
        }
        // 剥离 -1, 0
        if (traceSize >= 2 && mTrace[traceSize - 2] == -1 && mTrace[traceSize - 1] == 0) {
            traceSize -= 2;
        }
        
        // 向前找上一个 (-1, 0) 即可截断最后一画
        int truncatePos = -1;
        // Steps by pairs from the last pair, so only whole pairs are tested as markers.
        for (int i = traceSize - 2; i >= 0; i -= 2) {
            if (mTrace[i] == -1 && mTrace[i+1] == 0) {
                truncatePos = i + 2;
                break;
            }
        }
        
        // 找不到则说明全空了
        if (truncatePos != -1) {
            traceSize = truncatePos;
        } else {
            // No earlier stroke end means only one stroke remained; an unfinished stroke is
            // removed this way too.
            traceSize = 0;
        }
        
        // Any stroke still being drawn is discarded along with its points.
        resetEventFlags();
        
        // 重画
        if (strokeBitmap != null) {
            strokeBitmap.eraseColor(Color.TRANSPARENT);
            replayTrace();
            // The bitmap counts as dirty only if strokes remain after the undo.
            isDirty = traceSize > 0;
            invalidate();
        }
        return true;
    }

    /**
     * 外部设置 trace 数据时调用，将在 setSize 时直接回放
     *
     * @param trace trace 数据，可为 null
     */
    public void setTrace(short[] trace) {
        // Null clears pixels, stroke state and trace.
        if (trace == null) {
            clearTraceView();
            return;
        }
        // Otherwise the trace is stored and replayed once setSize or resizeCanvas has a canvas.
        if (strokeBitmap != null && mCanvas != null) {
            // bitmap 和 canvas 已就绪，直接回放
            applyTrace(trace);
            pendingTrace = null;
        } else {
            // bitmap 尚未创建，暂存待 setSize 时回放
            pendingTrace = trace;
        }
    }

    /** 将 trace 数据写入 mTrace 并触发渲染到 bitmap 和 View */
    private void applyTrace(short[] trace) {
        // 若 paint 未初始化，先补上
        if (mPaint == null) {
            initColorPen();
        }
        // Grows the buffer to fit a long trace; it never shrinks.
        if (mTrace.length < trace.length) {
            mTrace = new short[trace.length];
        }
        System.arraycopy(trace, 0, mTrace, 0, trace.length);
        traceSize = trace.length;
        // Set before clearBitmap so the erase runs, and set again after because clearBitmap resets
        // it to false.
        isDirty = true;
        clearBitmap();
        replayTrace();
        // 确保 View 层可见
        isDirty = true;
        invalidate();
    }

    public void clearTraceView() {
        clearStrokeView();
    }

    /**
     * 控件尺寸变化时自动触发
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w <= 0 || h <= 0) {
            return;
        }

        // The first real layout size runs the full setup in setSize, including any pending replay.
        if (strokeBitmap == null || strokeBitmap.isRecycled()) {
            // setSize 尚未被调用，走完整初始化流程（含 pendingTrace 回放）
            setSize(w, h);
        } else if (w != mWidth || h != mHeight) {
            resizeCanvas(w, h);
        }
    }

    /** 尺寸变化时重建 bitmap 并按 trace 重画 */
    public void resizeCanvas(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // 释放之前的bitmap 得设置null，否者无法进行初始化判断
        if (strokeBitmap != null && !strokeBitmap.isRecycled()) {
            // The old bitmap is recycled and the field nulled before a new one is created; the
            // canvas is then rebound to it.
            strokeBitmap.recycle();
            strokeBitmap = null;
        }
        strokeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Recomputed before replay so stored logical coordinates land at the new size.
        updateBaseHeightAndScale(width, height);

        if (mCanvas == null) {
            mCanvas = new Canvas();
        }
        mCanvas.setBitmap(strokeBitmap);
        if (mPaint == null) {
            initColorPen();
        }

        if (pendingTrace != null) {
            // 仍有暂存的 trace 时在此保底回放
            short[] t = pendingTrace;
            pendingTrace = null;
            applyTrace(t);
        } else {
            // 有 trace 则回放重画，无则保持空白
            replayTrace();
        }
        // Depends on the trace only, because resizing leaves nothing on the bitmap but the
        // replayed strokes.
        isDirty = traceSize > 0;
        invalidate();
    }

    /**
     * 将 mTrace 重画到当前 strokeBitmap
     */
    private void replayTrace() {
        if (mCanvas == null) {
            return;
        }

        List<PointF> strokePoints = new ArrayList<>();

        for (int i = 0; i < traceSize; i += 2) {
            int lx = mTrace[i];
            int ly = mTrace[i + 1];

            // Any pair with x of -1 ends a stroke, so (-1,0) and (-1,-1) both split, and
            // back-to-back markers produce no empty stroke.
            if (lx == -1) {
                // 遇到标志位 判断是否绘制(排除可能的两对-1)
                if (!strokePoints.isEmpty()) {
                    drawSmoothStroke(strokePoints);
                    strokePoints.clear();
                }
            } else {
                // 逻辑坐标按当前缩放换算为画布坐标
                float px = lx * mScale;
                float py = ly * mScale;
                strokePoints.add(new PointF(px, py));
            }
        }

        // 兜底：trace 可能不含末尾 end 标记，剩余点也需绘制
        if (!strokePoints.isEmpty()) {
            drawSmoothStroke(strokePoints);
            strokePoints.clear();
        }
    }

    /**
     * 绘制一段平滑曲线，支持变宽
     */
    private void drawSmoothStroke(List<PointF> points) {
        int n = points.size();
        if (n == 0 || mCanvas == null) return;
        float density = getResources().getDisplayMetrics().density;
        float effectiveScale = Math.max(0.6f, mScale);
        float baseWidth = PEN_BASE_WIDTH_DP * density * effectiveScale;
        float minWidth = PEN_MIN_WIDTH_DP * density * effectiveScale;
        float maxWidth = PEN_MAX_WIDTH_DP * density * effectiveScale;

        // A single point, or two identical ones, becomes a dot of base width.
        if (n == 1 || (n == 2 && points.get(0).x == points.get(1).x && points.get(0).y == points.get(1).y)) {
            mCanvas.drawCircle(points.get(0).x, points.get(0).y, baseWidth / 2f, mFillPaint);
            return;
        }

        // Same width rule as touchMove, starting from the base width touchStart uses, so replay
        // matches live drawing.
        float[] widths = new float[n];
        widths[0] = baseWidth;
        for (int i = 1; i < n; i++) {
            PointF curr = points.get(i);
            PointF prev = points.get(i - 1);
            float dist = (float) Math.hypot(curr.x - prev.x, curr.y - prev.y);
            float distDp = dist / density;
            float targetWidth = minWidth + (maxWidth - minWidth) * (float) Math.exp(-distDp / SPEED_THRESHOLD_DP);
            widths[i] = WIDTH_SMOOTH_FACTOR * targetWidth + (1f - WIDTH_SMOOTH_FACTOR) * widths[i - 1];
        }
        mCanvas.drawCircle(points.get(0).x, points.get(0).y, widths[0] / 2f, mFillPaint);

        // Two points: one straight piece, since the control point equals the start.
        if (n == 2) {
            PointF p0 = points.get(0);
            PointF p1 = points.get(1);
            drawBezierSegment(p0.x, p0.y, p0.x, p0.y, p1.x, p1.y, widths[0], widths[1]);
            return;
        }

        // 中点平滑曲线 (多点)
        // B(0) = p0,  mid_{p0,p1} -> 参考
        PointF p0 = points.get(0);
        PointF p1 = points.get(1);
        PointF m0 = new PointF((p0.x + p1.x) / 2f, (p0.y + p1.y) / 2f);
        float wM0 = (widths[0] + widths[1]) / 2f;
        drawBezierSegment(p0.x, p0.y, p0.x, p0.y, m0.x, m0.y, widths[0], wM0);

        // B(1) = mid_{p0,p1} -> mid_{p1,p2}, control p1
        PointF prevM = m0;
        float prevWM = wM0;
        // Middle pieces run midpoint to midpoint with each input point as control, as touchMove
        // draws them.
        for (int i = 1; i < n - 1; i++) {
            PointF pi = points.get(i);
            PointF pNext = points.get(i + 1);
            PointF nextM = new PointF((pi.x + pNext.x) / 2f, (pi.y + pNext.y) / 2f);
            float nextWM = (widths[i] + widths[i + 1]) / 2f;
            drawBezierSegment(prevM.x, prevM.y, pi.x, pi.y, nextM.x, nextM.y, prevWM, nextWM);
            prevM = nextM;
            prevWM = nextWM;
        }

        // 收尾 mid_{pn-1, pn} -> end
        PointF pLast = points.get(n - 1);
        // Straight final half from the last midpoint to the last point, matching touchUp.
        drawBezierSegment(prevM.x, prevM.y, pLast.x, pLast.y, pLast.x, pLast.y, prevWM, widths[n - 1]);
    }

    /**
     * 绘制二次贝塞尔段，按长度分段，宽度线性渐变。
     */
    private void drawBezierSegment(float x0, float y0, float cx, float cy, float x1, float y1,
                                   float w0, float w1) {
        if (mCanvas == null) return;

        // 控制多边形总长，作为弧长的估算
        float len = (float) (Math.hypot(cx - x0, cy - y0) + Math.hypot(x1 - cx, y1 - cy));

        // Pieces under half a pixel become a dot at the end with the end width.
        if (len < 0.5f) {
            mCanvas.drawCircle(x1, y1, w1 / 2f, mFillPaint);
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        // 根据弧长平均 3dp 切一段，至少 2 段，上限 16 段
        int steps = Math.max(2, Math.min(16, (int) Math.ceil(len / (3f * density))));

        float prevX = x0;
        float prevY = y0;

        for (int k = 1; k <= steps; k++) {
            float t = k / (float) steps;
            float omt = 1f - t;
            float x = omt * omt * x0 + 2f * omt * t * cx + t * t * x1;
            float y = omt * omt * y0 + 2f * omt * t * cy + t * t * y1;
            // Width grows linearly with t, and each sub-line uses the width at its end point.
            float w = w0 + (w1 - w0) * t;

            mPaint.setStrokeWidth(w);
            mCanvas.drawLine(prevX, prevY, x, y, mPaint);

            prevX = x;
            prevY = y;
        }
    }
}
