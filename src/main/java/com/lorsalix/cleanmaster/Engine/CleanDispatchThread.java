/*
 * Worker loop that drains the compression queue held in the shared thread context. Each pass waits
 * for a context permit, takes one task under the context lock, and compresses picture, screenshot
 * and photo sources to JPEG through the engine. It records the outcome in the stats and then
 * releases the semaphore passed to the constructor. A permit that finds the queue empty ends the
 * thread, so the code that fills the queue must release one context permit per task, plus one more
 * to stop the worker.
 */
package com.lorsalix.cleanmaster.Engine;

import android.graphics.Bitmap;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;

import java.util.concurrent.Semaphore;

class CleanDispatchThread extends ThreadEx {
    final Engine engine;
    final Semaphore semaphore;
    private Engine.CleanDispatchThreadContext m_thdctx;

    public CleanDispatchThread(Engine engine, Engine.CleanDispatchThreadContext thdctx, Semaphore semaphore) {
        super("CleanDispatchThread");
        this.engine = engine;
        this.semaphore = semaphore;
        m_thdctx = thdctx;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Blocks until a task is queued or a stop permit is released.
                m_thdctx.semaphore.acquire();

                Engine.CompressTask compressTask = null;

                try {
                    m_thdctx.lock.lock();
                    if (!m_thdctx.compressTasks.isEmpty()) {
                        compressTask = m_thdctx.compressTasks.poll();
                    }
                } finally {
                    m_thdctx.lock.unlock();
                }

                // An empty queue at permit time is the stop signal; leaving here also skips the
                // release below.
                if (compressTask == null) {
                    break;
                }

                if (compressTask.srctype == Engine.CompressTask.COMPRESS_SOURCE_TYPE.PICTURE ||
                        compressTask.srctype == Engine.CompressTask.COMPRESS_SOURCE_TYPE.SCREENSHOT ||
                        compressTask.srctype == Engine.CompressTask.COMPRESS_SOURCE_TYPE.PHOTO) {
                    Engine.CompressResult result = engine.compressImage(
                            compressTask.strAbsoluteUrl,
                            compressTask.fWidthScale,
                            compressTask.fHeightScale,
                            compressTask.nQuality,
                            Bitmap.CompressFormat.JPEG);

                    // A failure records the source size in the stats; a success records the
                    // compressed size.
                    if (result == null) {
                        AppMain.getInstance().getStat().ranger("Engine.CompressImage.Failed", compressTask.lSize);
                        Log.e("CleanMaster.Exception", "Optimize picture failed!" + compressTask.strAbsoluteUrl);
                    } else {
                        AppMain.getInstance().getStat().ranger("Engine.CompressImage", result.lSizeCompress);
                    }
                } else if (compressTask.srctype == Engine.CompressTask.COMPRESS_SOURCE_TYPE.VIDEO) {
                    Log.e("CleanMaster.Exception", "Can't compress video, because not implement");
                }

                // Signals one finished task, whatever its type, to whoever waits on this
                // semaphore.
                semaphore.release();
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
            }
        }

        Log.d("CleanMaster.Workflow", "CleanDispatchThreadComplete!");
    }
}
