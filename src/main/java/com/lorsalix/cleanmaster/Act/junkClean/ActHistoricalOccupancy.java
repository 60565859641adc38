/*
 * Shows the cleaning history that the engine accumulates: a proportion bar, a total-size line, an
 * extra benefit line for large totals and a per-type list. onCreate sets the layout, then
 * findViews waits for the bar's first layout before passing getHistory().nodes to setProportions,
 * sorted by size with the largest first. updateViewsByData then reads the total and the ordered
 * proportions back from the bar, so it must run after setProportions. List rows are built by an
 * inline adapter that reuses convertView through a holder and paints each icon in the bar's color
 * for its type.
 */
package com.lorsalix.cleanmaster.Act.junkClean;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIExpandedListView;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIOccupancyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ActHistoricalOccupancy extends ActivityEx
{
    /**
     * The scroll to the top is posted to the main looper, so it runs after the current message,
     * such as a layout or a row bind, has finished.
     */
    private void alignContentTop()
    {
        final ScrollView scrollView = (ScrollView)findViewById(R.id.content);
        (new Handler(Looper.getMainLooper())).post(new Runnable()
        {
            @Override
            public void run()
            {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    /**
     * One-shot layout listener: the bar is filled with history data only after it has been laid
     * out, and the rest of the page is built right after that.
     */
    private void findViews()
    {
        // 占比条
        final UIOccupancyView occupancyView = (UIOccupancyView)findViewById(R.id.occupancyView);
        occupancyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removes itself so later layout passes don't rebuild the bar and the list again;
                // the API 16 check picks the method name available on the device.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    occupancyView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    occupancyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                UIOccupancyView occupancyView = (UIOccupancyView)findViewById(R.id.occupancyView);

                // 从CleanResult获得占比情况
                TreeMap<Cmn.GARBAGE_TYPE,CleanResult.Node> nodes = AppMain.getInstance().getEngine().getHistory().nodes;
                TreeMap<Cmn.GARBAGE_TYPE,Long> map = new TreeMap<>();
                for(Map.Entry<Cmn.GARBAGE_TYPE,CleanResult.Node> node : nodes.entrySet())
                    map.put(node.getKey(), node.getValue().lSize);
                List<Map.Entry<Cmn.GARBAGE_TYPE,Long>> entryList = new ArrayList<>(map.entrySet());
                Collections.sort(entryList, new Comparator<Map.Entry<Cmn.GARBAGE_TYPE,Long>>()
                {
                    @Override
                    public int compare(Map.Entry<Cmn.GARBAGE_TYPE,Long> o1, Map.Entry<Cmn.GARBAGE_TYPE,Long> o2)
                    {
                        // Reversed comparison gives descending size (20, 8, 5). Because the sort
                        // is stable, equal sizes keep the TreeMap's key order.
                        return o2.getValue().compareTo(o1.getValue());
                    }
                });

                List<Pair<Cmn.GARBAGE_TYPE,Long>> pairs = new ArrayList<>();
                for(Map.Entry<Cmn.GARBAGE_TYPE,Long> entry : entryList)
                    pairs.add(new Pair<>(entry.getKey(),entry.getValue()));
                occupancyView.setProportions(pairs);
                updateViewsByData();
            }
        });
    }

    private void initCaption()
    {
        View view = findViewById(R.id.caption);
        View iv = view.findViewById(R.id.back);
        iv.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AppMain.getInstance().getStat().counter("UI.Click.ActHistoricalOccupancy.Back");
                        finish();
                    }
                }
        );
        TextView tv = (TextView) view.findViewById(R.id.indexTxt);
        tv.setText(getResources().getString(R.string.ActHistoricalOccupancy_HistoricalClean));
    }

    /**
     * Both the total and the list data come from the bar, not from the history directly, so they
     * match what setProportions received.
     */
    private void updateViewsByData()
    {
        UIOccupancyView occupancyView = (UIOccupancyView)findViewById(R.id.occupancyView);
        final long lTotalSize = occupancyView.getTotal();

        // 描述一
        TextView descText = (TextView)findViewById(R.id.text1);
        String sText1 = getResources().getString(R.string.ActHistoricalOccupancy_HistoricalCleanDesc);
        String sSize = Cmn.getStorageSize(lTotalSize,true);
        String sDESC = String.format(sText1,sSize);
        SpannableString spannableString = new SpannableString(sDESC);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_secondary));
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
        spannableString.setSpan(colorSpan,sDESC.indexOf(sSize),sDESC.indexOf(sSize)+sSize.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(sizeSpan,sDESC.indexOf(sSize),sDESC.indexOf(sSize)+sSize.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descText.setText(spannableString);

        // 描述二
        if(lTotalSize > 0x40000000)
        {
            // This line is shown only when the total exceeds 0x40000000 (1,073,741,824); otherwise
            // text2 is set to GONE. The photo and video figures are computed by Cmn from the same
            // total.
            String sText2 = getResources().getString(R.string.ActHistoricalOccupancy_HistoricalCleanBenefit);
            String sNumberOfPictures = String.valueOf(Cmn.translateSizeToPhotoCount(lTotalSize));
            String sMinutesOfVideo = String.valueOf(Cmn.translateSizeToVideoMinutes(lTotalSize));
            // The numbers are converted to text and parsed back to long for the template. The
            // spans are found by searching for the String.valueOf text, so the template renders
            // the digits the same way (Locale.US), whatever the device's digits.
            String sDesc2 = String.format(Locale.US,sText2,Long.parseLong(sNumberOfPictures),Long.parseLong(sMinutesOfVideo));
            ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.text_secondary));
            ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.text_secondary));
            SpannableString spannableString2 = new SpannableString(sDesc2);
            // Picture count uses indexOf and minutes use lastIndexOf. With pictures "300" and
            // minutes "30", the minutes span goes to the later "30", provided the minutes come
            // after the pictures in the text.
            spannableString2.setSpan(colorSpan1,sDesc2.indexOf(sNumberOfPictures),sDesc2.indexOf(sNumberOfPictures)+sNumberOfPictures.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString2.setSpan(colorSpan2,sDesc2.lastIndexOf(sMinutesOfVideo),sDesc2.lastIndexOf(sMinutesOfVideo)+sMinutesOfVideo.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView descText2 = (TextView)findViewById(R.id.text2);
            descText2.setText(spannableString2);
            descText2.setVisibility(View.VISIBLE);
        }
        else
        {
            View descText2 = findViewById(R.id.text2);
            descText2.setVisibility(View.GONE);
        }

        // 列表
        UIExpandedListView listView = (UIExpandedListView)findViewById(R.id.listView);
        List<Pair<Cmn.GARBAGE_TYPE,Long>> proportions = occupancyView.getProportions();
        // Items are the bar's proportions in size order; an item's id is simply its position.
        listView.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return proportions.size();
            }

            @Override
            public Object getItem(int position)
            {
                return proportions.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                VHolder holder;
                // A row is inflated only when no recycled view is offered, and its three child
                // views are cached in a VHolder tag; recycled rows read the holder back from the
                // tag.
                if(null == convertView)
                {
                    convertView = LayoutInflater.from(ActHistoricalOccupancy.this).inflate(R.layout.item_historical_proportion,null);
                    holder = new VHolder();
                    holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                    holder.typeText = (TextView)convertView.findViewById(R.id.text1);
                    holder.sizeText = (TextView)convertView.findViewById(R.id.text2);
                    convertView.setTag(holder);
                }
                else
                    holder = (VHolder)convertView.getTag();

                Pair<Cmn.GARBAGE_TYPE,Long> pair = (Pair<Cmn.GARBAGE_TYPE,Long>)getItem(position);
                final Cmn.GARBAGE_TYPE type = pair.first;

                // A final copy of the holder is needed so the anonymous listener can reach the
                // row's icon.
                final VHolder holderRef = holder;
                holder.icon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            holderRef.icon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            holderRef.icon.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // Same geometry as the result screen: full width, middle half of the
                        // height, radius width/4. A 40x40 icon gives (0,10,40,30) with radius 10.
                        Rect rect = new Rect(0,holderRef.icon.getWidth()/4,holderRef.icon.getWidth(),holderRef.icon.getHeight()*3/4);
                        RectF rectF = new RectF(rect.left,rect.top,rect.right,rect.bottom);

                        ShapeDrawable bgDraw = new ShapeDrawable();
                        bgDraw.setBounds(rect);
                        bgDraw.getPaint().setColor(occupancyView.getProportionColor(type));
                        bgDraw.setShape(new RoundRectShape(new float[]{
                                rect.width()/4,rect.width()/4,
                                rect.width()/4,rect.width()/4,
                                rect.width()/4,rect.width()/4,
                                rect.width()/4,rect.width()/4
                        },rectF,new float[] { 0, 0, 0, 0, 0, 0, 0, 0 }));
                        // A zero-sized icon makes createBitmap throw IllegalArgumentException,
                        // which is logged; the icon is then left unchanged.
                        try
                        {
                            Bitmap bmp = Bitmap.createBitmap(holderRef.icon.getWidth(),holderRef.icon.getHeight(),Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            bgDraw.draw(canvas);
                            holderRef.icon.setImageBitmap(bmp);
                        }
                        catch(IllegalArgumentException e)
                        {
                            Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
                        }
                    }
                });

                holder.typeText.setText(Cmn.getGarbageTypeString(ActHistoricalOccupancy.this,type));
                holder.sizeText.setText(Cmn.getStorageSize(pair.second,true));

                // Every row bind posts another scroll to the top, so the page stays at the top
                // while the list fills in.
                alignContentTop();
                return convertView;
            }

            class VHolder
            {
                ImageView icon;
                TextView typeText;
                TextView sizeText;
            }
        });

        // Calls the list's focus callback directly with true right after the adapter is set,
        // instead of waiting for the window to report focus.
        listView.onWindowFocusChanged(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be in place before initCaption and findViews look up their views.
        setContentView(R.layout.act_historical_occupancy);
        initCaption();
        findViews();
    }
}
