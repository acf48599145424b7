package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueUpdater;

/**
 * Updates the entry's value through the updater (a null updater sets the value itself); an
 * updater has nothing to update in an absent entry. Returns Boolean.TRUE when it updated.
 */
public class UpdaterProcessor
        extends AbstractProcessor
    {
    public UpdaterProcessor()
        {
        }

    public UpdaterProcessor(ValueUpdater updater, Object oValue)
        {
        m_updater = updater;
        m_oValue  = oValue;
        }

    public Object process(InvocableMap.Entry entry)
        {
        // An absent entry is only refused when there is an updater. Without one, the value is set
        // whether the entry is present or not.
        if (m_updater != null && !entry.isPresent())
            {
            return Boolean.FALSE;
            }
        if (m_updater == null)
            {
            // no updater: the value replaces the entry's value
            entry.setValue(m_oValue);
            }
        else
            {
            entry.update(m_updater, m_oValue);
            }
        return Boolean.TRUE;
        }

    public String toString()
        {
        return "UpdaterProcessor(" + m_updater + ", " + m_oValue + ")";
        }

    private ValueUpdater m_updater;
    private Object       m_oValue;
    }
