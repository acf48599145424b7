package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;

import java.util.Arrays;

/**
* Runs several processors on each entry, in order; the result of an entry is
* the List of their results.
*/
public class CompositeProcessor
        extends AbstractProcessor
    {
    /**
    * Make the processor.
    *
    * @param aProcessor  the processors, run in this order
    */
    public CompositeProcessor(InvocableMap.EntryProcessor[] aProcessor)
        {
        // The array is cloned so that later changes to the caller's array do not affect this
        // processor. The processors themselves are shared. A null array throws.
        m_aProcessor = aProcessor.clone();
        }

    public Object process(InvocableMap.Entry entry)
        {
        Object[] aoResult = new Object[m_aProcessor.length];
        for (int i = 0; i < aoResult.length; i++)
            {
            // Each processor gets the same entry after the earlier ones have run on it.
            aoResult[i] = m_aProcessor[i].process(entry);
            }
        // The list is fixed-size and backed by the array.
        return Arrays.asList(aoResult);
        }

    public String toString()
        {
        return "CompositeProcessor" + Arrays.toString(m_aProcessor);
        }

    private static final long serialVersionUID = 1L;

    /**
    * The processors, run in this order.
    */
    private final InvocableMap.EntryProcessor[] m_aProcessor;
    }
