/*
 * Wraps a Set or a MapEvent so that callers see converted values. The set view passes each
 * argument through the down converter before it reaches the wrapped set, and passes each element
 * its iterator returns through the up converter. The event view converts its key and values lazily
 * and remembers which ones callers touched. Neither view copies the underlying data: size and
 * removal through the iterator go straight to the wrapped set.
 */
package com.tangosol.util;

import com.tangosol.net.BackingMapManagerContext;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Views of collections and events whose contents are converted on the way in and out.
 */
public class ConverterCollections
    {
    /**
    * Return a view of the set whose elements read through convUp; what is passed in (add,
    * remove, contains) goes through convDown.
    */
    public static Set getSet(Set set, Converter convUp, Converter convDown)
        {
        return new ConverterSet(set, convUp, convDown);
        }

    /**
    * Return a view of the event whose key and values are converted (once, when first read).
    */
    public static MapEvent getMapEvent(ObservableMap map, MapEvent evt, Converter convKey, Converter convVal,
            BackingMapManagerContext ctx)
        {
        return new ConverterMapEvent(map, evt, convKey, convVal, ctx);
        }

    /**
    * A converted view of a Set.
    */
    public static class ConverterSet
            extends AbstractSet
        {
        public ConverterSet(Set set, Converter convUp, Converter convDown)
            {
            m_set      = set;
            m_convUp   = convUp;
            m_convDown = convDown;
            }

        public int size()
            {
            return m_set.size();
            }

        /**
         * A lookup matches only if convDown yields exactly what the wrapped set holds, for example
         * a serialised form of o.
         */
        public boolean contains(Object o)
            {
            return m_set.contains(m_convDown.convert(o));
            }

        public boolean add(Object o)
            {
            return m_set.add(m_convDown.convert(o));
            }

        public boolean remove(Object o)
            {
            return m_set.remove(m_convDown.convert(o));
            }

        public Iterator iterator()
            {
            final Iterator iter = m_set.iterator();
            return new Iterator()
                {
                public boolean hasNext()
                    {
                    return iter.hasNext();
                    }

                public Object next()
                    {
                    // Conversion runs on every call to next, so an element is converted again on
                    // every pass over the set.
                    return m_convUp.convert(iter.next());
                    }

                public void remove()
                    {
                    // Removal goes straight to the wrapped iterator, so it removes the stored,
                    // unconverted element.
                    iter.remove();
                    }
                };
            }

        private final Set       m_set;
        private final Converter m_convUp;
        private final Converter m_convDown;
        }

    /**
    * An event whose key and values are converted from the wrapped event's when first read or
    * set; the "converted" flags tell which parts were read or set since clearConverted.
    */
    public static class ConverterMapEvent
            extends MapEvent
        {
        public ConverterMapEvent(ObservableMap map, MapEvent evt, Converter convKey, Converter convVal,
                BackingMapManagerContext ctx)
            {
            // The key and values passed to the base event are null. The getters below are
            // overridden, so those values come from m_evt through the converters instead.
            super(map, evt.getId(), null, null, null);
            m_evt     = evt;
            m_convKey = convKey;
            m_convVal = convVal;
            m_ctx     = ctx;
            }

        public MapEvent getMapEvent()
            {
            return m_evt;
            }

        public BackingMapManagerContext getContext()
            {
            return m_ctx;
            }

        public Object getKey()
            {
            // m_nCached records that m_oKey has been computed, so the key converter runs at most
            // once per event. m_nConverted separately records that a caller has read the key.
            if ((m_nCached & KEY) == 0)
                {
                m_oKey     = m_convKey.convert(m_evt.getKey());
                m_nCached |= KEY;
                }
            m_nConverted |= KEY;
            return m_oKey;
            }

        public Object getOldValue()
            {
            if ((m_nCached & OLD) == 0)
                {
                // A null old value stays null without calling the value converter.
                m_oOld     = convertValue(m_evt.getOldValue());
                m_nCached |= OLD;
                }
            m_nConverted |= OLD;
            return m_oOld;
            }

        public Object getNewValue()
            {
            if ((m_nCached & NEW) == 0)
                {
                m_oNew     = convertValue(m_evt.getNewValue());
                m_nCached |= NEW;
                }
            m_nConverted |= NEW;
            return m_oNew;
            }

        public void setOldValue(Object oValue)
            {
            // The given value is stored as is, without conversion. Both bits are set, so a later
            // getOldValue returns this value instead of converting m_evt's.
            m_oOld        = oValue;
            m_nCached    |= OLD;
            m_nConverted |= OLD;
            }

        public void setNewValue(Object oValue)
            {
            m_oNew        = oValue;
            m_nCached    |= NEW;
            m_nConverted |= NEW;
            }

        public boolean isKeyConverted()
            {
            return (m_nConverted & KEY) != 0;
            }

        public boolean isOldValueConverted()
            {
            return (m_nConverted & OLD) != 0;
            }

        public boolean isNewValueConverted()
            {
            return (m_nConverted & NEW) != 0;
            }

        /**
        * Forget which parts were read or set (the converted values stay cached).
        */
        public void clearConverted()
            {
            // m_nCached is left alone, so a later getter returns its cached value without
            // converting again and only sets its converted bit.
            m_nConverted = 0;
            }

        private Object convertValue(Object o)
            {
            return o == null ? null : m_convVal.convert(o);
            }

        /**
         * These bits are combined in m_nCached and m_nConverted. After reading the key and setting
         * the new value, both fields hold 1 | 4 = 5.
         */
        private static final int KEY = 1;
        private static final int OLD = 2;
        private static final int NEW = 4;

        private final MapEvent                 m_evt;
        private final Converter                m_convKey;
        private final Converter                m_convVal;
        private final BackingMapManagerContext m_ctx;
        private Object m_oKey;
        private Object m_oOld;
        private Object m_oNew;
        private int    m_nCached;
        private int    m_nConverted;
        }
    }
