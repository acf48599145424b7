package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.Util;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.MapEvent;
import com.tangosol.util.ObservableMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * Runnable holding a MapEvent for the parent storage, with a flag telling whether its change must
 * first be written into the resource map before the event is delivered.
 */
public class PartitionedCache$Storage$DeferredEvent
        extends    Util
        implements Runnable
    {
    // ---- Fields declarations ----
    
    /**
     * Property Event
     *
     * MapEvent to process.
     */
    private MapEvent event;
    
    /**
     * Property Reapply
     *
     * true if the event should be applied to the Map.
     */
    private boolean reapply;
    
    // Default constructor
    public PartitionedCache$Storage$DeferredEvent()
        {
        this(null, null, true);
        }
    
    // Initializing constructor
    public PartitionedCache$Storage$DeferredEvent(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);
    
        if (fInit)
            {
            __init();
            }
        }
    
    // Declared at the super level
    /**
     * Getter for property _Instance.<p>
    * Auto generated 
     */
    public static Component get_Instance()
        {
        return new PartitionedCache$Storage$DeferredEvent();
        }
    
    /**
     * This is an accessor method <b>shortcut</b> to the Module
     *  (a child of the _Root component). It has a synthetic access to a property
     * with the same  name belonging to another component.
     *  This accessor is  auto-generated.
     */
    private final Component get_Module()
        {
        return get_Parent().get_Parent();
        }
    
    // Accessor for the property "CacheId"
    /**
     * Getter for property CacheId.<p>
    * CacheId of the cache this deferred event is for.
     */
    public long getCacheId()
        {
        return getStorage().getCacheId();
        }
    
    // Accessor for the property "Event"
    /**
     * Getter for property Event.<p>
    * MapEvent to process.
     */
    public MapEvent getEvent()
        {
        return this.event;
        }
    
    // Accessor for the property "Storage"
    /**
     * Getter for property Storage.<p>
    * Parent component.
     */
    public PartitionedCache$Storage getStorage()
        {
        return (PartitionedCache$Storage) get_Parent();
        }
    
    // Accessor for the property "Reapply"
    /**
     * Getter for property Reapply.<p>
    * true if the event should be applied to the Map.
     */
    public boolean isReapply()
        {
        return this.reapply;
        }
    
    // Accessor for the property "Event"
    /**
     * Setter for property Event.<p>
    * MapEvent to process.
     */
    public void setEvent(MapEvent pEvent)
        {
        this.event = pEvent;
        }
    
    // Accessor for the property "Reapply"
    /**
     * Setter for property Reapply.<p>
    * true if the event should be applied to the Map.
     */
    public void setReapply(boolean pReapply)
        {
        this.reapply = pReapply;
        }
    
    // Declared at the super level
    public String toString()
        {
        // Reading CacheId goes through the parent storage, so this requires a parent to be set.
        return new StringBuffer(String.valueOf("DeferredEvent{CacheId=")).append(getCacheId()).append(" Event=").append(getEvent()).append("}").toString();
        }
    
    // Declared at the super level
    public void __init()
        {
        // private initialization
        __initPrivate();
    
        // signal the end of the initialization
        set_Constructed(true);
        }
    
    // Declared at the super level
    /**
     * Private initializer.
     */
    protected void __initPrivate()
        {
        
        super.__initPrivate();
        }
    
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com/tangosol/coherence/component/util/daemon/queueProcessor/service/grid/partitionedService/PartitionedCache$Storage$DeferredEvent"
                    .replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    
    // From interface: java.lang.Runnable
    public void run()
        {
        MapEvent                 evt     = getEvent();
        PartitionedCache$Storage storage = getStorage();
        // A null event, for example after read found a resource map that is not observable, makes
        // run do nothing.
        if (evt != null)
            {
            // apply the change to the resource map first
            if (isReapply())
                {
                Map    map    = storage.getResourceMap();
                Binary binKey = (Binary) evt.getKey();
    
                // The resource map is changed before the event is delivered, so listeners and
                // processChanges see the stored state that matches the event.
                switch (evt.getId())
                    {
                    case MapEvent.ENTRY_INSERTED:
                    case MapEvent.ENTRY_UPDATED:
                        map.put(binKey, evt.getNewValue());
                        break;
    
                    case MapEvent.ENTRY_DELETED:
                        map.remove(binKey);
                        break;
    
                    default:
                        // Only insert, update and delete events are expected; any other id fails
                        // the assertion and leaves the map unchanged.
                        _assert(false);
                    }
                }
    
            // deliver the pre-calculated event
            storage.doBackingMapEvent(evt);
    
            // process the resulting changes on this thread
            storage.getService().processChanges();
            }
        }
    
    /**
     * The field order (reapply flag, id, key, old value, new value) must match read exactly.
     * Calling this with a null event throws NullPointerException.
     */
    public void write(DataOutput stream)
            throws IOException
        {
        stream.writeBoolean(isReapply());
    
        MapEvent evt = getEvent();
        ExternalizableHelper.writeInt(stream, evt.getId());
        ExternalizableHelper.writeObject(stream, evt.getKey());
        ExternalizableHelper.writeObject(stream, evt.getOldValue());
        ExternalizableHelper.writeObject(stream, evt.getNewValue());
        }
    
    public void read(DataInput stream)
            throws IOException
        {
        setReapply(stream.readBoolean());
    
        int    nEvtId      = ExternalizableHelper.readInt(stream);
        Binary binKey      = (Binary) ExternalizableHelper.readObject(stream);
        Binary binValueOld = (Binary) ExternalizableHelper.readObject(stream);
        Binary binValueNew = (Binary) ExternalizableHelper.readObject(stream);
    
        // The event source must be the ObservableMap that is the resource map, so read must run on
        // an entry whose parent storage already exists.
        Map mapResource = getStorage().getResourceMap();
    
        if (mapResource instanceof ObservableMap)
            {
            setEvent(new MapEvent((ObservableMap) mapResource, nEvtId, binKey,
                binValueOld, binValueNew));
            }
        else
            {
            // Without an observable resource map no event can be built, so the event stays unset
            // and the deserialized data is only traced.
            _trace("Deferred \"" + MapEvent.getDescription(nEvtId)
                + "\" event cannot be applied for " + binKey, 2);
            }
        }
    
    // ---- class: com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$Storage$DeferredEvent
    }
