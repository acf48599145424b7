/*
 * Carries one change of an ObservableMap entry: the map as event source, an id of inserted,
 * updated or deleted, the key, and the old and new values. The map that changed builds the event
 * and passes it to dispatch once per listener. dispatch routes it by id to the matching
 * MapListener method, and getDescription names the id for toString.
 */
package com.tangosol.util;

import java.util.EventObject;

/**
 * A change of one entry of an ObservableMap.
 */
public class MapEvent
        extends EventObject
    {
    public MapEvent(ObservableMap map, int nId, Object oKey, Object oValueOld, Object oValueNew)
        {
        // The map becomes the EventObject source, which is why getMap can cast getSource back to
        // ObservableMap.
        super(map);
        m_nId       = nId;
        m_oKey      = oKey;
        m_oValueOld = oValueOld;
        m_oValueNew = oValueNew;
        }

    public ObservableMap getMap()
        {
        return (ObservableMap) getSource();
        }

    public int getId()
        {
        return m_nId;
        }

    public Object getKey()
        {
        return m_oKey;
        }

    public Object getOldValue()
        {
        return m_oValueOld;
        }

    public Object getNewValue()
        {
        return m_oValueNew;
        }

    /**
    * Call the listener's method for this event's id.
    */
    public void dispatch(MapListener listener)
        {
        switch (m_nId)
            {
            case ENTRY_INSERTED:
                listener.entryInserted(this);
                break;
            case ENTRY_UPDATED:
                listener.entryUpdated(this);
                break;
            case ENTRY_DELETED:
                listener.entryDeleted(this);
                break;
            default:
                // An id outside 1 to 3 is refused here, while getDescription only reports it, so
                // toString still works for such an event.
                throw new IllegalStateException("event id " + m_nId);
            }
        }

    public String toString()
        {
        return getClass().getSimpleName() + "{" + getDescription(getId()) + ", key=" + getKey()
            + ", old=" + getOldValue() + ", new=" + getNewValue() + "}";
        }

    /**
    * Return the name of an event id.
    */
    public static String getDescription(int nId)
        {
        switch (nId)
            {
            case ENTRY_INSERTED:
                return "inserted";
            case ENTRY_UPDATED:
                return "updated";
            case ENTRY_DELETED:
                return "deleted";
            default:
                return "<unknown: " + nId + ">";
            }
        }

    /**
     * These are the ids that dispatch and getDescription both switch on, so a new id has to be
     * added to both switches.
     */
    public static final int ENTRY_INSERTED = 1;
    public static final int ENTRY_UPDATED  = 2;
    public static final int ENTRY_DELETED  = 3;

    private final int    m_nId;
    private final Object m_oKey;
    private final Object m_oValueOld;
    private final Object m_oValueNew;
    }
