/*
 * Holds the totals of a clean run and a per-garbage-type subtotal map that addGroupSizeCount
 * fills. The totals cover bytes and item counts overall, succeeded and failed, plus a step size.
 * The constructor and reset zero everything, including the base Result fields. clone and cloneFrom
 * build a copy whose subtotal nodes are new objects rather than shared ones. toString formats its
 * text while holding the base read lock.
 */
package com.lorsalix.cleanmaster.Engine.Result;

import com.lorsalix.cleanmaster.Engine.Cmn;

import java.io.Serializable;
import java.util.TreeMap;

public class CleanResult extends Result
{
    public long                                 lCleanStepSize;
    public long                                 lCleanSize;
    public long                                 lCleanCount;
    public long                                 lSuccessCleanSize;
    public long                                 lSuccessCleanCount;
    public long                                 lFailedCleanSize;
    public long                                 lFailedCleanCount;

    /**
     * One subtotal per garbage type; type stays NOTGARBAGE until addGroupSizeCount sets it to the
     * key the node is stored under.
     */
    public static class Node implements Serializable
    {
        public Cmn.GARBAGE_TYPE type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
        public long lSize;
        public long lCount;
    }

    /**
     * Sorted by the TreeMap's key order, and each key maps to the node whose type equals that key.
     */
    public TreeMap<Cmn.GARBAGE_TYPE, Node>      nodes = new TreeMap<>();


    /**
     * Accumulates into the type's node and creates it on first use: adding (t, 100, 2) then (t,
     * 50, 1) leaves one node with lSize 150 and lCount 3. A null type throws from the TreeMap
     * lookup.
     */
    public void addGroupSizeCount(Cmn.GARBAGE_TYPE type, long lSize, long lCount)
    {
        Node node = nodes.get(type);
        if(node == null)
        {
            node = new Node();
            node.type = type;
            nodes.put(node.type, node);
        }
        node.lSize += lSize;
        node.lCount += lCount;
    }

    public CleanResult()
    {
        // Field initializers have already run here, so reset can clear nodes; the base constructor
        // itself does nothing.
        reset();
    }

    public CleanResult clone()
    {
        CleanResult res = new CleanResult();
        res.cloneFrom(this);
        return res;
    }

    /**
     * Throws instead of copying from null or from another Result subclass. Base fields are copied
     * first through super, then the run totals and per-type subtotals.
     */
    public void cloneFrom( Result src )
    {
        if(src == null )
        {
            throw new NullPointerException("CleanResult cloneFrom parameter src is null");
        }

        if(!(src instanceof CleanResult))
        {
            throw new ClassCastException("CleanResult cloneFrom can't convert parameter src to current class");
        }

        super.cloneFrom(src);
        CleanResult cr                      = (CleanResult)src;
        lCleanStepSize                      = cr.lCleanStepSize;
        lCleanSize                          = cr.lCleanSize;
        lCleanCount                         = cr.lCleanCount;
        lSuccessCleanSize                   = cr.lSuccessCleanSize;
        lSuccessCleanCount                  = cr.lSuccessCleanCount;
        lFailedCleanSize                    = cr.lFailedCleanSize;
        lFailedCleanCount                   = cr.lFailedCleanCount;
        // Clearing and then re-adding through addGroupSizeCount gives this object its own Node
        // instances.
        nodes.clear();
        for(Node node : cr.nodes.values())
            addGroupSizeCount(node.type, node.lSize, node.lCount);
    }

    @Override
    public void reset()
    {
        super.reset();
        lCleanStepSize = 0;
        lCleanSize = lCleanCount = 0;
        lSuccessCleanSize = lSuccessCleanCount = 0;
        lFailedCleanSize = lFailedCleanCount = 0;
        nodes.clear();
    }

    @Override
    public String toString()
    {

        String                  str;

        try
        {
            rw.readLock().lock();
            // Only lines after the first get a tab: a base string "TimeCost=5\n" becomes
            // "TimeCost=5\n\t", giving "\nCleanResult:\nTimeCost=5\n\t".
            String s = super.toString().replaceAll("\n", "\n\t");
            str = "\nCleanResult:\n"+s;

        } finally {
            rw.readLock().unlock();
        }

        return str;
    }
}
