/*
 * Draws a horizontal stacked bar. Each (type, size) pair in mListProportions gets a width
 * proportional to its share of mTotal, in its color from PROPORTION_COLORS, optionally labelled
 * with its formatted size. createShader paints the bar once into a bitmap wrapped in a
 * BitmapShader. onDraw fills either the rounded ShapeDrawable or a plain rectangle with that
 * shader. Setters drop the shader and call rebuildShaderOnNextLayout, which regenerates it after
 * the next layout pass. init seeds the list with sample entries that are shown until
 * setProportions replaces them.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;

import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class UIOccupancyView extends View {

    /**
     * Stays null until a layout pass has given the view a nonzero size; until then onDraw paints
     * with no shader.
     */
    private Shader mShader;
    private ShapeDrawable mShapeDrawable;
    private boolean mBIsDrawText=true;
    private boolean mBIsDrawCustomShape=true;
    private Paint mPaint;
    private RectF mRectF;
    private long mTotal=100; // 默认值
    private List<Pair<Cmn.GARBAGE_TYPE, Long>> mListProportions=new ArrayList<>();
    private TextPaint mTextPaint;

    /**
     * The map is static, so setProportionColor changes colors for every instance. A type missing
     * from it makes getProportionColor unbox null and throw NullPointerException.
     */
    public final static TreeMap<Cmn.GARBAGE_TYPE, Integer> PROPORTION_COLORS = new TreeMap<Cmn.GARBAGE_TYPE ,Integer>();

    static {
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.AD, 0xff56b0bf);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.APPCACHE, 0xfffd8f24);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.BIGFILE, 0xff7fa3dc);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.CACHE, 0xff95d5d7);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.COMPRESSED, 0xff3e59ab);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.DOCUMENT, 0xffc5e0fa);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.GIF, 0xff88d7ca);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.INSTALLED_APK, 0xff0073a4);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.MUSIC, 0xff6fb0da);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.NOTGARBAGE, 0xff54c29b);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.NOTINSTALLED_APK, 0xffc47aef);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.PICTURE, 0xfff7a5c9);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.PICTURE_PHOTO, 0xffe88db5);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.PICTURE_SCREENSHOT, 0xfff9c702);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.THUMBNAIL, 0xff00444d);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.UNINSTALL_REMAIN, 0xff0397b0);
        PROPORTION_COLORS.put(Cmn.GARBAGE_TYPE.VIDEO, 0xff7fa9c0);

    }

    public UIOccupancyView(Context context) {
        super(context);
        init();
    }

    public UIOccupancyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UIOccupancyView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    // 根据当前对应占比条件创建Shader
    private Shader createShader() {
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is zero, and createBitmap rejects zero dimensions, so no shader
        // is built yet.
        if (width == 0 || height == 0) {
            return null;
        }
        Bitmap bitmap  = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas  = new Canvas(bitmap);
        Paint paint    = new Paint(Paint.ANTI_ALIAS_FLAG);
        // mRectF doubles as a cursor, and its left edge holds the x where the next segment begins.
        mRectF.set(0, 0, 0, 0);
        // The total is recomputed from the list here, so the segments together span the full width
        // even if the list was changed through getProportions. An empty list leaves a blank
        // bitmap.
        mTotal = 0;

        for (Pair<Cmn.GARBAGE_TYPE, Long> pair : mListProportions) {
            mTotal += pair.second;
        }

        for (Pair<Cmn.GARBAGE_TYPE, Long> pair : mListProportions) {
            paint.setColor(getProportionColor(pair.first));
            // The segment's fraction of the total. Example: 25 of 100 on a 400 px wide view gives
            // a segment from left to left+100.
            float share = pair.second / (float) mTotal;
            float nextLeft = mRectF.left + share * getWidth();
            mRectF.set(mRectF.left, 0, nextLeft, getHeight());
            canvas.drawRect(mRectF, paint);
            if (mBIsDrawText) {
                String text = Cmn.getStorageSize(pair.second, true);
                // A label is drawn only when its width plus padding fits inside the segment;
                // narrow segments stay unlabelled.
                int padding = getResources().getDimensionPixelOffset(R.dimen.text_normal_horizontal_padding);
                Rect rect = new Rect();
                mTextPaint.getTextBounds(text, 0, text.length(), rect);
                if (!(rect.width() + padding > nextLeft - mRectF.left)) {
                    // 计算纵向的间距
                    Paint.FontMetricsInt metricsInt = mTextPaint.getFontMetricsInt();
                    int textHeight = metricsInt.bottom - metricsInt.top;
                    // FontMetrics top is negative, so subtracting it moves the baseline down and
                    // centres the text box. Example: a height of 40 with top -20 and bottom 5
                    // gives a text height of 25, and (40 - 25) / 2 + 0 + 20 = 27.5.
                    float vOffset = (mRectF.bottom - mRectF.top - textHeight) / 2 + mRectF.top - metricsInt.top;
                    // 绘制文字
                    canvas.drawText(text, mRectF.centerX(), vOffset, mTextPaint);
                }
            }
            // Only the left edge carries over; the next iteration sets the other three.
            mRectF.set(nextLeft, 0, 0, 0);
        }

        // REPEAT tiles horizontally and CLAMP stretches the edge rows vertically, which only shows
        // if the view outgrows the bitmap before the next rebuild.
        return new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
    }

    // 初始化
    private void init() {
        // 创建矩形
        mRectF = new RectF();
        // 创建画笔
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 创建文字画笔
        mTextPaint = new TextPaint();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.device_info_desc_text_size) * 0.8f);
        mTextPaint.setColor(getResources().getColor(R.color.color_base_text_white));

        // A one-shot listener removes itself, then builds the first shader and a ShapeDrawable
        // whose corner radius is half the height, which gives pill-shaped ends. Example: a height
        // of 40 gives a radius of 20. Before API 16 the removal method has a different name.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                mShader = createShader();
                mShapeDrawable = new ShapeDrawable();
                float radius = getHeight() / 2F;
                // The eight values are x and y radii for the four outer corners; the inner corners
                // get zeros.
                RoundRectShape roundRectShape = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius},
                        mRectF, new float[]{0, 0, 0, 0, 0, 0, 0, 0});
                mShapeDrawable.setShape(roundRectShape);

            }
        });

        // 测试用
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.AD, 122L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.APPCACHE, 20L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.BIGFILE, 20L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.CACHE, 60L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.COMPRESSED, 60L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.DOCUMENT, 289L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.GIF, 600L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.INSTALLED_APK, 28L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.MUSIC, 1982L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.NOTINSTALLED_APK, 2828L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.PICTURE, 89L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.PICTURE_PHOTO, 128L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.PICTURE_SCREENSHOT, 3769L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.VIDEO, 1024L));
        mListProportions.add(new Pair<Cmn.GARBAGE_TYPE, Long>(Cmn.GARBAGE_TYPE.THUMBNAIL, 587L));
        // For the sample entries above this gives 11606, computed the same way as updateTotal.
        mTotal = 0;
        for (Pair<Cmn.GARBAGE_TYPE, Long> pair : mListProportions) {
            mTotal += pair.second;
        }
    }

    // 更新总量
    private void updateTotal() {
        mTotal = 0;
        for (Pair<Cmn.GARBAGE_TYPE, Long> pair : mListProportions) {
            mTotal += pair.second;
        }
    }

    // 返回对应类型颜色
    public int getProportionColor(Cmn.GARBAGE_TYPE type) {
        return PROPORTION_COLORS.get(type);
    }

    // 返回当前占比情况
    public List<Pair<Cmn.GARBAGE_TYPE, Long>> getProportions() {
        // Returns the live list. Edits made through it show up only after a setter triggers a
        // rebuild.
        return mListProportions;
    }

    // 返回当前ShapeDrawable
    public ShapeDrawable getShapeDrawable() {
        return mShapeDrawable;
    }

    // 返回当前总值
    public long getTotal() {
        return mTotal;
    }

    // 返回当前是否使用自定义Shape
    public boolean isDrawCustomShape() {
        return mBIsDrawCustomShape;
    }

    // 返回当前是否绘制文字
    public boolean isDrawText() {
        return mBIsDrawText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBIsDrawCustomShape) {
            // The bounds are reset on every draw so the shape follows the current size.
            mShapeDrawable.setBounds(0, 0, getWidth(), getHeight());
            mShapeDrawable.getPaint().setShader(mShader);
            mShapeDrawable.draw(canvas);
        } else {
            mPaint.setShader(mShader);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        }

    }

    // The shader is rebuilt by a one-shot listener on the layout pass requested here, which then
    // redraws. Each call adds its own listener.
    private void rebuildShaderOnNextLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                mShader = createShader();
                invalidate();
            }
        });
        // Requesting layout makes a layout pass happen, so the listener fires even when nothing
        // else changes.
        requestLayout();
    }

    // 设置是否使用自定义Shape
    public void setIsDrawCustomShape(boolean isDrawCustomShape) {
        // The shader stays null until rebuildShaderOnNextLayout rebuilds it.
        if (mShader != null) {
            // Detaches the old shader from the drawable's paint; onDraw reattaches mShader on each
            // draw.
            if (mShapeDrawable != null)
                mShapeDrawable.getPaint().setShader(null);
            mShader = null;
        }
        mBIsDrawCustomShape = isDrawCustomShape;

        rebuildShaderOnNextLayout();
    }

    // 设置是否绘制文字
    public void setIsDrawText(boolean isDrawText) {
        if (mShader != null) {
            if (mShapeDrawable != null)
                mShapeDrawable.getPaint().setShader(null);
            mShader = null;
        }
        mBIsDrawText = isDrawText;

        rebuildShaderOnNextLayout();

    }

    // 设置对应占比颜色
    public void setProportionColor(Cmn.GARBAGE_TYPE type, int color) {
        // A shader that is already built keeps its old colors until something triggers the next
        // rebuild.
        PROPORTION_COLORS.put(type, color);
    }

    // 设置当前每个占比
    public void setProportions(List<Pair<Cmn.GARBAGE_TYPE,Long>> proportions) {
        if (mShader != null) {
            if (mShapeDrawable != null)
                mShapeDrawable.getPaint().setShader(null);
            mShader = null;
        }

        // The caller's list is stored by reference, not copied.
        mListProportions = proportions;
        // The total is updated now, so getTotal is correct before the deferred shader rebuild.
        updateTotal();

        rebuildShaderOnNextLayout();

    }

    // 设置自定义Shape
    public void setShapeDrawable(ShapeDrawable shapeDrawable) {

        if (mShader != null) {
            if (shapeDrawable != null)
                shapeDrawable.getPaint().setShader(null);
            mShader = null;
        }

        // onDraw sets the shader on this drawable's paint on every draw, so the new drawable picks
        // up the rebuilt shader.
        mShapeDrawable = shapeDrawable;

        rebuildShaderOnNextLayout();
    }

}
