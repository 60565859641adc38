/*
 * Runs one background worker that, about once a second, flushes the log, adds 1000 to the
 * "App.UsageTime" counter and flushes the statistics store. It also commits the statistics once at
 * thread start, except on the first launch, and again at fixed loop counts during the first three
 * launches. startup creates and starts the worker, and shutdown sets its volatile stop flag and
 * joins it, so shutdown returns only after the loop has ended.
 */
package com.lorsalix.cleanmaster.Logic;

import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Extern.LogEx;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.Stat.Stat;

public class Logic {
    private boolean     m_bStartuped = false;
    private LogicThread m_thdLogic;

    public boolean isStartuped()
    {
        return m_bStartuped;
    }

    public void shutdown ()
    {
        if(!isStartuped())
            return;

        // The worker checks this flag between 100 ms sleeps, so the join waits for the current
        // iteration's work plus at most one short sleep.
        m_thdLogic.setStopCmd();
        try {
            m_thdLogic.join();
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
        }

        // Cleared even when join threw, so a later startup builds a new thread.
        m_bStartuped = false;
    }

    public void startup()
    {
        if(isStartuped())
            return;

        // A new thread is made on every startup because a Java Thread cannot be started twice.
        m_thdLogic = new LogicThread();
        m_thdLogic.start();

        m_bStartuped = true;
    }

    private class LogicThread extends ThreadEx {

        private volatile boolean m_bStopCmd = false;

        public LogicThread ()
        {
            super("LogicThread");
        }

        @Override
        public void run()
        {
            Setting      setting = AppMain.getInstance().getSetting();
            LogEx           log = LogEx.getInstance();
            Stat           stat = AppMain.getInstance().getStat();

            // 第一次启动时不上传
            if(setting.getInt("App.Startup.Times",1)!=1){
                stat.commit();
            }

            int nLoop = 0;
            while(!m_bStopCmd){

                log.flush();

                // 累加使用时间
                stat.counter("App.UsageTime","",1000);

                stat.flush();

                // 首次启动后3次，3、10、30、60秒时提交一次使用时间统计
                if(setting.getInt("App.Startup.Times",1)<=3){
                    int afterTime[] = { 3,10,30,60 };
                    for(int nTime : afterTime){
                        if(nTime==nLoop)
                            stat.commit();
                    }
                }

                // 异常中断时不累计循环次数
                boolean bAborted = false;
                // Ten short sleeps instead of one 1 s sleep let a stop request be noticed within
                // about 100 ms.
                for(int nCount = 0; nCount < 10; ++nCount){
                    try{
                        sleep(100);
                        if(m_bStopCmd)
                            break;
                    }
                    catch (InterruptedException e){
                        Log.d("CleanMaster.Workflow","Logic thread interrupted");
                        bAborted = true;
                        break;
                    }
                    catch (Exception e){
                        Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                        bAborted = true;
                        break;
                    }
                }

                // A break caused by the stop flag still counts the pass, but an interrupt or other
                // exception does not. The loop keeps running after an interrupt as long as no stop
                // was requested.
                if(!bAborted)
                    ++nLoop;
            }
        }

        public void setStopCmd()
        {
            m_bStopCmd = true;
        }

    }
}
