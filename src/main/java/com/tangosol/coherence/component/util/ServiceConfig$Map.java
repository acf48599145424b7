/*
 * Wraps a HashMap in Collections.synchronizedMap and passes every java.util.Map call straight to
 * it, so each single call runs under that map's lock. The keySet, values and entrySet results are
 * the wrapper's live views, backed by the same entries.
 */
package com.tangosol.coherence.component.util;

/**
 * The map of a ServiceConfig: a thread-safe java.util.Map.
 */
public class ServiceConfig$Map
        extends com.tangosol.coherence.component.Util
        implements java.util.Map
    {
    // ---- Fields declarations ----

    // the entries
    private final java.util.Map __m_Map = java.util.Collections.synchronizedMap(new java.util.HashMap());

    // Default constructor
    public ServiceConfig$Map()
        {
        // Passes fInit as true, so the initializing constructor runs __init once the base is
        // built.
        this(null, null, true);
        }

    // Initializing constructor
    public ServiceConfig$Map(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passes false to the base so it does not run __init itself; this constructor runs it at
        // most once, and only when fInit is set.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public int size()
        {
        return __m_Map.size();
        }

    public boolean isEmpty()
        {
        return __m_Map.isEmpty();
        }

    public boolean containsKey(Object oKey)
        {
        return __m_Map.containsKey(oKey);
        }

    public boolean containsValue(Object oValue)
        {
        return __m_Map.containsValue(oValue);
        }

    public Object get(Object oKey)
        {
        return __m_Map.get(oKey);
        }

    public Object put(Object oKey, Object oValue)
        {
        // Returns the previous value for the key, or null; the HashMap underneath accepts null
        // keys and values.
        return __m_Map.put(oKey, oValue);
        }

    public Object remove(Object oKey)
        {
        return __m_Map.remove(oKey);
        }

    public void putAll(java.util.Map map)
        {
        __m_Map.putAll(map);
        }

    public void clear()
        {
        __m_Map.clear();
        }

    public java.util.Set keySet()
        {
        return __m_Map.keySet();
        }

    public java.util.Collection values()
        {
        return __m_Map.values();
        }

    public java.util.Set entrySet()
        {
        return __m_Map.entrySet();
        }

    public boolean equals(Object o)
        {
        // Besides the identity shortcut, this compares the wrapped entries with o, so the instance
        // equals any Map holding the same entries; hashCode below delegates the same way to keep
        // the two consistent.
        return o == this || __m_Map.equals(o);
        }

    public int hashCode()
        {
        return __m_Map.hashCode();
        }

    public String toString()
        {
        return __m_Map.toString();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // Turns the slash-separated name into the dotted binary class name before loading it;
            // a failed lookup is rethrown as NoClassDefFoundError.
            return Class.forName("com.tangosol.coherence/component/util/ServiceConfig$Map".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
