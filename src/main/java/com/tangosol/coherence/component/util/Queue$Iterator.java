package com.tangosol.coherence.component.util;

/**
 * Non-destructive iterator over a snapshot of a Queue's elements.
 */
public class Queue$Iterator
        extends com.tangosol.coherence.component.Util
        implements java.util.Iterator
    {
    // ---- Fields declarations ----

    // the snapshot
    private Object[] __m_Elements = new Object[0];

    // index of the next element
    private int __m_NextIndex;

    // Default constructor
    public Queue$Iterator()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Queue$Iterator(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * Set the elements to iterate, head first.
     */
    public void setElements(Object[] aElement)
        {
        // Resets the position, so the iteration starts from the head of the new elements.
        __m_Elements  = aElement;
        __m_NextIndex = 0;
        }

    public boolean hasNext()
        {
        // An empty snapshot has no next element.
        return __m_NextIndex < __m_Elements.length;
        }

    public Object next()
        {
        if (!hasNext())
            {
            // Past the end, as java.util.Iterator requires.
            throw new java.util.NoSuchElementException();
            }
        // Reads only the snapshot; later changes to the queue do not show here.
        return __m_Elements[__m_NextIndex++];
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Queue$Iterator.class;
        }
    //-- Java CLASS
    }
