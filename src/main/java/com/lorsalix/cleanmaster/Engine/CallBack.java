package com.lorsalix.cleanmaster.Engine;

import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Result.Result;

/**
 * Abstract listener for engine work. Every method receives the engine and the task id, so a
 * single listener can tell apart calls that come from different runs.
 */
public abstract class CallBack
{
    public abstract void onBegin(Engine eng, int nTaskID, Param prm);
    public abstract void onPause(Engine eng, int nTaskID, Param prm);
    public abstract void onResume(Engine eng, int nTaskID, Param prm);
    public abstract void onEnd(Engine eng, int nTaskID, Param prm, boolean bForceQuit);
    /**
     * The only callback with a return value; it receives the group, garbage or file that the
     * clean is about to visit instead of a Param.
     */
    public abstract boolean onDispatchAble(Engine eng, int nTaskID, Object objItem);
    public abstract void onProgress(Engine eng, int nTaskID, Param prm, String strCurJob, long lCurJobIndex, long lTotleJob);
    public abstract void onTextNotify(Engine eng, int nTaskID, Param prm, String strNotify);
    public abstract void onResultChanged(Engine eng, int nTaskID, Param prm, Result rst);
    public abstract void onFinish(Engine eng, int nTaskID, Param prm, Result rst);
}
