package com.tangosol.util;

/**
 * An array of objects indexed by long, holding only the indexes set.
 */
public interface LongArray
    {
    /**
    * Return the value at the index, or null.
    */
    Object get(long lIndex);

    /**
    * Set the value at the index; return the value it replaced, or null.
    */
    Object set(long lIndex, Object oValue);

    /**
    * Remove the value at the index; return it, or null.
    */
    Object remove(long lIndex);

    /**
    * Return the lowest index set, or -1 when empty.
    */
    long getFirstIndex();

    /**
    * Return the highest index set, or -1 when empty.
    */
    long getLastIndex();

    /**
     * Return true when no index holds a value.
     */
    boolean isEmpty();

    /**
    * Return true if a value is set at the index.
    */
    boolean exists(long lIndex);

    /**
    * Set the value at the index after the highest one (0 when empty); return that index.
    */
    long add(Object oValue);

    /**
    * Return the lowest index whose value equals o, or -1 when there is none.
    */
    long indexOf(Object o);

    /**
    * Return an Iterator of the values in index order.
    */
    Iterator iterator();

    /**
    * Return an Iterator of the values at lIndex and above, in index order.
    */
    Iterator iterator(long lIndex);

    /**
    * An Iterator of a LongArray's values that also tells the index of the value returned last;
    * its remove() removes that value.
    */
    interface Iterator
            extends java.util.Iterator
        {
        /**
         * Return the index of the value that the last next() returned; remove() removes the value
         * at that index.
         */
        long getIndex();
        }
    }
