/*
 * Builds a dashboard of three overlapping circular progress widgets for storage, RAM and CPU
 * temperature, sized and placed relative to this FrameLayout's own size. Nothing is built in the
 * constructors because the width and height are still zero then. A one-shot global-layout listener
 * waits for the first layout pass. It then inflates each circle through addProgressLayout and
 * positions them with layoutViews. Each circle's progress listener calls updateProgressPercentage
 * to refresh its texts, and click listeners must be set through setListeners before that first
 * layout pass.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout;

import android.content.Context;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfoHelper;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICircleProgressBar;

import java.text.NumberFormat;

//-------------------------------------------------------------------------------------------------

public class UIProgressFLayout extends FrameLayout
{
    //-------------------------------------------------------------------------------------------------

    public enum Mode
    {
        /**
         * Each constant selects one circle: LARGE_SUB_DESC shows storage, MIDDLE_SUB_DESC shows
         * RAM, and SMALL_SUB shows CPU temperature with its description block hidden.
         */
        LARGE_SUB_DESC,
        MIDDLE_SUB_DESC,
        SMALL_SUB
    }

    //-------------------------------------------------------------------------------------------------

    private final float DEFAULT_PRIMARY_TXT__SIZE_TATE      = 0.282f;
    /**
     * Text-size rates multiply this container's width (desc, sub) or the circle's own width
     * (primary), and layout rates give each circle's diameter as a fraction of container width;
     * e.g. width 1000 px gives diameters 480, 358 and 235 px.
     */
    private final float DEFAULT_DESC_TXT_SIZE_TATE          = 0.035084f;
    private final float DEFAULT_SUB_TXT_SIZE_TATE           = 0.041840f;
    private final float DEFAULT_SMALL_LAYOUT_WIDTH_RATE     = 0.235f;
    private final float DEFAULT_LARGE_LAYOUT_WIDTH_RATE     = 0.48f;
    private final float DEFAULT_MIDDLE_LAYOUT_WIDTH_RATE    = 0.358f;
    private final float SMALL_LP_TOP_MARGIN_RATE            = 0.3f;
    private final float SMALL_LP_RIGHT_MARGIN_RATE          = 0.7f;

    /**
     * These fields are read only when addProgressLayout builds each circle, so values set later
     * never reach circles already added.
     */
    private View.OnClickListener mLargeVClickListener;
    private View.OnClickListener mMiddleVClickListener;
    private View.OnClickListener mSmallVClickListener;

    /**
     * Created once in init, and reused for all three inflations.
     */
    private LayoutInflater mInflater;

    //-------------------------------------------------------------------------------------------------

    public UIProgressFLayout(Context context)
    {
        super(context);
        // Every constructor funnels into init so the deferred build is registered however the view
        // is created.
        init();
    }

    //-------------------------------------------------------------------------------------------------

    public UIProgressFLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    //-------------------------------------------------------------------------------------------------

    public UIProgressFLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    //-------------------------------------------------------------------------------------------------

    private void addProgressLayout(Mode mode)
    {
        // Stays 0 only if mode matched no case; each case overwrites both dimensions.
        int         widthPx             = 0;
        int         heightPx            = 0;
        float       primaryTxtSize      = 0;

        // Sizes are pixel values set directly on the paints; with a 1000 px wide container, sub
        // text is about 41.8 px and description text about 35.1 px.
        float       subTxtSize          = DEFAULT_SUB_TXT_SIZE_TATE * getWidth();
        float       descTxtSize         = DEFAULT_DESC_TXT_SIZE_TATE * getWidth();

        // Inflating with a null parent drops the XML root's layout_ attributes, which is why
        // explicit LayoutParams are built below.
        View                layout      = mInflater.inflate(R.layout.widget_progress_txt, null);
        UICircleProgressBar progressBar = (UICircleProgressBar)layout.findViewById(R.id.progressBar);
        TextView primaryTxt             = (TextView)layout.findViewById(R.id.progressPrimaryTxt);
        primaryTxt.setTextColor(getResources().getColor(R.color.main_blue));
        TextView descTxt1               = (TextView)layout.findViewById(R.id.progressDescTxt1);
        TextView descTxt2               = (TextView)layout.findViewById(R.id.progressDescTxt2);
        descTxt1.setTextColor(getResources().getColor(R.color.main_blue));
        descTxt2.setTextColor(getResources().getColor(R.color.text_main_secondary));

        TextPaint desc1Paint = descTxt1.getPaint();
        TextPaint desc2Paint = descTxt2.getPaint();

        desc1Paint.setTextSize(descTxtSize);
        desc2Paint.setTextSize(descTxtSize);

        TextView subTxt                 = (TextView)layout.findViewById(R.id.progressSubTxt);
        subTxt.setTextColor(getResources().getColor(R.color.main_blue));
        TextPaint subPaint              = subTxt.getPaint();
        subPaint.setTextSize(subTxtSize);

        // WRAP_CONTENT is only a placeholder; width and height are replaced with the computed
        // square size before the view is added.
        LayoutParams        flp         = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        switch( mode )
        {
            //---------------------------------------------------------------------------------------------

            case LARGE_SUB_DESC : {

                // Height reuses the width rate so each circle's box is square, which layoutViews
                // relies on when it treats height/2 as the radius.
                widthPx  = (int)(getWidth() * DEFAULT_LARGE_LAYOUT_WIDTH_RATE);
                heightPx = (int)(getWidth() * DEFAULT_LARGE_LAYOUT_WIDTH_RATE);

                progressBar.setSecondaryBoardColor(getResources().getColor(R.color.main_blue));
                primaryTxt.setText(DeviceInfoHelper.getStoragePercentage(true, 0, true));
                descTxt1  .setText(DeviceInfoHelper.getUsedStorage(true, true));
                descTxt2  .setText(DeviceInfoHelper.getTotalStorage(true, true));
                subTxt    .setText(getContext().getResources().getString(R.string.device_storage_capital));

                layout.setId(R.id.progressLarge);
                layout.setOnClickListener(mLargeVClickListener);

                // On each progress change this refreshes the texts and recolours the used-amount
                // text to the bar's secondary board colour.
                progressBar.setProgressChangeListener(new UICircleProgressBar.ProgressChangeListener() {
                    @Override
                    public void onChange(int progress) {
                        updateProgressPercentage(UIProgressFLayout.Mode.LARGE_SUB_DESC, progress);
                        desc1Paint.setColor(progressBar.getSecondaryBoardColor());
                    }
                });
                break;
            }

            //---------------------------------------------------------------------------------------------

            case MIDDLE_SUB_DESC : {

                widthPx  = (int)(getWidth() * DEFAULT_MIDDLE_LAYOUT_WIDTH_RATE);
                heightPx = (int)(getWidth() * DEFAULT_MIDDLE_LAYOUT_WIDTH_RATE);

                progressBar.setSecondaryBoardColor(getResources().getColor(R.color.main_yellow));
                primaryTxt.setText(DeviceInfoHelper.getRamPercentage(true, 0, true));
                descTxt1  .setText(DeviceInfoHelper.getUsedRam(true, true));
                descTxt2  .setText(DeviceInfoHelper.getTotalRam(true, true));
                subTxt    .setText(getResources().getString(R.string.device_ram));

                // END gravity anchors the middle and small circles to the right edge, so
                // layoutViews positions them with rightMargin, while the large one keeps the
                // default start gravity and uses leftMargin.
                flp.gravity = Gravity.END;

                layout.setId(R.id.progressMiddle);
                layout.setOnClickListener(mMiddleVClickListener);

                progressBar.setProgressChangeListener(new UICircleProgressBar.ProgressChangeListener() {
                    @Override
                    public void onChange(int progress) {
                        updateProgressPercentage(UIProgressFLayout.Mode.MIDDLE_SUB_DESC, progress);
                        desc1Paint.setColor(progressBar.getSecondaryBoardColor());
                    }
                });
                break;
            }

            //---------------------------------------------------------------------------------------------

            case SMALL_SUB : {

                widthPx  = (int)(getWidth() * DEFAULT_SMALL_LAYOUT_WIDTH_RATE);
                heightPx = (int)(getWidth() * DEFAULT_SMALL_LAYOUT_WIDTH_RATE);

                progressBar.setSecondaryBoardColor(getResources().getColor(R.color.main_green));
                primaryTxt.setText(DeviceInfoHelper.getCpuAveTemp(true, false));
                // The small circle shows only its primary value and "CPU", so the description rows
                // are removed from layout entirely.
                layout.findViewById(R.id.descLayout).setVisibility(View.GONE);
                subTxt    .setText("CPU");

                flp.gravity = Gravity.END;

                layout.setId(R.id.progressSmall);
                layout.setOnClickListener(mSmallVClickListener);

                progressBar.setProgressChangeListener(new UICircleProgressBar.ProgressChangeListener() {
                    @Override
                    public void onChange(int progress) {
                        updateProgressPercentage(UIProgressFLayout.Mode.SMALL_SUB, progress);
                    }
                });
                break;
            }
        }

        // The primary text scales with the circle rather than the container; a 480 px circle gets
        // about 135 px text.
        primaryTxtSize = DEFAULT_PRIMARY_TXT__SIZE_TATE * widthPx;

        TextPaint primaryPaint = primaryTxt.getPaint();
        primaryPaint.setTextSize(primaryTxtSize);
        primaryPaint.setFakeBoldText(true);

        flp.width   = widthPx;
        flp.height  = heightPx;

        layout.setLayoutParams(flp);
        // FrameLayout draws later children on top, so the call order in init makes middle overlap
        // large, and large overlap small.
        addView(layout);
    }

    //-------------------------------------------------------------------------------------------------

    private void init()
    {
        mInflater = LayoutInflater.from(getContext());

        // Removed on first call so the circles are built exactly once, at the first moment
        // getWidth and getHeight are real; later layout passes would otherwise add duplicate
        // children.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //noinspection deprecation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // All three must be added before layoutViews, which looks each one up by ID.
                addProgressLayout(Mode.SMALL_SUB);
                addProgressLayout(Mode.LARGE_SUB_DESC);
                addProgressLayout(Mode.MIDDLE_SUB_DESC);
                layoutViews();
            }
        });
    }

    //-------------------------------------------------------------------------------------------------
    // 根据三个圆形进度布局的半径计算它们的边距

    private void layoutViews()
    {
        // Each ID is assigned in addProgressLayout, so calling this before all three circles exist
        // leaves a null view here.
        View             largeLayout   = findViewById(R.id.progressLarge);
        View             middleLayout  = findViewById(R.id.progressMiddle);
        View             smallLayout   = findViewById(R.id.progressSmall);

        UICircleProgressBar bar        = (UICircleProgressBar)largeLayout.findViewById(R.id.progressBar);
        bar.setStartDegree(50);

        LayoutParams    largeLP     = (LayoutParams)largeLayout.getLayoutParams();
        LayoutParams    middleLP    = (LayoutParams)middleLayout.getLayoutParams();
        LayoutParams    smallLP     = (LayoutParams)smallLayout.getLayoutParams();

        // Radii come from the LayoutParams set in addProgressLayout because the children have not
        // been measured yet.
        float largeR        = largeLP.height / 2.0f;
        float middleR       = middleLP.height / 2.0f;
        float smallR        = smallLP.height / 2.0f;

        // With height 800 and largeR 240, the large circle gets top margin (800 - 480) * 0.25 =
        // 80.
        int largeLayoutTopMargin = (int)((getHeight() - 2.0f * largeR) * 0.25f);

        // 圆圈交点所对应的X坐标
        float degree    = 40.0f;
        double theta    = Math.PI * degree / 180.0;
        float cY        = (float)(Math.sin(theta) * largeR);
        // The margin terms cancel, leaving cX = largeR·cos(40°) − middleR; with radii 240 and 179
        // that is about 4.85.
        float cX        = (float)(Math.cos(theta) * largeR) + largeR + largeLayoutTopMargin - (largeR + middleR + largeLayoutTopMargin);
        // acos needs |cX / middleR| ≤ 1; since both radii scale with width, the ratio stays near
        // 0.027 at any width; the added term brings cY to about 333.2 in the example.
        cY              = cY + (float)(Math.sin( Math.acos(cX / middleR) ) * middleR);

        // Centres the span largeR + middleR + cY horizontally: (1000 − 240 − 179 − 333.2) / 2
        // gives 123 px on each side.
        int leftMargin  = (int)((getWidth() - largeR - middleR - cY) / 2.0f);

        largeLP.topMargin = largeLayoutTopMargin;
        largeLP.leftMargin = leftMargin;

        // The numerator equals middleR, so the example gives atan(179 / 333.2), about 28.25°, in
        // radians.
        double largeTheta = Math.atan((largeR * Math.cos(theta) - cX) / cY );    // 注意弧度变换

        // With the start degree of 50 set above, the example passes 2 × (50 − 28.25), truncated to
        // 43.
        bar.setOverlookDegree( (int)( 2.0 * (50 - Math.toDegrees(largeTheta) )) );

        // The middle circle's top aligns with the large circle's vertical centre, 80 + 240 = 320
        // in the example.
        float middleTop         = largeLayoutTopMargin + largeR;
        middleLP.topMargin      = (int)middleTop;
        middleLP.rightMargin    = leftMargin;

        // Takes 30% of the space above the small circle's bottom when its top sits at middleTop;
        // (int)(85 × 0.3) gives 25.
        int secondLayoutTopMargin = (int)((int)(middleTop - smallLP.height) * SMALL_LP_TOP_MARGIN_RATE);

        float distance = smallR + largeR;
        float smallCenterY = secondLayoutTopMargin + smallR;
        // Places the small centre at distance largeR + smallR from the large centre; asin of (320
        // − 142.5) / 357.5 is about 29.8°, so the argument must stay within [−1, 1].
        float sTheta = (float)Math.asin( (middleTop - smallCenterY) / distance );
        double sX = distance * Math.cos(sTheta);
        // Remaining width right of that tangent position, scaled by 0.7: (int)(209 × 0.7) gives
        // 146 in the example.
        int secondLayoutRightMargin = (int)((int)(getWidth() - leftMargin - largeR - (sX + smallR)) * SMALL_LP_RIGHT_MARGIN_RATE);

        smallLP.topMargin   = secondLayoutTopMargin;
        smallLP.rightMargin = secondLayoutRightMargin;

        // Margins were written into the existing params objects, and updateViewLayout reapplies
        // them and requests a new layout.
        updateViewLayout(largeLayout, largeLP);
        updateViewLayout(middleLayout, middleLP);
        updateViewLayout(smallLayout, smallLP);

    }

    //-------------------------------------------------------------------------------------------------

    public void setListeners(View.OnClickListener largeVClickListener,
                             View.OnClickListener middleVClickListener,
                             View.OnClickListener smallVClickListener)
    {
        // Must be called before the first layout pass; the listeners are attached only when the
        // circles are inflated.
        mLargeVClickListener  = largeVClickListener;
        mMiddleVClickListener = middleVClickListener;
        mSmallVClickListener  = smallVClickListener;
    }

    //-------------------------------------------------------------------------------------------------

    public void updateProgressPercentage(Mode mode, int percentage)
    {
        TextView            txt1        = null;
        TextView            txt2        = null;
        TextView            txt3        = null;
        UICircleProgressBar progressBar = null;

        float per = 0.0f;
        NumberFormat numberFormat;
        switch (mode)
        {
            case LARGE_SUB_DESC : {

                progressBar = (UICircleProgressBar)findViewById(R.id.progressLarge).findViewById(R.id.progressBar);
                txt1 = (TextView)findViewById(R.id.progressLarge).findViewById(R.id.progressPrimaryTxt);
                txt2 = (TextView)findViewById(R.id.progressLarge).findViewById(R.id.progressDescTxt1);
                txt3 = (TextView)findViewById(R.id.progressLarge).findViewById(R.id.progressDescTxt2);

                // Converts progress to a percentage of the bar's maximum; progress 37 with max 50
                // gives 74.
                per = percentage * 100.0f / progressBar.getMax();
                // The default-locale number format sets maximum fraction digits to 0, so 73.6
                // displays as "74%" with locale digits.
                numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits(0);
                txt1.setText(numberFormat.format(per) + "%");
                txt2.setText(DeviceInfoHelper.getUsedStorage(true, true));
                txt3.setText(DeviceInfoHelper.getTotalStorage(true, true));

                break;
            }

            case MIDDLE_SUB_DESC : {

                progressBar = (UICircleProgressBar)findViewById(R.id.progressMiddle).findViewById(R.id.progressBar);
                txt1 = (TextView)findViewById(R.id.progressMiddle).findViewById(R.id.progressPrimaryTxt);
                txt2 = (TextView)findViewById(R.id.progressMiddle).findViewById(R.id.progressDescTxt1);
                txt3 = (TextView)findViewById(R.id.progressMiddle).findViewById(R.id.progressDescTxt2);

                per = percentage * 100.0f / progressBar.getMax();
                numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits(0);
                txt1.setText(numberFormat.format(per) + "%");
                txt2.setText(DeviceInfoHelper.getUsedRam(true, true));
                txt3.setText(DeviceInfoHelper.getTotalRam(true, true));
                break;
            }

            case SMALL_SUB : {

                progressBar = (UICircleProgressBar)findViewById(R.id.progressSmall).findViewById(R.id.progressBar);
                txt1        = (TextView)findViewById(R.id.progressSmall).findViewById(R.id.progressPrimaryTxt);

                per = percentage * 100.0f / progressBar.getMax();
                // Multiplying and dividing by 100 leaves per unchanged, so a progress of 45 out of
                // 100 displays as "45°".
                float dou = per * 100.0f / 100.0f;
                numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits(0);
                String str = numberFormat.format(dou) + "°";
                txt1.setText(str);
                break;
            }
        }
    }

    //-------------------------------------------------------------------------------------------------

}
