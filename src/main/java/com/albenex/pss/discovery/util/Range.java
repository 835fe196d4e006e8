/*
 * A generic interval whose endpoints are compared through doCompare, which subclasses can
 * override. overlapsOrTouches and contains treat endpoints as inclusive, while overlaps requires
 * the ranges to actually cross.
 */
package com.albenex.pss.discovery.util;

import java.io.Serializable;

public class Range<K extends Comparable<K>> implements Serializable {
    private static final long serialVersionUID = 6207522919468253641L;
    private K start;
    private K stop;
    
    private Range () { }
    
    public Range (K start, K stop) {
        this.start = start;
        this.stop = stop;
    }

    public K getStart () {
        return start;
    }
    
    public void setStart (K start) {
        this.start = start;
    }
    
    public K getStop () {
        return stop;
    }
    
    public void setStop (K stop) {
        this.stop = stop;
    }

    /**
     * [1-3] and [3-5] touch, so this returns true while overlaps returns false for the same pair.
     */
    public boolean overlapsOrTouches (Range<K> other) {
        return le(start, other.stop) && ge(stop, other.start);
    }
    
    public boolean overlaps (Range<K> other) {
        return lt(start, other.stop) && gt(stop, other.start);
    }

    /**
     * True when other lies within this range, shared endpoints included, so a range contains
     * itself.
     */
    public boolean contains (Range<K> other) {
        return ge(other.start, this.start) && le(other.stop, this.stop);
    }

    protected int doCompare (K value1, K value2) {
        return value1.compareTo(value2);
    }
    
    private boolean ge (K value1, K value2) {
        return doCompare(value1, value2) >= 0;
    }
    
    private boolean le (K value1, K value2) {
        return doCompare(value1, value2) <= 0;
    }
    
    private boolean gt (K value1, K value2) {
        return doCompare(value1, value2) > 0;
    }

    private boolean lt (K value1, K value2) {
        return doCompare(value1, value2) < 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals (Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Range)) return false;
        Range<K> range = (Range<K>) obj;
        // Only the endpoints are compared, so ranges of different Range subclasses with equal
        // endpoints are equal.
        return start.equals(range.start) && stop.equals(range.stop);
    }
    
    @Override
    public int hashCode () {
        return start.hashCode() + stop.hashCode();
    }
    
    @Override
    public String toString () {
        return "[" + start + "-" + stop + "]";
    }
}
