/*
 * Presents the wrapped set minus a HashSet of removed elements. The wrapped set is held, not
 * copied, and removals only add to that second set. contains, size and the iterator all subtract
 * the removed elements as they go.
 */
package com.tangosol.util;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A Set over another one from which elements can be removed without changing or copying it:
 * the removed elements are remembered apart.
 */
public class SubSet
        extends AbstractSet
    {
    public SubSet(Set set)
        {
        m_setOrig = set;
        }

    public boolean contains(Object o)
        {
        return m_setOrig.contains(o) && !m_setRemoved.contains(o);
        }

    public boolean remove(Object o)
        {
        // Returns true only the first time an element of the wrapped set is removed; a second
        // removal, or an element outside it, changes nothing, which keeps size() equal to the
        // original size minus the removed count.
        return m_setOrig.contains(o) && m_setRemoved.add(o);
        }

    public int size()
        {
        return m_setOrig.size() - m_setRemoved.size();
        }

    public Iterator iterator()
        {
        final Iterator iter = m_setOrig.iterator();
        return new Iterator()
            {
            public boolean hasNext()
                {
                // Looks ahead past removed elements and caches the next survivor, so repeated
                // hasNext calls do not advance the underlying iterator.
                while (!m_fReady && iter.hasNext())
                    {
                    Object o = iter.next();
                    if (!m_setRemoved.contains(o))
                        {
                        m_oNext  = o;
                        m_fReady = true;
                        }
                    }
                return m_fReady;
                }

            public Object next()
                {
                if (!hasNext())
                    {
                    throw new NoSuchElementException();
                    }
                m_fReady = false;
                m_oLast  = m_oNext;
                return m_oNext;
                }

            public void remove()
                {
                m_setRemoved.add(m_oLast);
                }

            private Object  m_oNext;
            private Object  m_oLast;
            private boolean m_fReady;
            };
        }

    private final Set m_setOrig;
    private final Set m_setRemoved = new HashSet();
    }
