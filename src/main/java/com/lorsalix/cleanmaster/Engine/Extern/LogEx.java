/*
 * Buffered text logger. log, warning and error add timestamped entries to an in-memory queue under
 * one lock, and flush moves them to a file. The file is created by the first flush that finds
 * entries, is named after the current time under Cmn.LOG_PATH, and the same stream is reused by
 * every later flush of the instance. Entries are copied out and cleared under the cache lock
 * before writing, so callers can keep adding entries while a batch is written. Nothing is written
 * out until flush is called.
 */
package com.lorsalix.cleanmaster.Engine.Extern;

import android.util.Log;

import com.lorsalix.cleanmaster.Engine.Cmn;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LogEx
{
    /**
     * One queued entry; its time is taken when the entry is added, not when it is written.
     */
    private class Node
    {
        public Node(long lTime, String strType, String strText)
        {
            this.lTime     = lTime    ;
            this.strType   = strType  ;
            this.strText   = strText  ;
        }

        public  long        lTime       ;
        public  String      strType     ;
        public  String      strText     ;
    };


    public LogEx()
    {
    }

    public void log(String strText)
    {
        addLog("[L]", strText);
    }

    public void error(String strText)
    {
        addLog("[E]", strText);
    }

    public void warning(String strText)
    {
        addLog("[W]", strText);
    }

    private void addLog(String strType,String strText)
    {
        Node node = new Node(System.currentTimeMillis(), strType, strText);
        try
        {
            m_lrCache.lock();
            m_cache.add(node);
        }
        finally
        {
            m_lrCache.unlock();
        }
    }

    public static LogEx getInstance()
    {
        // Creates the shared instance on the first call; later calls return that same object.
        if(s_instance == null)
        {
            s_instance = new LogEx();
        }
        return s_instance;
    }

    public void flush()
    {
        try
        {
            m_lrCache.lock();

            // Returns early so that an empty cache does not create a log file.
            if(m_cache.isEmpty())
            {
                return;
            }
        }
        finally
        {
            m_lrCache.unlock();
        }

        try
        {
            m_lrFlush.lock();

            // The file is opened once per instance; later flushes append to the same stream.
            if(m_stmFile == null)
            {
                long    lTime           = System.currentTimeMillis();
                Date    dateCur         = new Date(lTime);
                String  strTimestamp    = timestampFormat.format(dateCur);
                String  strLogPath      = Cmn.LOG_PATH;
                String  strFileName     = strLogPath + strTimestamp + ".txt";

                File logpath = new File(strLogPath);
                if(!logpath.exists())
                {
                    if (!logpath.mkdirs())
                    {
                        Log.e("LogEx.Exception", "Can't create log directory.");
                    }
                }

                try
                {
                    m_stmFile = new FileOutputStream(strFileName);
                    m_stmBuffer = new BufferedOutputStream(m_stmFile, 1024 * 100);
                    // Written once at the head of a new file, ahead of all entries.
                    m_stmBuffer.write(new byte[]{(byte)0xEF, (byte)0xBB, (byte)0xBF});
                }
                catch (Exception e)
                {
                    // If the file cannot be opened, both streams stay null: the entries are still
                    // drained below and dropped, and the next flush tries to open the file again.
                    Log.e("LogEx.Exception", "Can create log file.");
                }
            }
        }
        finally
        {
            m_lrFlush.unlock();
        }

        Queue<Node> tmp = new LinkedList<Node>();
        try
        {
            m_lrCache.lock();

            // Copying and then clearing under the lock hands this batch to the writer, while new
            // entries start a fresh queue.
            tmp.addAll(m_cache);
            m_cache.clear();
        }
        finally
        {
            m_lrCache.unlock();
        }

        try
        {
            if(m_stmBuffer != null)
            {
                Date date = new Date();
                for (Node node : tmp)
                {
                    date.setTime(node.lTime);
                    String strTime = timestampFormat.format(date);
                    // Each line is the timestamp, the tag such as [E] and the text, ended by CRLF;
                    // the timestamp uses the same pattern as the file name.
                    String strLine = strTime + " " + node.strType + " " + node.strText + "\r\n";
                    m_stmBuffer.write(strLine.getBytes("UTF-8"));
                }
            }
        }
        catch(Exception e)
        {
            Log.e("LogEx.Exception", "Can't write node to stream.");
        }


        try {
            if(m_stmBuffer != null)
            {
                // Pushes the 100 KB buffer through to the file, so the batch is handed over before
                // flush returns.
                m_stmBuffer.flush();
            }

            if (m_stmFile != null)
            {
                m_stmFile.flush();
            }
        }
        catch (Exception e)
        {
            Log.e("LogEx.Exception", "Output stream flush failed!");
        }
    }

    private Lock                m_lrCache   = new ReentrantLock();
    private Queue<Node>         m_cache     = new LinkedList<Node>();

    private FileOutputStream    m_stmFile;
    private BufferedOutputStream   m_stmBuffer;
    private Lock                    m_lrFlush   = new ReentrantLock();
    /**
     * Shared by the file name and by every line's timestamp.
     */
    SimpleDateFormat                timestampFormat = new SimpleDateFormat("yy-MM-dd_HH:mm:ss_SSS");

    public static LogEx    s_instance;
}
