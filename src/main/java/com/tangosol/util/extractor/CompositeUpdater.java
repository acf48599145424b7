package com.tangosol.util.extractor;

import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;

import java.io.Serializable;

/**
* Updates a part of a target: the extractor finds the part, the updater
* updates it.
*/
public class CompositeUpdater
        implements ValueUpdater, Serializable
    {
    /**
    * Make the updater.
    *
    * @param extractor  finds the part of the target to update
    * @param updater    updates that part
    */
    public CompositeUpdater(ValueExtractor extractor, ValueUpdater updater)
        {
        m_extractor = extractor;
        m_updater   = updater;
        }

    public void update(Object oTarget, Object oValue)
        {
        // The updater changes the extracted object, not the target itself. The change reaches the
        // target only if that object is part of it. A null part is passed to the updater as it is.
        m_updater.update(m_extractor.extract(oTarget), oValue);
        }

    public String toString()
        {
        return "CompositeUpdater(" + m_extractor + ", " + m_updater + ")";
        }

    private static final long serialVersionUID = 1L;

    /**
    * Finds the part of the target to update.
    */
    private final ValueExtractor m_extractor;

    /**
    * Updates that part.
    */
    private final ValueUpdater m_updater;
    }
