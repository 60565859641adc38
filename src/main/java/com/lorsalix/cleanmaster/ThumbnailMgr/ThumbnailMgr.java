/*
 * Caches image thumbnails in an SQLite file. The constructor opens the file, creates the thumb
 * table keyed by path and precompiles an insert. request then looks a path up and decodes the
 * stored bytes; on a miss it builds the bitmap with Cmn.getThumbnail and stores it as JPEG. reset
 * empties the table and compacts the file. Each database use runs under the write half of one
 * ReentrantReadWriteLock, so calls are serialized and the shared insert statement is never bound
 * by two threads at once.
 */
package com.lorsalix.cleanmaster.ThumbnailMgr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lorsalix.cleanmaster.Engine.Cmn;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps a thumbnail cache in an SQLite file, keyed by path and storing JPEG bytes.
 */
public class ThumbnailMgr
{
    private Context             m_ctx;
    private SQLiteDatabase      m_db;
    /**
     * Compiled once in the constructor and re-bound on each cache miss; its bindings are shared
     * state, which is why request holds the write lock for its whole run.
     */
    private SQLiteStatement     m_stmtInsert;
    /**
     * Only the write lock is ever taken, so this acts as a plain mutex across the constructor,
     * request and reset.
     */
    private ReadWriteLock       m_rw;


    public ThumbnailMgr(Context ctx, String filepath)
    {
        m_rw = new ReentrantReadWriteLock();
        // A null context or path, or an empty path, throws here, before the lock is taken or the
        // database touched.
        if(ctx == null || filepath == null) throw new NullPointerException();

        if(filepath.isEmpty()) throw new NullPointerException();

        try
        {
            m_rw.writeLock().lock();

            m_db = SQLiteDatabase.openOrCreateDatabase(filepath,null);

            String sql = "CREATE TABLE IF NOT EXISTS thumb(" +
                            "url TEXT NOT NULL UNIQUE PRIMARY KEY," +
                            "bmp BLOB" +
                            ");";
            m_db.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS index_thumb_url ON thumb(url);";
            m_db.execSQL(sql);

            sql = "INSERT INTO thumb(url, bmp) VALUES(?, ?);";
            m_stmtInsert = m_db.compileStatement(sql);

            m_ctx = ctx;
        }
        catch (Exception e)
        {
            // Failures opening the file or creating the schema are logged and not rethrown, so the
            // object is still constructed.
            Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
        }
        finally
        {
            m_rw.writeLock().unlock();
        }
    }

    public Bitmap request(String path)
    {
        Cursor c = null;

        try
        {
            // The write lock is held for the lookup too, because a miss goes straight on to the
            // shared insert, and lookup plus insert must not interleave with another thread's.
            m_rw.writeLock().lock();

            try
            {
                String sql = "SELECT bmp FROM thumb WHERE url = ?;";
                c = m_db.rawQuery(sql, new String[]{path});

                Bitmap bmp;
                if ( c != null )
                {
                    // url is the primary key, so at most one row comes back and the body runs at
                    // most once.
                    while (c.moveToNext())
                    {
                        byte[] encodedBmp = c.getBlob(0);

                        // A null or empty blob, or bytes that do not decode, fall through to
                        // rebuilding the thumbnail below.
                        if(encodedBmp == null || encodedBmp.length == 0) break;

                        bmp = BitmapFactory.decodeByteArray(encodedBmp, 0, encodedBmp.length);
                        if(bmp != null) return bmp;
                        else break;
                    }
                }
            }
            finally
            {
                if ( c != null )
                {
                    c.close();
                }
            }

            // Not cached yet: build the thumbnail and store it as JPEG
            Bitmap bmp = Cmn.getThumbnail(m_ctx,path);
            if(bmp == null) return null;

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Quality is 70 of 100; if compression fails the bitmap is still returned but nothing
            // is stored, so the next request for that path builds it again.
            if(bmp.compress(Bitmap.CompressFormat.JPEG, 70, os))
            {
                m_stmtInsert.bindString(1, path);
                m_stmtInsert.bindBlob(2, os.toByteArray());
                m_stmtInsert.executeInsert();
            }

            return bmp;
        }
        finally
        {
            m_rw.writeLock().unlock();
        }
    }

    public void reset()
    {
        try
        {
            m_rw.writeLock().lock();

            String sql = "DELETE FROM thumb;";
            m_db.execSQL(sql);

            // VACUUM rebuilds the file so the space freed by the delete is given back.
            sql = "VACUUM;";
            m_db.execSQL(sql);
        }
        finally
        {
            m_rw.writeLock().unlock();
        }
    }
}
