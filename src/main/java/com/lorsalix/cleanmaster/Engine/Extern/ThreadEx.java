/*
 * Base thread for the engine's workers. Each one starts at minimum priority and, through a new
 * CrashHandler, installs a process-wide crash handler that chains to the one before it. compareTo
 * orders threads by hashCode and rejects anything that is not a ThreadEx, including null.
 */
package com.lorsalix.cleanmaster.Engine.Extern;

import android.util.Log;

public class ThreadEx extends Thread implements Comparable
{
    public ThreadEx(String strThreadName) {
        super (strThreadName);

        // 线程崩溃监听器
        m_CrashHandler = new CrashHandler();

        try
        {
            this.setPriority(Thread.MIN_PRIORITY);
        }
        catch (Exception e)
        {
            Log.e("ThreadException", "Can't set thread priority");
        }
    }

    public int compareTo(Object pvParam)
    {
        if(!(pvParam instanceof ThreadEx) || pvParam == null)
        {
            throw new ClassCastException( "ThreadEx clone can't convert parameter src to current class" );
        }

        return hashCode() - pvParam.hashCode();
    }


    private CrashHandler m_CrashHandler;
}
