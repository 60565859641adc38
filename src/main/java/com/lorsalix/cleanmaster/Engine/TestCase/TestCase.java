/*
 * Exercises the cleaning Engine and related utilities, and reports through the Android log rather
 * than by throwing. execute runs three suites in order: bare lifecycle cycles with prepare calls
 * and no task, one scan task, and a scan followed by a clean that is fed the scan's result. The
 * inner EngineCallBack counts each callback kind and uses semaphores so the test thread can block
 * until a task has begun and ended. The static tc methods exercise Stat databases, unzip, download
 * and upload, most of them on their own ThreadEx thread so the caller returns at once.
 */
package com.lorsalix.cleanmaster.Engine.TestCase;

import android.content.Context;
import android.util.Log;

import com.lorsalix.cleanmaster.Engine.CallBack;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Engine;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.Engine.Param.CleanParam;
import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Param.ScanParam;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.Engine.Result.Result;
import com.lorsalix.cleanmaster.Engine.Result.ScanResult;
import com.lorsalix.cleanmaster.Stat.Stat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class TestCase
{
    public static final String TAG = "TestCase";

    /**
     * Records how often each Engine callback fired. The counters are plain ints cleared only by
     * resetStat, so one instance can serve several tasks if resetStat is called between them.
     */
    class EngineCallBack extends CallBack
    {
        public int                      nBeginCount;
        public int                      nEndCount;
        public int                      nPauseCount;
        public int                      nResumeCount;
        public int                      nProgressCount;
        public int                      nTextNotifyCount;
        public int                      nResultChangeCount;
        public int                      nFinishCount;

        public boolean                  bEnd;
        public boolean                  bCancel;

        /**
         * Each semaphore starts with zero permits, so an acquire blocks until the matching
         * callback has released one.
         */
        public Semaphore                semBegin        = new Semaphore(0);
        public Semaphore                semEnd          = new Semaphore(0);
        public Semaphore                semFinish       = new Semaphore(0);

        public ScanResult               scanres;
        public CleanResult              cleanres;

        public EngineCallBack()
        {
            super();
        }

        public boolean onDispatchAble(Engine e, int nTaskID, Object tag)
        {
            return true;
        }

        public void onBegin(Engine e, int nTaskID, Param p)
        {
            ++nBeginCount;
            semBegin.release();
        }

        public void onEnd(Engine e, int nTaskID, Param p, boolean bSuccess)
        {
            ++nEndCount;
            semEnd.release();
            // Both flags are set together when a task ends, and resetStat clears them.
            bEnd    = true;
            bCancel = true;
        }

        public void onPause(Engine e, int nTaskID, Param p)
        {
            ++nPauseCount;
        }

        public void onResume(Engine e, int nTaskID, Param p)
        {
            ++nResumeCount;
        }

        public void onProgress(Engine e, int nTaskID, Param p, String strDesc, long value, long maxValue)
        {
            ++nProgressCount;
        }

        public void onTextNotify(Engine e, int nTaskID, Param p, String strText)
        {
            ++nTextNotifyCount;
        }

        public void onResultChanged(Engine e, int nTaskID, Param p, Result res)
        {
            ++nResultChangeCount;
        }

        public void onFinish(Engine e, int nTaskID, Param p, Result res)
        {
            ++nFinishCount;
            // Stores the result in the field for the task's method; any other method leaves both
            // fields as they were. A result of the wrong subclass throws ClassCastException here.
            if(p.method == Cmn.METHOD.SCAN)
            {
                scanres         = (ScanResult)res;
            }
            else if(p.method == Cmn.METHOD.CLEAN)
            {
                cleanres        = (CleanResult)res;
            }
            semFinish.release();
        }

        public void resetStat()
        {
            bEnd = bCancel = false;
            nBeginCount = nEndCount = nPauseCount = nResumeCount = nProgressCount = nTextNotifyCount = nResultChangeCount = nFinishCount = 0;
        }

        /**
         * Takes one onBegin permit and then one onEnd permit. Each task releases one of each, so
         * one call per task brings both semaphores back to zero for the next task. An interrupt or
         * other exception is logged, and the method returns without waiting further.
         */
        public void waitComplete()
        {
            try
            {
                semBegin.acquire();
                semEnd.acquire();
            }catch(Exception e)
            {
                Log.e(TAG, Cmn.getStackTrace(e));
            }
        }

        /**
         * A task passes only with exactly one begin, one end and one finish, plus at least one
         * result change. A second task without resetStat would fail on counts of 2.
         */
        public boolean checkWorkflowComplete()
        {
            if(nBeginCount != 1)    return false;
            if(nEndCount != 1)      return false;
            if(nResultChangeCount <= 0) return false;
            if(nFinishCount != 1)   return false;

            return true;
        }

        public String getStatString()
        {
            String stat = "";

            stat += "CallBackBeginCount=" + String.valueOf(nBeginCount) + "\n";
            stat += "CallBackEndCount=" + String.valueOf(nEndCount) + "\n";
            stat += "CallBackPauseCount=" + String.valueOf(nPauseCount) + "\n";
            stat += "CallBackResumeCount=" + String.valueOf(nResumeCount) + "\n";
            stat += "CallBackProgressCount=" + String.valueOf(nProgressCount) + "\n";
            stat += "CallBackTextNotifyCount=" + String.valueOf(nTextNotifyCount) + "\n";
            stat += "CallBackResultChangeCount=" + String.valueOf(nResultChangeCount) + "\n";
            stat += "CallBackFinishCount=" + String.valueOf(nFinishCount) + "\n";

            return stat;
        }
    }

    /**
     * Entry point that builds a TestCase on the given Context and runs every engine suite.
     */
    public static void doExecute(Context ctx)
    {
        TestCase tc = new TestCase(ctx);
        tc.execute();
    }

    private Context         m_ctx;

    /**
     * Level 1 sets how often tcScan and tcClean repeat (once); level 2 sets the iteration count of
     * each tcEmptyEngine loop (ten).
     */
    private int             m_nLevel1SampleCount    = 1;
    private int             m_nLevel2SampleCount    = 10;
    private int             m_nLevel3SampleCount    = 100;

    public TestCase(Context ctx)
    {
        m_ctx = ctx;
    }

    public void execute()
    {
        tcEmptyEngine();
        tcScan();
        tcClean();
    }

    private void tcScan()
    {
        // Each iteration builds, starts and tears down its own Engine. Any exception is logged and
        // the loop moves on to the next iteration.
        for(int i = 0; i < m_nLevel1SampleCount; ++i)
        {
            try
            {
                EngineCallBack cb = new EngineCallBack();

                Engine engine = new Engine(m_ctx);
                engine.setDebugMode(true);
                engine.initialize();
                engine.startup();
                // The callback is registered before execute so it is in place when the task
                // starts.
                engine.registCallBack(cb);

                ScanParam scanp = new ScanParam();
                int taskid = engine.execute(scanp);
                // These checks only log; the test goes on and still waits for the callbacks.
                if (taskid == -1)
                {
                    Log.e(TAG, "Engine.execute's task id is -1!");
                }

                Param param = engine.getParam(taskid);
                if (param == null)
                {
                    Log.e(TAG, "Engine.getParam is null!");
                }

                if (engine.getHistory() == null)
                {
                    Log.e(TAG, "history is null!");
                }

                // Blocks until onBegin and onEnd have each fired, and only then checks the counts.
                cb.waitComplete();
                if (!cb.checkWorkflowComplete())
                {
                    Log.e(TAG, "checkWorkflowComplete error!");
                }
                else
                {
                    Log.e(TAG, cb.getStatString());
                }

                // Teardown runs in reverse order of setup: unregister, shutdown, then release.
                engine.unregistCallBack(cb);

                engine.shutdown(false);
                engine.release();

            } catch (Exception e) {
                Log.e(TAG,Cmn.getStackTrace(e) + e.getMessage());
            }
        }
    }

    private void tcClean()
    {
        for(int i = 0; i < m_nLevel1SampleCount; ++i)
        {
            try
            {
                EngineCallBack cb = new EngineCallBack();

                Engine engine = new Engine(m_ctx);
                engine.setDebugMode(true);
                engine.initialize();
                engine.startup();
                engine.registCallBack(cb);

                ScanParam scanp = new ScanParam();
                engine.execute(scanp);
                cb.waitComplete();
                if (!cb.checkWorkflowComplete())
                {
                    Log.e(TAG, "checkWorkflowComplete error!");
                }
                else
                {
                    Log.e(TAG, cb.getStatString());
                }
                if (cb.scanres == null)
                {
                    Log.e(TAG, "Scan result is NULL!");
                }

                CleanParam cleanp = new CleanParam();
                // The clean task takes the scan result that onFinish stored; this is null if no
                // scan finish arrived.
                cleanp.scanres = cb.scanres;
                // Without this reset, the clean's counts would add onto the scan's, and
                // checkWorkflowComplete would see two begins.
                cb.resetStat();
                engine.execute(cleanp);
                cb.waitComplete();
                if (!cb.checkWorkflowComplete())
                {
                    Log.e(TAG, "checkWorkflowComplete error!");
                }
                else
                {
                    Log.e(TAG, cb.getStatString());
                }

                engine.unregistCallBack(cb);

                engine.shutdown(false);
                engine.release();

            } catch (Exception e) {
                Log.e(TAG,Cmn.getStackTrace(e) + e.getMessage());
            }
        }
    }

    /**
     * Runs four loops of ten iterations each. The first two build a new Engine every time and
     * differ only in the shutdown flag. The last two reuse one Engine across repeated
     * initialize-to-release cycles, once with false and once with true. No task is executed, so no
     * callback is registered.
     */
    private void tcEmptyEngine()
    {
        // 每次新建一个Engine，调用3次prepare，不调用execute，shutdown(false)
        for(int i = 0; i < m_nLevel2SampleCount; ++i)
        {
            try
            {
                Engine engine = new Engine(m_ctx);
                engine.setDebugMode(true);
                engine.initialize();
                engine.startup();
                engine.prepare(true, true, true, false);
                engine.prepare(false, false, false, false);
                engine.prepare(false, false, false, true);
                engine.shutdown(false);
                engine.release();

            } catch (Exception e) {
                // A failure is logged per iteration, so the remaining iterations still run.
                Log.e(TAG,Cmn.getStackTrace(e) + e.getMessage());
            }
        }

        // 每次新建一个Engine，调用3次prepare，不调用execute，shutdown(true)
        for(int i = 0; i < m_nLevel2SampleCount; ++i)
        {
            try
            {
                Engine engine = new Engine(m_ctx);
                engine.setDebugMode(true);
                engine.initialize();
                engine.startup();
                engine.prepare(true, true, true, false);
                engine.prepare(false, false, false, false);
                engine.prepare(false, false, false, true);
                engine.shutdown(true);
                engine.release();

            } catch (Exception e) {
                Log.e(TAG,Cmn.getStackTrace(e) + e.getMessage());
            }
        }

        // This engine serves both following loops; each iteration calls initialize again after the
        // previous iteration's release.
        Engine engine = new Engine(m_ctx);
        engine.setDebugMode(true);

        // 同一个Engine多次initialize，startup，prepare，shutdown(false)，然后release
        for(int i = 0; i < m_nLevel2SampleCount; ++i)
        {
            try
            {
                engine.initialize();
                engine.startup();
                engine.prepare(true, true, true, false);
                engine.prepare(false, false, false, false);
                engine.prepare(false, false, false, true);
                engine.shutdown(false);
                engine.release();

            } catch (Exception e) {
                Log.e(TAG,Cmn.getStackTrace(e) + e.getMessage());
            }
        }

        // 同一个Engine多次initialize，startup，prepare，shutdown(true)，然后release
        for(int i = 0; i < m_nLevel2SampleCount; ++i)
        {
            try
            {
                engine.initialize();
                engine.startup();
                engine.prepare(true, true, true, false);
                engine.prepare(false, false, false, false);
                engine.prepare(false, false, false, true);
                engine.shutdown(true);
                engine.release();

            } catch (Exception e) {
                Log.e(TAG,Cmn.getStackTrace(e) + e.getMessage());
            }
        }
    }

    /**
     * On a background thread, makes 10000 counter calls that alternate by parity. Even i counts
     * CleanMaster.Startup with a null instance, and odd i counts CleanMaster.CleanTimes with
     * "instance", so each gets 5000.
     */
    public static void tcStatCommit()
    {
        new ThreadEx("TestCaseStatCommitThread")
        {
            @Override
            public void run()
            {
                // This database lives under Cmn.APP_PATH, while the other Stat tests share one
                // file under Cmn.SDCARD_PATH.
                Stat stat = new Stat(Cmn.APP_PATH + "stat.db");

                stat.initialize();

                long statTime = System.currentTimeMillis();
                for (int i = 0; i < 10000; ++i)
                {
                    String category;
                    String instance;
                    if (i % 2 == 0)
                    {
                        category = "CleanMaster.Startup";
                        instance = null;
                    }
                    else
                    {
                        category = "CleanMaster.CleanTimes";
                        instance = "instance";
                    }
                    stat.counter(category, instance);
                }

                // The logged time covers only the counter loop; the commit's outcome is logged
                // separately.
                Log.d("CleanMaster.Workflow", "Stat.counter() x 10000 cost = : " + (System.currentTimeMillis() - statTime) + "ms");
                boolean ret = stat.commit();
                Log.d("CleanMaster.Workflow", "Stat.commit(): " + ret);

                stat.release();
            }
        }.start();
    }

    /**
     * Writes 100 Startup counts to the shared test database on a background thread: 50 with a null
     * instance and 50 with "otherInstance".
     */
    public static void tcStatMerge()
    {
        new ThreadEx("TestCaseStatMergeThread")
        {
            @Override
            public void run()
            {
                Stat stat = new Stat(Cmn.SDCARD_PATH + "stat_test_case.db");

                stat.initialize();
                for (int i = 0; i < 100; ++i)
                {
                    String instance = (i % 2 == 0) ? null : "otherInstance";
                    stat.counter("Startup", instance);
                }
                stat.release();
            }
        }.start();
    }

    /**
     * Opens and releases the test database on the caller's thread, then logs whether initialize
     * succeeded.
     */
    public static void tcInitStat()
    {
        Stat stat = new Stat(Cmn.SDCARD_PATH + "stat_test_case.db");
        boolean ok = stat.initialize();
        stat.release();
        Log.d("CleanMaster.Workflow", "initialize stat db:" + ok);
    }

    /**
     * Repeats tcInitStat's open-and-release cycle 100 times on a background thread and logs each
     * initialize result. i only counts the repeats down from 100 to 1.
     */
    public static void tcInitStatMultiTimes()
    {
        new ThreadEx("TestCaseStatThread")
        {
            @Override
            public void run()
            {
                for (int i = 100; i > 0; --i)
                {
                    Stat stat = new Stat(Cmn.SDCARD_PATH + "stat_test_case.db");
                    boolean ok = stat.initialize();
                    stat.release();
                    Log.d("CleanMaster.Workflow", "initialize stat db multi-times:" + ok);
                }
            }
        }.start();
    }

    /**
     * Runs on the caller's thread. An interruption is logged under the exception tag, while an
     * IOException goes to standard error through printStackTrace.
     */
    public static void tcUnzip()
    {
        try
        {
            Cmn.unzip(Cmn.SDCARD_PATH + "deflater.db.zip", Cmn.SDCARD_PATH + "deflate.db", null);
        }
        catch (InterruptedException ie)
        {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(ie));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the remote path "stat/neptune.jpg" through Cmn into a file on the sdcard. The work
     * runs on a background thread, and any exception is logged.
     */
    public static void tcDownloadToFile()
    {
        new ThreadEx("TestCaseDownloadToFileThread")
        {
            @Override
            public void run()
            {
                try
                {
                    Cmn.downloadUrlToFile("stat/neptune.jpg", true, Cmn.SDCARD_PATH + "oss_to_file_neptune.jpg", null);
                }
                catch (Exception e)
                {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                }
            }
        }.start();
    }

    /**
     * Does the same download as tcDownloadToFile, but into a ByteBuffer. The buffer's whole
     * backing array is then written to a separate sdcard file.
     */
    public static void tcDownloadToBuffer()
    {
        new ThreadEx("TestCaseDownloadToBufferThread")
        {
            @Override
            public void run()
            {
                try
                {
                    ByteBuffer bb = Cmn.downloadUrlToByteBuffer("stat/neptune.jpg", true, null);
                    FileOutputStream fos = new FileOutputStream(Cmn.SDCARD_PATH + "oss_to_buffer_neptune.jpg");
                    fos.write(bb.array());
                    fos.close();
                }
                catch (Exception e)
                {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                }
            }
        }.start();
    }

    /**
     * Sends the local sdcard neptune.jpg to the remote path "stat/neptune.jpg" on a background
     * thread, and logs any exception.
     */
    public static void tcUploadFile()
    {
        new ThreadEx("TestCaseUploadFileThread")
        {
            @Override
            public void run()
            {
                try
                {
                    Cmn.uploadFileToUrl("stat/neptune.jpg", true, Cmn.SDCARD_PATH + "neptune.jpg", null);
                }
                catch (Exception e)
                {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                }
            }
        }.start();
    }
}
