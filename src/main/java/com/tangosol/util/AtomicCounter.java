package com.tangosol.util;

import com.tangosol.util.internal.ConcurrentCounter;

/**
 * A counter that several threads change at once.
 */
public abstract class AtomicCounter
        extends Base
    {
    /**
    * Return a new counter, starting at 0, of the implementation that suits this JVM.
    */
    public static AtomicCounter newAtomicCounter()
        {
        // Always a ConcurrentCounter.
        return new ConcurrentCounter();
        }

    /**
    * Add 1; return the value after the change.
    */
    public long increment()
        {
        // The increment and decrement methods all go through adjust, so they return the value
        // after the change, unlike postAdjust.
        return adjust(1L);
        }

    /**
    * Add c; return the value after the change.
    */
    public long increment(long c)
        {
        return adjust(c);
        }

    /**
    * Subtract 1; return the value after the change.
    */
    public long decrement()
        {
        return adjust(-1L);
        }

    /**
    * Return the current value.
    */
    public abstract long getCount();

    /**
    * Set the value to cNew if it is cAssume; return whether it was.
    */
    public abstract boolean setCount(long cAssume, long cNew);

    /**
    * Set the value; return the value it replaced.
    */
    public abstract long setCount(long cNew);

    /**
    * Add c; return the value after the change.
    */
    protected abstract long adjust(long c);

    /**
    * Add c; return the value before the change.
    */
    protected abstract long postAdjust(long c);
    }
