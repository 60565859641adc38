/*
 * Base result shared by scan and clean results. It holds an elapsed-time figure, a queue of
 * DeltaInfo wrappers around arbitrary objects, and a read-write lock that subclasses take in
 * toString. Subclasses override clone, cloneFrom and reset, and each calls these versions first.
 */
package com.lorsalix.cleanmaster.Engine.Result;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Result implements Serializable, Cloneable
{
    public static class DeltaInfo
    {
        public Object o;

        public DeltaInfo() {}
        public DeltaInfo(Object _o)
        {
            o = _o;
        }
    }

    public long                     lTimeCost;
    public ReadWriteLock            rw              = new ReentrantReadWriteLock();
    public Queue<DeltaInfo>         deltas          = new LinkedList<>();

    public Result()
    {

    }

    public Result clone()
    {
        Result res = new Result();
        res.cloneFrom(this);
        return res;
    }

    /**
     * Replaces the time and refills this object's own queue with the source's DeltaInfo
     * references, so the entries themselves are shared.
     */
    public void cloneFrom(Result res)
    {
        lTimeCost = res.lTimeCost;
        deltas.clear();
        deltas.addAll(res.deltas);
    }

    public void reset()
    {
        lTimeCost = 0;
        deltas.clear();
    }

    public String toString()
    {
        return "TimeCost=" + String.valueOf(lTimeCost) + "\n";
    }

}
