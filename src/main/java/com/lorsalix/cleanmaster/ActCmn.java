/*
 * Static helpers shared by the activities: pixel to dp and sp conversion, showing or hiding the
 * system bars, a dialog that will not show on a dead context, locale-fixed number formats, and a
 * small worker pool of up to four lazily started threads. executeAsyncProc puts a job on one of
 * four slots picked at random and drops any waiting job in that slot with the same mutex hash.
 * Each worker drains its queue and then frees its own slot. s_rwThd guards the slot array and also
 * orders new jobs against a worker deciding to exit.
 */
package com.lorsalix.cleanmaster;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ActCmn{

	/**
	 * Divides by the font scale and adds 0.5 before truncating, which rounds half up for positive
	 * values: with scaledDensity 2.0, 25 px gives 12.5 + 0.5, so 13 sp.
	 */
	public static int px2sp(Context context, float pxValue) {
	    final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
	    return (int) (pxValue / fontScale + 0.5f);
	}
	public static int sp2px(Context context, float spValue) {
	    final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
	    return (int) (spValue * fontScale + 0.5f);
	}
	/**
	 * Same rounding with screen density: at density 3.0, 1.5 dp gives 4.5 + 0.5, truncated to 5
	 * px.
	 */
	public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Below Jelly Bean this does nothing. Sticky immersive mode lets a swipe show hidden bars for
     * a moment. When the bars are visible, baseL fits system windows so its content is inset from
     * them; when they are hidden, the layout extends under them.
     */
    public static void setSystemUIVisible(Activity activity, boolean bVisible, boolean bAnimation){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)return;

        View baseL = activity.findViewById(R.id.baseL);
        if(baseL!=null){
            baseL.setFitsSystemWindows(bVisible);
        }

        int sysui;
        if(bVisible)
            sysui = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    |   View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        else
            sysui = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    |   View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    |   View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    |   View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    |   View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    |   View.SYSTEM_UI_FLAG_FULLSCREEN;

        activity.getWindow().getDecorView().setSystemUiVisibility(sysui);

    }

    public static abstract class Notify {
        public abstract void onNotify();
    }
    /**
     * Worker bound to one slot of s_thds. nThreadIndex must be set before start so the worker can
     * clear its own slot, and its rw lock keeps polling apart from executeAsyncProc adding or
     * removing jobs.
     */
    private static class AsyncProcThread extends ThreadEx{
        public int                      nThreadIndex    = -1;
        public ReadWriteLock            rw              = new ReentrantReadWriteLock();
        public Queue<AsyncProc>         procs           = new LinkedList<>();

        public AsyncProcThread() {
            super("AsyncProcThread");
        }

        @Override
        public void run() {
            while (true) {
                AsyncProc proc = null;
                try {
                    rw.writeLock().lock();
                    proc = procs.poll();
                } finally {
                    rw.writeLock().unlock();
                }
                if (proc != null) {
                    proc.run();
                }else{
                    // The recheck runs under s_rwThd because executeAsyncProc holds that lock
                    // while queuing. A job added after the poll is therefore either seen here and
                    // run, or queued only after the slot is null, in which case a new thread is
                    // created for it.
                    try {
                        s_rwThd.writeLock().lock();
                        //再次确认线程是否为空
                        if(!procs.isEmpty()){
                            continue;
                        }

                        s_thds[nThreadIndex] = null;
                    }finally {
                        s_rwThd.writeLock().unlock();
                    }
                    return;
                }
            }

        }
    }
    /**
     * Unit of work for the pool; nMutexHash is set by executeAsyncProc and compared there to drop
     * a waiting job with the same hash.
     */
    public static abstract class AsyncProc{
        public abstract void run();
        private int nMutexHash;
    }

    /**
     * Only the newest of several jobs with equal nMutexHash waits in the chosen worker's queue. A
     * job that is already running is not touched, and only that one worker's queue is searched.
     */
    public static void executeAsyncProc( AsyncProc ap, int nMutexHash ){
        try {
            s_rwThd.writeLock().lock();

            // A value from 0 to 65535, taken modulo 4, picks slot 0 to 3; for example 12345 % 4 =
            // 1 selects slot 1.
            int nRandom = (int) (Math.random() * (256*256));

            int nThdRandom = nRandom % 4;
            if( s_thds==null ){
                s_thds = new AsyncProcThread[4];
            }
            boolean bCreate = false;
            if( s_thds[nThdRandom] == null ){
                AsyncProcThread thd = new AsyncProcThread();
                thd.nThreadIndex = nThdRandom;
                s_thds[nThdRandom] = thd;
                bCreate = true;
            }

            ap.nMutexHash = nMutexHash;
            AsyncProcThread thd = s_thds[nThdRandom];
            try {
                thd.rw.writeLock().lock();


                for(Iterator<AsyncProc>it=thd.procs.iterator();it.hasNext();){     //遍历，添加元素不可用此方法
                    AsyncProc aptmp = it.next();
                    if(aptmp.nMutexHash == nMutexHash){
                        it.remove();
                    }
                }
                thd.procs.add(ap);
            } finally {
                thd.rw.writeLock().unlock();
            }

            // The thread starts while s_rwThd is still held, so it cannot clear its slot before
            // this method has finished queuing.
            if(bCreate)
                s_thds[nThdRandom].start();
        } finally {
            s_rwThd.writeLock().unlock();
        }

    }

    private static AsyncProcThread[]  s_thds = null;
    private static ReadWriteLock s_rwThd = new ReentrantReadWriteLock();

    /**
     * show() returns silently when the context has been collected, is the Application, or is an
     * Activity that is finishing or destroyed. isDestroyed is only checked on API 17 and up, where
     * it exists.
     */
    public static class ProtectedDialog extends Dialog {

        private WeakReference<Context> contextWeakReference;

        public ProtectedDialog(Context context) {
            super(context);
            contextWeakReference = new WeakReference<Context>(context);
        }

        public ProtectedDialog(Context context, int theme) {
            super(context, theme);
            contextWeakReference = new WeakReference<Context>(context);
        }

        @Override
        public void show() {
            final Context context = contextWeakReference.get();
            if (context == null) {
                return;
            }
            if (context instanceof Application) {
                return;
            } else if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing()) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (activity.isDestroyed()) {
                        return;
                    }
                }
            }
            super.show();
        }
    }

    /**
     * Builds "#0" plus a point and decimal zeros, so decimal 2 gives "#0.00": 3.14159 formats as
     * "3.14" and 0.5 as "0.50". A decimal of 0 or less gives whole numbers.
     */
    public static DecimalFormat getProtectedDecimalFormat(int decimal){
        StringBuilder df = new StringBuilder("#0");
        DecimalFormatSymbols s = DecimalFormatSymbols.getInstance(Locale.US);
        //如果小数位大于等于一位，则加上小数点
        if(decimal >= 1){
            df.append(".");
            s.setDecimalSeparator('.');
            for(int di=0;di<decimal;di++){
                df.append("0");
            }
        }


        DecimalFormat tdf =  new DecimalFormat(df.toString(),DecimalFormatSymbols.getInstance(Locale.US));
        // US symbols, so the digits are ASCII and the decimal separator is '.' in every locale.
        tdf.setDecimalFormatSymbols(s);
        return tdf;
    }

    /**
     * Same pattern, then the minimum fraction digits are reset: with decimal 2 and miniDecimal 0,
     * 0.5 formats as "0.5" and 3 as "3". A miniDecimal above decimal also raises the maximum to
     * match.
     */
    public static DecimalFormat getProtectedDecimalFormat(int decimal, int miniDecimal){
        StringBuilder df = new StringBuilder("#0");
        DecimalFormatSymbols s = DecimalFormatSymbols.getInstance(Locale.US);
        //如果小数位大于等于一位，则加上小数点
        if(decimal >= 1){
            df.append(".");
            s.setDecimalSeparator('.');
            for(int di=0;di<decimal;di++){
                df.append("0");
            }
        }

        DecimalFormat tdf =  new DecimalFormat(df.toString(),DecimalFormatSymbols.getInstance(Locale.US));
        tdf.setDecimalFormatSymbols(s);
        tdf.setMinimumFractionDigits(miniDecimal);

        return tdf;

    }

}
