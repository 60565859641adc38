/*
 * Collects counter and range statistics in memory, stores them in a SQLite file and uploads copies
 * of that file. counter and ranger queue a Node in m_caches under m_rwCache. flush drains that
 * queue into the sorted m_nodes set under m_rwNode, merging nodes with equal keys, then writes
 * each node into table stat, adding to the row with the same time bucket, channel, key and
 * instance key. commit flushes, copies the whole table into a temporary database, uploads it and
 * empties the table when the upload succeeds. initialize must succeed before flush or commit do
 * any work, and release commits pending data and closes the database. When Cmn.RELEASE_VERSION is
 * false, records are dropped, and flush and commit return true without touching the file.
 */
package com.lorsalix.cleanmaster.Stat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lorsalix.cleanmaster.Engine.Cmn;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Stat {

    public static final String TAG_EXCEPTION             = "Stat.Exception";
    /**
     * The four-column primary key keeps a single row per time bucket, channel, key and instance
     * key in the main file.
     */
    private static final String SQL_CREATE_TABLE         = "CREATE TABLE IF NOT EXISTS stat(stat_time VARCHAR(22) NOT NULL,stat_dno INT(32),stat_key VARCHAR(128) NOT NULL,stat_instance_key VARCHAR(128) NOT NULL,stat_counter INT(64),stat_ranger INT(64),PRIMARY KEY (stat_time,stat_dno,stat_key,stat_instance_key));";
    /**
     * Same columns with no key, so the upload copy accepts every row it is given.
     */
    private static final String SQL_CREATE_TABLE_FORUPLOAD  = "CREATE TABLE IF NOT EXISTS stat(stat_time VARCHAR(22) NOT NULL,stat_dno INT(32),stat_key VARCHAR(128) NOT NULL,stat_instance_key VARCHAR(128) NOT NULL,stat_counter INT(64),stat_ranger INT(64));";
    /**
     * Covers the four columns that flush's lookup SELECT filters on.
     */
    private static final String SQL_CREATE_INDEX         = "CREATE INDEX IF NOT EXISTS union_index ON stat(stat_time,stat_dno,stat_key,stat_instance_key);";
    private static final String SQL_INSERT               = "INSERT INTO stat(stat_time,stat_dno,stat_key,stat_instance_key,stat_counter,stat_ranger) VALUES(?,?,?,?,?,?);";
    private static final String SQL_UPDATE               = "UPDATE stat SET stat_counter=?,stat_ranger=? WHERE stat_time=? AND stat_dno=? AND stat_key=? AND stat_instance_key=?;";

    /**
     * Queue length at which addNodeToCache triggers a flush.
     */
    private static int MAX_CACHE_COUNT = 1000;

    private String                  m_strFileName;
    private ReadWriteLock           m_rwFile = null;
    private SQLiteDatabase          m_db = null;
    private SQLiteStatement         m_stmtInsert;
    private SQLiteStatement         m_stmtUpdate;
    private boolean                 m_bInitialize;
    /**
     * Bucket length in milliseconds, one hour by default. timeToString rounds record times down to
     * a multiple of it.
     */
    private long                    m_lSampler = 1000*60*60;
    /**
     * Shared scratch Date used with timeFormat by timeToString, which is only called from flush
     * while the m_rwNode write lock is held.
     */
    private Date                    m_dateTemp;
    private CallBack                m_cb;
    SimpleDateFormat                timeFormat;
    private ReadWriteLock           m_rwNode;
    /**
     * Guarded by m_rwNode, while m_caches is guarded by m_rwCache.
     */
    private TreeSet<Node>           m_nodes;
    private ReadWriteLock           m_rwCache;
    private Queue<Node>             m_caches;


    /**
     * One record, or a merged group of records, with its raw millisecond time, channel number,
     * key, instance key and the summed count and range.
     */
    private class Node implements Comparable {
        public long     lTime;
        public int      dno;
        public String   strKey;
        public String   strInstanceKey;
        public long     lCount;
        public long     lRange;

        public Node(long time ,int distribute ,String key ,String instanceKey, long count, long ranger)
        {
            lTime=time;
            dno=distribute;
            strKey=key;
            strInstanceKey=instanceKey;
            lCount=count;
            lRange=ranger;
        }

        /**
         * Orders nodes by time, then dno, then key, then instance key. Counts and range are
         * ignored, so nodes for the same sample compare equal. lTime is raw milliseconds, so two
         * nodes merge in m_nodes only if they were recorded in the same millisecond. Hour
         * bucketing happens only when flush writes to the database.
         */
        @Override
        public int compareTo(Object o)
        {
            if(!(o instanceof Node))
                throw new ClassCastException("Can't convert object to Stat.Node when compareTo");

            Node anotherNode=(Node)o;
            if(lTime<anotherNode.lTime)
                return -1;
            if(lTime>anotherNode.lTime)
                return 1;
            if(dno<anotherNode.dno)
                return -1;
            if(dno>anotherNode.dno)
                return 1;
            int res=strKey.compareTo(anotherNode.strKey);
            if(res<0)
                return -1;
            if(res>0)
                return 1;
            res=strInstanceKey.compareTo(anotherNode.strInstanceKey);
            if(res<0)
                return -1;
            if(res>0)
                return 1;

            return 0;
        }
    }


    /**
     * Creates the locks, containers and time format, and rejects a null or empty file name. No
     * database is opened until initialize.
     */
    public Stat (String strFileName)
    {
        m_rwFile            = new ReentrantReadWriteLock();
        m_dateTemp          = new java.util.Date();
        m_rwNode = new ReentrantReadWriteLock();
        m_nodes = new TreeSet<Node>();
        m_rwCache = new ReentrantReadWriteLock();
        m_caches = new LinkedList<Node>();
        timeFormat = new SimpleDateFormat("yy-MM-dd_HH:mm:ss_SSS");
        if(strFileName ==null || strFileName.isEmpty())
            throw new InvalidParameterException("The file name is null or empty when Stat.constructor.");
        m_strFileName = strFileName;
    }


    /**
     * Rejects a null or empty key and a null instance key, but an empty instance key is allowed.
     * The record is stamped with the current time and Cmn.DISTRIBUTE_CHANNEL.
     */
    private void addNodeToCache (String key, String instanceKey, long nCount, long nRange) {

        if(!Cmn.RELEASE_VERSION)
            return ;

        if(key==null||key.isEmpty())
            throw new InvalidParameterException("The Key is null or empty when Stat.addNodeToCache.");
        if(instanceKey==null)
            throw new InvalidParameterException("The InstanceKey is null or empty when Stat.addNodeToCache.");

        boolean bNeedFlush=false;
        try{
            m_rwCache.writeLock().lock();
            Node node=new Node(
                    System.currentTimeMillis(),
                    Cmn.DISTRIBUTE_CHANNEL,
                    key,
                    instanceKey,
                    nCount,
                    nRange);
            m_caches.add(node);
            if(m_caches.size()>=MAX_CACHE_COUNT){
                bNeedFlush=true;
            }
        }
        finally {
            m_rwCache.writeLock().unlock();
        }

        // The callback runs on the caller's thread after the cache lock is released, before any
        // flush.
        if(m_cb!=null){
            m_cb.onStat(this,Cmn.DISTRIBUTE_CHANNEL,key,instanceKey,nCount,nRange);
        }
        // The add that brings the queue to 1000 flushes the whole queue. If the store is not
        // initialized, flush returns false and the queue keeps growing.
        if(bNeedFlush){
            flush();
        }

    }


    /**
     * Example with the one-hour sampler: 7,265,000 % 3,600,000 = 65,000, so 7,265,000 becomes
     * 7,200,000 before formatting.
     */
    private String timeToString (long nTime)
    {
        nTime -= nTime%m_lSampler;
        m_dateTemp.setTime(nTime);
        return timeFormat.format(m_dateTemp);
    }


    /**
     * Returns false if the store is not initialized, if flush fails, or on some early exits below.
     * It returns true even when there was no data or the upload failed. bSuccess only decides
     * whether the table is emptied.
     */
    public boolean commit ()
    {
        if(!isInitialized())
            return false;

        if(!flush())
            return false;

        if(!Cmn.RELEASE_VERSION)
            return true;

        boolean bSuccess=false;
        String strTempName=m_strFileName +".temp";

        // 删除旧的临时文件
        try{
            // A stale temp file left from an earlier run is removed first. If that fails it is
            // only logged, and openOrCreateDatabase then reopens the old file.
            m_rwFile.writeLock().lock();
            File f=new File(strTempName);
            if(f.exists()){
                if(!f.delete()){
                    Log.e(TAG_EXCEPTION,"Can't delete old temp database file.");
                }
            }
        }
        finally {
            m_rwFile.writeLock().unlock();
        }

        try {

            // 锁住数据库，不再进行任何操作
            m_rwNode.writeLock().lock();

            // 打开临时文件
            SQLiteDatabase tmpDB = SQLiteDatabase.openOrCreateDatabase(strTempName, null);
            if(!tmpDB.isOpen())
                return false;

            boolean bHasData=false;
            try{
                // 创建表
                tmpDB.execSQL(SQL_CREATE_TABLE_FORUPLOAD);
                SQLiteStatement stmtInsert= tmpDB.compileStatement(SQL_INSERT);

                // 查询数据库中的数据是否有DNO字段，如果没有我们直接把数据库删除，避免这部分统计数据出错
                boolean bDnoInTable=false;
                try{
                    // Reads the stored CREATE statement for table stat. If there is no row, the
                    // query fails or the text lacks stat_dno, the main file is deleted and
                    // recreated, cursor stays null and nothing is uploaded.
                    Cursor curDno=m_db.rawQuery("SELECT sql from sqlite_master WHERE name = 'stat';",null);
                    if(curDno.moveToNext())
                        bDnoInTable=curDno.getString(0).contains("stat_dno");
                }
                catch (Exception e){
                    bDnoInTable=false;
                }

                Cursor cursor = null;
                if(bDnoInTable) {
                    // 信任主数据库的数据，我们复制主数据库中的数据
                    cursor = m_db.rawQuery("SELECT * FROM stat;", null);
                }
                else{
                    // 不信任现有主数据库，删除掉，全部重建立。
                    try{
                        m_db.close();
                        File fOld = new File(getFileName());
                        if(!fOld.delete())
                            return false;
                        m_db = SQLiteDatabase.openOrCreateDatabase(getFileName(), null);
                        if(!m_db.isOpen())
                            return false;
                    }
                    catch (Exception e){
                        return false;
                    }
                }

                if(cursor != null){
                    try{
                        tmpDB.beginTransaction();
                        while(cursor.moveToNext()){
                            String strTime = cursor.getString(0);
                            String strDno  = cursor.getString(1);
                            String strKey  = cursor.getString(2);
                            String strInstanceKey = cursor.getString(3);
                            long count     = cursor.getLong(4);
                            long ranger    = cursor.getLong(5);
                            // dno is copied as text. Null columns become empty strings.
                            stmtInsert.bindString(1,strTime!=null?strTime:"");
                            stmtInsert.bindString(2,strDno!=null?strDno:"");
                            stmtInsert.bindString(3,strKey!=null?strKey:"");
                            stmtInsert.bindString(4,strInstanceKey!=null?strInstanceKey:"");
                            stmtInsert.bindLong(5,count);
                            stmtInsert.bindLong(6,ranger);
                            long ret = stmtInsert.executeInsert();
                            // A failed row insert is only logged, and bHasData is still set, so
                            // the file is uploaded with the rows that did insert.
                            if (ret == -1) {
                                Log.e(TAG_EXCEPTION, "Can't insert data to temp database.");
                            }
                            bHasData = true;
                        }
                        cursor.close();
                        tmpDB.setTransactionSuccessful();
                    }
                    finally {
                        tmpDB.endTransaction();
                    }
                }

                // Runs after the transaction ends to compact the temp file before it is uploaded.
                tmpDB.execSQL("VACUUM;");
                stmtInsert.close();
            }
            finally {
                // Closed before the upload so the file on disk is complete.
                tmpDB.close();
            }

            // 有数据时上传数据库文件
            if(bHasData){
                try{
                    // Each commit uploads under "stat/" with a random UUID file name. Any
                    // exception leaves bSuccess false, so the rows stay for the next commit.
                    Cmn.uploadFileToUrl("stat/"+UUID.randomUUID().toString()+".sqlite",true,strTempName,null);
                    bSuccess = true;
                }
                catch (Exception e){
                    Log.e(TAG_EXCEPTION,"Upload stat database failed!");
                }
            }

            // 上传成功后把当前数据库清空
            if(bSuccess){
                // Runs only after a successful upload. Since the node lock has been held since the
                // copy, the table holds exactly the uploaded rows.
                m_db.execSQL("DELETE FROM stat;");
            }
        }
        finally {
            // 删除临时文件
            File f=new File(strTempName);
            // The temp file is removed whether the upload succeeded or not, including on the early
            // returns above.
            if(f.exists()){
                if(!f.delete()){
                    Log.e(TAG_EXCEPTION,"Can't delete temp database after upload to OSS.");
                }
            }

            // 解锁数据库
            m_rwNode.writeLock().unlock();
        }
        return true;
    }


    /**
     * Counts one occurrence under an empty instance key. The counter overloads always pass a range
     * of 0.
     */
    public void counter ( String strKey)
    {
        counter(strKey,"",1);
    }


    public void counter ( String key, String instanceKey)
    {
        counter(key,instanceKey,1);
    }


    public void counter ( String key, String instanceKey, long nCount)
    {
        addNodeToCache(key,instanceKey,nCount,0);
    }


    /**
     * Works in three steps. It swaps out the cache queue, merges those nodes into m_nodes, then
     * writes m_nodes to the table in one transaction. If a SQL call throws, the transaction rolls
     * back and m_nodes is not cleared, so those nodes are written on the next flush.
     */
    public boolean flush ()
    {
        if(!isInitialized())
            return false;

        if(!Cmn.RELEASE_VERSION)
            return true;

        LinkedList<Node> caches=new  LinkedList<Node>();
        try{
            m_rwCache.writeLock().lock();
            // Copying and clearing under the cache lock lets new records go into the fresh queue
            // while the database is written.
            caches.addAll(m_caches);
            m_caches.clear();
        }
        finally {
            m_rwCache.writeLock().unlock();
        }

        if(caches.isEmpty())
            return true;

        try{
            m_rwNode.writeLock().lock();
            Iterator<Node> iterator=caches.iterator();
            while(iterator.hasNext()){
                Node node=iterator.next();
                // 寻找相同
                Node findNode=m_nodes.floor(node);
                if(findNode!=null && findNode.compareTo(node)==0){
                    findNode.lCount+=node.lCount;
                    findNode.lRange+=node.lRange;
                }
                else{
                    m_nodes.add(node);
                }
            }
            caches.clear();
        }
        finally {
            m_rwNode.writeLock().unlock();
        }

        try{
            m_rwNode.writeLock().lock();
            m_db.beginTransaction();
            try {
                Iterator<Node> iterator=m_nodes.iterator();
                while(iterator.hasNext()){
                    Node node=iterator.next();
                    String [] strConditions=new String[4];
                    // Rounding happens here, so nodes from different milliseconds in the same
                    // bucket hit the same row. Example: two counts of 1000 in one hour give one
                    // inserted row, and the second SELECT sees it inside the transaction and
                    // updates it to 2000.
                    strConditions[0]=timeToString(node.lTime);
                    strConditions[1]=Integer.toString(node.dno);
                    strConditions[2]=node.strKey;
                    strConditions[3]=node.strInstanceKey;
                    Cursor cursor=m_db.rawQuery("SELECT * FROM stat WHERE stat_time = ? AND stat_dno = ? AND stat_key = ? AND stat_instance_key = ?;",strConditions);
                    try{
                        if(cursor.moveToNext()){
                            String strTime = strConditions[0];
                            String strDno = strConditions[1];
                            String strKey  = strConditions[2];
                            String strInstanceKey=strConditions[3];
                            // Columns 4 and 5 of SELECT * are stat_counter and stat_ranger, in
                            // table order.
                            long count     = cursor.getLong(4);
                            long ranger    = cursor.getLong(5);
                            count += node.lCount;
                            ranger += node.lRange;
                            m_stmtUpdate.bindLong(1,count);
                            m_stmtUpdate.bindLong(2,ranger);
                            m_stmtUpdate.bindString(3,strTime!=null?strTime:"");
                            m_stmtUpdate.bindString(4,strDno!=null?strDno:"");
                            m_stmtUpdate.bindString(5,strKey!=null?strKey:"");
                            m_stmtUpdate.bindString(6,strInstanceKey!=null?strInstanceKey:"");
                            m_stmtUpdate.executeUpdateDelete();
                        }
                        else{
                            String strTime = strConditions[0];
                            String strDno = strConditions[1];
                            String strKey  = strConditions[2];
                            String strInstanceKey=strConditions[3];
                            long count     = node.lCount;
                            long ranger    = node.lRange;
                            m_stmtInsert.bindString(1,strTime!=null?strTime:"");
                            m_stmtInsert.bindString(2,strDno!=null?strDno:"");
                            m_stmtInsert.bindString(3,strKey!=null?strKey:"");
                            m_stmtInsert.bindString(4,strInstanceKey!=null?strInstanceKey:"");
                            m_stmtInsert.bindLong(5,count);
                            m_stmtInsert.bindLong(6,ranger);
                            m_stmtInsert.executeInsert();
                        }
                    }
                    finally {
                        if(cursor!=null)
                            cursor.close();
                    }
                }
                // Cleared only after every node is written and before the transaction is marked
                // successful.
                m_nodes.clear();
                m_db.setTransactionSuccessful();
            }
            finally {
                m_db.endTransaction();
            }
        }
        finally {
            m_rwNode.writeLock().unlock();
        }

        return true;
    }


    public CallBack getCallBack ()
    {
        return m_cb;
    }


    public String getFileName ()
    {
        return m_strFileName;
    }


    public long getSampler ()
    {
        return m_lSampler;
    }


    /**
     * Returns false if already initialized or if the file cannot be opened or recreated. An
     * existing stat table without a stat_dno column causes the file to be deleted and recreated.
     * Failures in the setup SQL or in compiling the statements are only logged, and the store is
     * still marked initialized.
     */
    public boolean initialize ()
    {
        if(m_bInitialize)
            return false;

        try{
            m_db = SQLiteDatabase.openOrCreateDatabase(getFileName(), null);
            if(!m_db.isOpen())
                return false;
        } catch (Exception e){
            return false;
        }

        // 查询DNO
        boolean bDnoInTable=false;
        Cursor curInfo=null;
        try{
            curInfo=m_db.rawQuery("SELECT sql from sqlite_master WHERE name = 'stat';",null);
            // No row means no stat table exists yet, so a fresh file is kept as it is.
            if(curInfo.moveToNext())
                bDnoInTable=curInfo.getString(0).contains("stat_dno");
            else
                bDnoInTable=true;
        }
        catch (Exception e){
            // A failed schema query is treated like an old schema, so the file is recreated.
            bDnoInTable=false;
            if(curInfo!=null)
                curInfo.close();
        }

        // 重建表
        if(!bDnoInTable) {
            try{
                m_db.close();
            }
            catch (Exception e){
                return false;
            }
            File fOld = new File(getFileName());
            if(!fOld.delete())
                return false;
            try{
                m_db = SQLiteDatabase.openOrCreateDatabase(getFileName(), null);
                if(!m_db.isOpen())
                    return false;
            }
            catch (Exception e){
                return false;
            }
        }


        try{
            m_db.execSQL("PRAGMA synchronous = NORMAL;");//同步模式
            // SQLite applies page_size only before the database has content, so this affects new
            // or recreated files.
            m_db.execSQL("PRAGMA page_size = 1024;");   //页面大小
            m_db.execSQL("PRAGMA cache_size = 10000;"); //缓存页面数
            m_db.execSQL(SQL_CREATE_TABLE);
            m_db.execSQL(SQL_CREATE_INDEX);

        } catch (Exception e){
            Log.e(TAG_EXCEPTION,"Prepare database cause exception.");
        }

        try{
            m_stmtInsert=m_db.compileStatement(SQL_INSERT);
            m_stmtUpdate=m_db.compileStatement(SQL_UPDATE);
        }
        catch (Exception e){
            Log.e(TAG_EXCEPTION,"Create statement cause exception.");
        }

        m_bInitialize=true;
        return true;
    }


    public boolean isInitialized ()
    {
        return m_bInitialize;
    }


    /**
     * Records one occurrence with the given range under an empty instance key. The range is summed
     * into stat_ranger.
     */
    public void ranger ( String key, long range)
    {
        ranger(key,"",1,range);
    }


    public void ranger ( String key, String instanceKey, long range)
    {
        ranger(key,instanceKey,1,range);
    }


    public void ranger ( String key, String instanceKey, long nCount, long range)
    {
        addNodeToCache(key,instanceKey,nCount,range);
    }


    /**
     * Commits only when the queue or m_nodes holds data, and ignores the commit result. Rows
     * flushed earlier but not uploaded stay in the file. The statements and database are then
     * closed, and the flag is reset so initialize can run again. The callback is kept.
     */
    public boolean release ()
    {
        if(!m_bInitialize)
            return false;

        boolean bCommit = false;
        try{
            // Read locks are enough because only emptiness is checked.
            m_rwCache.readLock().lock();
            bCommit = !m_caches.isEmpty();
        }
        finally {
            m_rwCache.readLock().unlock();
        }
        try{
            m_rwNode.readLock().lock();
            if(!m_nodes.isEmpty())
                bCommit = true;
        }
        finally {
            m_rwNode.readLock().unlock();
        }

        if(bCommit){
            commit();
        }

        if(m_stmtInsert!=null){
            try{
                m_stmtInsert.close();
            }
            catch (Exception e){
                Log.e(TAG_EXCEPTION,"Can't close insert statement when Stat.release.");
            }
            m_stmtInsert = null;
        }
        if(m_stmtUpdate!=null){
            try{
                m_stmtUpdate.close();
            }
            catch (Exception e){
                Log.e(TAG_EXCEPTION,"Can't close update statement when Stat.release.");
            }
            m_stmtUpdate = null;
        }
        if(m_db!=null) {
            try{
                m_db.close();
            }
            catch (Exception e){
                Log.e(TAG_EXCEPTION,"Can't close the database when Stat.release.");
            }
            m_db = null;
        }
        m_bInitialize = false;
        return true;
    }


    public void setCallBack ( CallBack cb)
    {
        m_cb=cb;
    }


    /**
     * Must be positive because timeToString takes the time modulo this value. A new value only
     * affects later flushes, and rows already written keep their old bucket strings.
     */
    public void setSampler ( long nSampler)
    {
        if(nSampler<=0)
            throw new InvalidParameterException("The sampler must above zero.");
        m_lSampler=nSampler;
    }



    /**
     * Receives every accepted record synchronously from addNodeToCache, with dno set to
     * Cmn.DISTRIBUTE_CHANNEL, before the record is flushed.
     */
    public static abstract class CallBack {
        public abstract void onStat(Stat statOriginator,int dno, String key, String instanceKey, long count, long ranger);
    }

}
