/*
 * Shows the outcome of a finished clean, taking a serialized CleanResult from the launching
 * intent's "bundle" extra. It writes the total cleaned size and count, fills the per-type
 * proportion bar and adds one sliding row per garbage type. onCreate sets the layout before
 * initCaption and findViews look up views. findViews sorts the types by size, largest first, and
 * waits for the bar's first layout; it then calls setProportions before updateViews, so each row
 * can ask the bar for its type's color. If a "GroupKey" setting is stored, a tappable feedback
 * line is shown, and the nested ScanSdReceiver queries audio media when the media scanner starts
 * or finishes.
 */
package com.lorsalix.cleanmaster.Act.junkClean;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.QQUtil;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIOccupancyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ActCleanFinished extends ActivityEx
{
    /**
     * Assigned once in onCreate before findViews reads lCleanSize, lCleanCount and nodes. If the
     * intent has no "bundle" extra, getBundleExtra returns null and onCreate throws before any
     * view is filled.
     */
    private CleanResult mCResult;

    /**
     * Writes the header texts from mCResult, then builds two lists in the same order, largest size
     * first: type/size pairs for the bar and type/node pairs for the rows. The bar and the rows
     * are only filled inside the bar's one-shot layout listener.
     */
    private void findViews()
    {
        // 清理大小
        TextView cleanedSize = (TextView)findViewById(R.id.cleanedSize);
        cleanedSize.setText(Cmn.getStorageSize(mCResult.lCleanSize,true));

        // 清理描述
        TextView cleanedDesc = (TextView)findViewById(R.id.cleanedDesc);
        String sCleanLeftDesc = getResources().getString(R.string.ActCleanFinished_ResultDesc);
        String sSize = Cmn.getStorageSize(mCResult.lCleanSize,true);
        String sCount = String.valueOf(mCResult.lCleanCount);
        String sDESC = String.format(sCleanLeftDesc,sSize,sCount);
        SpannableString spannableString = new SpannableString(sDESC);
        // Each span finds its text by searching sDESC, so every search must succeed; a -1 from
        // indexOf makes setSpan throw. The count uses lastIndexOf, so with size "12 MB" and count
        // "12" the count span lands on the later "12" when the template puts the count after the
        // size.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_secondary)),sDESC.indexOf(sSize),sDESC.indexOf(sSize)+sSize.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_secondary)),sDESC.lastIndexOf(sCount),sDESC.lastIndexOf(sCount)+sCount.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(1.08f),sDESC.indexOf(sSize),sDESC.indexOf(sSize)+sSize.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(1.08f),sDESC.lastIndexOf(sCount),sDESC.lastIndexOf(sCount)+sCount.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cleanedDesc.setText(spannableString);

        // 占比条
        UIOccupancyView occupancyView = (UIOccupancyView)findViewById(R.id.occupancyView);

        // 从CleanResult获得占比情况
        TreeMap<Cmn.GARBAGE_TYPE,CleanResult.Node> nodes = mCResult.nodes;
        // The sizes are copied into a type-to-size map only so the entries can be sorted by value.
        // The TreeMap iterates in key order, and Collections.sort is stable, so types with equal
        // sizes keep that key order.
        TreeMap<Cmn.GARBAGE_TYPE,Long> map = new TreeMap<>();
        for(Map.Entry<Cmn.GARBAGE_TYPE,CleanResult.Node> node : nodes.entrySet())
            map.put(node.getKey(), node.getValue().lSize);
        List<Map.Entry<Cmn.GARBAGE_TYPE,Long>> entryList = new ArrayList<>(map.entrySet());
        Collections.sort(entryList, new Comparator<Map.Entry<Cmn.GARBAGE_TYPE,Long>>()
        {
            @Override
            public int compare(Map.Entry<Cmn.GARBAGE_TYPE,Long> o1, Map.Entry<Cmn.GARBAGE_TYPE,Long> o2)
            {
                // The operands are reversed to sort in descending order: sizes 5, 20 and 8 come
                // out as 20, 8, 5.
                return o2.getValue().compareTo(o1.getValue());
            }
        });

        // Both lists are filled in the same loop, so index i in pairs and in nodePairs always
        // refers to the same type.
        final List<Pair<Cmn.GARBAGE_TYPE,Long>> pairs = new ArrayList<>();
        final List<Pair<Cmn.GARBAGE_TYPE,CleanResult.Node>> nodePairs = new ArrayList<>();
        for(Map.Entry<Cmn.GARBAGE_TYPE,Long> entry : entryList)
        {
            pairs.add(new Pair<>(entry.getKey(),entry.getValue()));
            // A new Node holding only lCount and lSize is built for each row, so the rows never
            // receive the result's own Node objects.
            CleanResult.Node n = new CleanResult.Node();
            n.lCount = nodes.get(entry.getKey()).lCount;
            n.lSize = nodes.get(entry.getKey()).lSize;
            nodePairs.add(new Pair<>(entry.getKey(),n));
        }

        // Global layout fires on every layout pass, so the listener removes itself first and then
        // runs its body once. removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN);
        // older devices use the deprecated name.
        occupancyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    occupancyView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    occupancyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // 设置占比
                occupancyView.setProportions(pairs);

                // 修改列表项内容
                updateViews(nodePairs);
            }
        });
    }

    /**
     * The back button bumps the "UI.Click.ActCleanFinished.Back" stat counter before finishing;
     * the caption title is set from a string resource.
     */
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
                        AppMain.getInstance().getStat().counter("UI.Click.ActCleanFinished.Back");
                        finish();
                    }
                }
        );
        TextView tv = (TextView) view.findViewById(R.id.indexTxt);
        tv.setText(getResources().getString(R.string.content_list_action_junk_clean));
    }

    /**
     * Appends one row per pair to cleanListLayout in list order, so the largest type ends up on
     * top. Each row registers two one-shot layout listeners: one draws the icon in the bar's color
     * for that type, the other slides the row in. It must run after occupancyView.setProportions,
     * because getProportionColor is read from the bar.
     */
    private void updateViews(final List<Pair<Cmn.GARBAGE_TYPE,CleanResult.Node>> nodePairs)
    {
        final LinearLayout parentLayout = (LinearLayout)findViewById(R.id.cleanListLayout);
        final UIOccupancyView occupancyView = (UIOccupancyView)findViewById(R.id.occupancyView);
        for(final Pair<Cmn.GARBAGE_TYPE,CleanResult.Node> pair : nodePairs)
        {
            LayoutInflater inflater = LayoutInflater.from(ActCleanFinished.this);
            // The row is inflated with a null parent; its width and the fixed default_item_height
            // are supplied as LayoutParams when it is added below.
            final View view = inflater.inflate(R.layout.item_clean_result,null);

            // 图标
            final ImageView icon = (ImageView)view.findViewById(R.id.icon);
            icon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        icon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        icon.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // The shape spans the full width and the middle half of the height, with
                    // corner radius width/4 in integer pixels. A 40x40 icon gives rect
                    // (0,10,40,30) and radius 10; a 42-wide icon also gives radius 10.
                    Rect rect = new Rect(0,icon.getWidth()/4,icon.getWidth(),icon.getHeight()*3/4);
                    RectF rectF = new RectF(rect.left,rect.top,rect.right,rect.bottom);

                    ShapeDrawable bgDraw = new ShapeDrawable();
                    bgDraw.setBounds(rect);
                    // Taking the color from the bar makes each row's icon match its segment in the
                    // proportion bar.
                    bgDraw.getPaint().setColor(occupancyView.getProportionColor(pair.first));
                    bgDraw.setShape(new RoundRectShape(new float[]{
                            rect.width()/4,rect.width()/4,
                            rect.width()/4,rect.width()/4,
                            rect.width()/4,rect.width()/4,
                            rect.width()/4,rect.width()/4
                    },rectF,new float[] { 0, 0, 0, 0, 0, 0, 0, 0 }));
                    // Bitmap.createBitmap throws IllegalArgumentException for a zero width or
                    // height. In that case the error is logged and the icon keeps its layout
                    // image.
                    try
                    {
                        Bitmap bmp = Bitmap.createBitmap(icon.getWidth(),icon.getHeight(),Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        bgDraw.draw(canvas);
                        icon.setImageBitmap(bmp);
                    }
                    catch(IllegalArgumentException e)
                    {
                        Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
                    }
                }
            });

            // 文字
            TextView typeText = (TextView)view.findViewById(R.id.type);
            TextView descText = (TextView)view.findViewById(R.id.desc);
            typeText.setText(Cmn.getGarbageTypeString(ActCleanFinished.this,pair.first));
            String sCount = String.valueOf(pair.second.lCount);
            String sSize = Cmn.getStorageSize(pair.second.lSize,false);
            String sUnit = Cmn.getStorageUnit(pair.second.lSize);
            // The count, the size number and its unit are passed as separate template arguments.
            // The size comes from getStorageSize with false, and the unit is obtained separately
            // from getStorageUnit.
            String sDESC = String.format(getResources().getString(R.string.ActCleanFinished_ResultItem),sCount,sSize,sUnit);
            SpannableString spannableString = new SpannableString(sDESC);
            ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.text_secondary));
            ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.text_secondary));
            // The count span uses indexOf and the size span uses lastIndexOf, so count "2" and
            // size "2" colour different occurrences if both appear. Each text must occur in sDESC,
            // or setSpan throws on the -1 offset.
            spannableString.setSpan(colorSpan1,sDESC.indexOf(sCount),sDESC.indexOf(sCount)+sCount.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(colorSpan2,sDESC.lastIndexOf(sSize),sDESC.lastIndexOf(sSize)+sSize.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            descText.setText(spannableString);
            parentLayout.addView(view,new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.default_item_height)));

            // 加载动画
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // The row starts one full width to the right and moves to 0 over 680 ms at
                    // constant speed. The update listener copies each animated value into
                    // translationX, and the initial setTranslationX keeps the row off-screen until
                    // the first frame.
                    view.setTranslationX(view.getWidth());
                    ObjectAnimator animator = ObjectAnimator.ofFloat(view,"",new float[]{view.getWidth(),0});
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation)
                        {
                            float xCoor = (float)(animation.getAnimatedValue());
                            view.setTranslationX(xCoor);
                        }
                    });
                    animator.setDuration(680);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.start();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 获取页面参数
        mCResult = (CleanResult)getIntent().getBundleExtra("bundle").getSerializable("result");

        // 初始化页面
        setContentView(R.layout.act_clean_finished);
        // Both methods call findViewById, so they need setContentView to have run first.
        initCaption();
        findViews();

        // 获取群号和QQ群密钥
        String QQNumStr = Setting.getInstance().getString("GroupNo",getResources().getString(R.string.app_qq_group));
        String QQKeyStr = Setting.getInstance().getString("GroupKey","");
        final LinearLayout tipsLayout = (LinearLayout)findViewById(R.id.clean_tips);
        if(!QQKeyStr.equals(""))
        {
            tipsLayout.setVisibility(View.VISIBLE);
            TextView feedbackTextView = (TextView)findViewById(R.id.cleanedDesc3);

            final String QQKey = QQKeyStr;
            final String QQNum = QQNumStr;
            String msg = "反馈交流群（" + QQNum + "）客服在线为您解答";
            SpannableString textSpanner = new SpannableString(msg);
            // Only the first occurrence of the number in msg is coloured and made clickable; both
            // spans cover the same range.
            textSpanner.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_blue)),msg.indexOf(QQNum),msg.indexOf(QQNum) + QQNum.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textSpanner.setSpan(new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    // A tap copies the group number to the clipboard under the label "contact",
                    // then passes the key to QQUtil.joinQQGroup.
                    widget.invalidate();
                    ClipboardManager cmb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("contact",QQNum);
                    cmb.setPrimaryClip(clip);
                    QQUtil.joinQQGroup(ActCleanFinished.this,QQKey);
                }
            }, msg.indexOf(QQNum), msg.indexOf(QQNum) + QQNum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            feedbackTextView.setText(textSpanner);
            // Without LinkMovementMethod, the TextView does not deliver taps to the ClickableSpan.
            feedbackTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Only ACTION_MEDIA_SCANNER_STARTED and ACTION_MEDIA_SCANNER_FINISHED are handled. Both run
     * the same query on external audio media for title, duration, artist, id and display name,
     * with no filter or sort order, then log; any other action is ignored.
     */
    public static class ScanSdReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action))
            {
                ContentResolver cr = context.getContentResolver();
                String[] sColumns = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID,MediaStore.Audio.Media.DISPLAY_NAME};
                String sWhere = null;
                String sSortOrder = null;
                cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,sColumns,sWhere,null,sSortOrder);
                Log.d("#DEBUG",String.format("ScanSdReceiver scan start"));
            }
            else if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action))
            {
                ContentResolver cr = context.getContentResolver();
                String[] sColumns = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID,MediaStore.Audio.Media.DISPLAY_NAME};
                String sWhere = null;
                String sSortOrder = null;
                cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,sColumns,sWhere,null,sSortOrder);
                Log.d("#DEBUG",String.format("ScanSdReceiver scan finish"));
            }
        }
    }
}
