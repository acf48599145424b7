/*
 * Implements the AtomicCounter operations with a volatile long guarded by the instance monitor.
 * Every write runs inside a synchronized method, so read-modify-write steps cannot interleave,
 * while getCount reads the volatile field without taking the lock.
 */
package com.tangosol.util.internal;

import com.tangosol.util.AtomicCounter;

public class SynchronizedCounter
        extends AtomicCounter
    {
        public long getCount()
            {
            return m_counter;
            }
        public synchronized boolean setCount(long cAssume, long cNew)
            {
            if (m_counter == cAssume)
                {
                m_counter = cNew;
                return true;
                }
            return false;
            }
        public synchronized long setCount(long cNew)
            {
            long cCurr = m_counter;
            m_counter  = cNew;
            return cCurr;
            }
        protected synchronized long adjust(long c)
            {
            // The compound assignment yields the new value, so adjust returns the sum after
            // adding.
            return m_counter += c;
            }
        protected synchronized long postAdjust(long c)
            {
            long lOrig = m_counter;
            m_counter += c;
            return lOrig;
            }
        protected volatile long m_counter;
    }
