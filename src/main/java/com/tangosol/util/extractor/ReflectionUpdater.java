package com.tangosol.util.extractor;

import com.tangosol.util.ClassHelper;
import com.tangosol.util.ValueUpdater;

import java.io.Serializable;

/**
* Updates a target by calling a public one-argument method of it by name.
*/
public class ReflectionUpdater
        implements ValueUpdater, Serializable
    {
    /**
    * Make the updater.
    *
    * @param sMethod  the method's name, e.g. setAge
    */
    public ReflectionUpdater(String sMethod)
        {
        m_sMethod = sMethod;
        }

    public void update(Object oTarget, Object oValue)
        {
        try
            {
            // oValue is the only argument passed.
            ClassHelper.invoke(oTarget, m_sMethod, new Object[] {oValue});
            }
        catch (Exception e)
            {
            // Any failure becomes a RuntimeException whose message names the method, the value and
            // the target's class, or "null" for a null target.
            throw new RuntimeException("cannot call " + m_sMethod + "(" + oValue + ") on "
                    + (oTarget == null ? "null" : oTarget.getClass().getName()) + ": " + e, e);
            }
        }

    public boolean equals(Object o)
        {
        // Equality depends only on the method name.
        return o instanceof ReflectionUpdater && ((ReflectionUpdater) o).m_sMethod.equals(m_sMethod);
        }

    public int hashCode()
        {
        return m_sMethod.hashCode();
        }

    public String toString()
        {
        return m_sMethod;
        }

    private static final long serialVersionUID = 1L;

    /**
    * The method's name.
    */
    private final String m_sMethod;
    }
