package com.tangosol.util;

import java.util.Arrays;
import java.util.EventListener;

/**
 * A set of event listeners, in the order added, that can be read while it changes.
 */
public class Listeners
        extends Base
    {
    /**
    * Add the listener unless it is there already.
    */
    public synchronized void add(EventListener listener)
        {
        // Copy on write: an array already handed out by listeners() never changes.
        if (!Arrays.asList(m_aListener).contains(listener))
            {
            EventListener[] a = Arrays.copyOf(m_aListener, m_aListener.length + 1);
            a[m_aListener.length] = listener;
            m_aListener = a;
            }
        }

    public synchronized void remove(EventListener listener)
        {
        int i = Arrays.asList(m_aListener).indexOf(listener);
        if (i >= 0)
            {
            EventListener[] a = new EventListener[m_aListener.length - 1];
            System.arraycopy(m_aListener, 0, a, 0, i);
            // Shift the tail down one; e.g. length 4, i=1: elements 2 and 3 go to a[1] and a[2].
            System.arraycopy(m_aListener, i + 1, a, i, a.length - i);
            m_aListener = a;
            }
        }

    public boolean isEmpty()
        {
        return m_aListener.length == 0;
        }

    /**
    * Return the listeners at this moment; the array is not changed by later adds and removes.
    */
    public EventListener[] listeners()
        {
        return m_aListener;
        }

    /**
     * volatile, so the unsynchronized isEmpty() and listeners() see the latest array.
     */
    private volatile EventListener[] m_aListener = new EventListener[0];
    }
