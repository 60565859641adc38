/*
 * A TextView that shows a byte count as formatted size text, either set at once through setNumber
 * or eased toward a target through setNumberAnimation. The easing runs on a CountDownTimer that
 * ticks every 100 ms for 1000 ms. Each tick moves the shown value a tenth of the remaining
 * distance, and onFinish snaps it to the target. While an animation runs, the view sits in a
 * static map so that allAnimationEnd can jump every running view to its target. Each change of the
 * current value notifies the optional listener first and then rewrites the text.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.R;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 *  显示存储大小的TextView，直接调用setNumber设置存储大小，如果要显示变化过程调用setNumberAnimation
 */

public class UIStorageSizeTextView extends TextView
{
    public abstract static class OnChangeListener
    {
        public abstract void    onChange( long lSize );
    }

    private boolean                     m_bIncludeUnit = true;
    private boolean                     m_bClipInvalidPrecision = false;
    private long                        m_lCurrent = 0;
    private long                        m_lTarget = 0;

    private OnChangeListener            m_changelistener;


    /**
     * Shared by all instances and keyed by each view's hashCode. setNumberAnimation adds an entry,
     * and the timer's onFinish or a restart removes it.
     */
    private static TreeMap<Integer,UIStorageSizeTextView>   s_registedStorageSizeTextView
            = new TreeMap<Integer,UIStorageSizeTextView>();
    /**
     * 结束所有动画
     *
     */
    public static void allAnimationEnd()
    {
        Iterator<Map.Entry<Integer,UIStorageSizeTextView>> it
                = s_registedStorageSizeTextView.entrySet().iterator();

        while( it.hasNext() )
        {
            Map.Entry<Integer,UIStorageSizeTextView> entry = it.next();
            // setNumber sets both current and target, so the view jumps to its end value at once.
            // The timer keeps ticking, but later ticks find current equal to target and leave it
            // as is.
            entry.getValue().setNumber( entry.getValue().m_lTarget );
        }
    }

    /**
     * 构造 UIStorageSizeTextView
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public UIStorageSizeTextView(Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    /**
     * 构造 UIStorageSizeTextView
     *
     * @param context
     * @param attrs
     */

    public UIStorageSizeTextView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /**
     * 构造 UIStorageSizeTextView
     *
     * @param context
     */

    public UIStorageSizeTextView( Context context )
    {
        super( context );
    }


    private void callbackChangeListener()
    {
        if( m_changelistener != null )
            m_changelistener.onChange( m_lCurrent );
    }

    private String  buildString( long lSize )
    {
        // A size of zero shows the cmn_empty resource string instead of a formatted size.
        if( lSize == 0 )
            return getResources().getString( R.string.cmn_empty );

        // Formatting honours the unit and clip flags as they are at this moment.
        return Cmn.getStorageSize( lSize, m_bIncludeUnit, m_bClipInvalidPrecision );
    }

    private CountDownTimer          m_timer = new CountDownTimer( 1000, 100 )
    {
        @Override
        public void onTick( long millisUntilFinished )
        {
            // Moves 10% of the remaining gap per tick, truncated toward zero. From 0 toward 1000
            // this gives 100, then 190, then 271. From 5 toward 9 it gives 5 + 0.4 → 5, so small
            // gaps stay put until onFinish snaps to the target.
            long  lCur = (long)( m_lCurrent + 0.1*(m_lTarget - m_lCurrent) );
            // Clamps lCur between current and target, so a tick never moves backward or past the
            // target.
            if( m_lCurrent < m_lTarget )
            {
                if( lCur < m_lCurrent )
                    lCur = m_lCurrent;
                if( lCur > m_lTarget )
                    lCur = m_lTarget;
            }
            else if( m_lCurrent > m_lTarget )
            {
                if( lCur > m_lCurrent )
                    lCur = m_lCurrent;
                if( lCur < m_lTarget )
                    lCur = m_lTarget;
            }
            else
            {
                lCur = m_lCurrent;
            }

            m_lCurrent = lCur;

            // The listener sees the new value before the text changes.
            callbackChangeListener();
            setText( buildString( m_lCurrent ) );
        }

        @Override
        public void onFinish()
        {
            m_lCurrent = m_lTarget;

            callbackChangeListener();
            setText( buildString( m_lCurrent ) );
            // Uses the outer view's hashCode, not the timer's, so the key matches the one
            // registered in setNumberAnimation.
            s_registedStorageSizeTextView.remove( UIStorageSizeTextView.this.hashCode() );
        }
    };

    /**
     * 设置目标存储大小，以动画的形式展示
     *
     * @param lSize 存储大小，以字节为单位
     */
    public void setNumberAnimation( long lSize )
    {
        // Cancels and unregisters any earlier run before restarting. The new run starts from the
        // value currently shown, because m_lCurrent is not reset.
        m_timer.cancel();
        s_registedStorageSizeTextView.remove( hashCode() );


        m_lTarget = lSize;
        m_timer.start();

        // Registered so allAnimationEnd can jump this view straight to its target.
        s_registedStorageSizeTextView.put( hashCode(), this );
    }

    /**
     * 设置存储大小，不以动画的形式展示
     *
     * @param lSize 存储大小，以字节为单位
     */
    public void setNumber( long lSize )
    {
        m_lCurrent = lSize;
        m_lTarget = lSize;

        callbackChangeListener();
        setText( buildString( m_lCurrent ) );
    }

    /**
     * 获取当前显示的存储大小
     *
     * @return 当前显示的存储大小，单位为字节
     */
    public long getCurrent()
    {
        return m_lCurrent;
    }

    /**
     * 获取本动画最终显示的存储大小
     *
     * @return 动画最终显示的存储大小，单位为字节
     */
    public long getTarget()
    {
        return m_lTarget;
    }

    /**
     * 设置是否包含单位
     *
     * @param bIncludeUnit
     */

    public void setIncludeUnit( boolean bIncludeUnit )
    {
        // Only affects text built afterwards; the text already shown is not redrawn.
        m_bIncludeUnit = bIncludeUnit;
    }

    /**
     * 设置是否使用无效精度，例如100MB用浮点数表示是100.00，这两个没有本质的区别
     * 设置是否使用无效精度后，100.00这个数字后面的.00将被移除，只显示100
     *
     * @param bClip
     */

    public void setClipInvalidPrecision( boolean bClip )
    {
        m_bClipInvalidPrecision = bClip;
    }

    /**
     * 设置当前存储大小修改通知回调
     *
     * @param listener  存储大小修改通知回调
     */

    public void setChangeListener( OnChangeListener listener )
    {
        m_changelistener = listener;
    }
}
