package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.util.MapEvent;

/**
 * Listens to this member's configuration map of the service and tells the other service
 * members about every change with a MemberConfigUpdate.
 */
public class Grid$MemberConfigListener
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.util.MapListener
    {
    // Default constructor
    public Grid$MemberConfigListener()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$MemberConfigListener(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);
        
        if (fInit)
            {
            __init();
            }
        }

    // Main initializer
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    //++ getter for static property _Instance
    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Grid$MemberConfigListener();
        }
    //-- getter for static property _Instance

    //++ getter for autogen property _Module
    private com.tangosol.coherence.Component get_Module()
        {
        // the parent is the Grid service
        return this.get_Parent();
        }
    //-- getter for autogen property _Module

    // From interface: com.tangosol.util.MapListener
    public void entryInserted(MapEvent evt)
        {
        // Inserts and updates are sent alike, as a put of the new value.
        onConfigChange(evt.getKey(), evt.getNewValue(), false);
        }

    // From interface: com.tangosol.util.MapListener
    public void entryUpdated(MapEvent evt)
        {
        onConfigChange(evt.getKey(), evt.getNewValue(), false);
        }

    // From interface: com.tangosol.util.MapListener
    public void entryDeleted(MapEvent evt)
        {
        // A delete sends null together with the remove flag, so receivers can tell a removal from
        // a put of null.
        onConfigChange(evt.getKey(), null, true);
        }

    /**
     * Send the change of this member's configuration to the other service members.
     */
    protected void onConfigChange(Object oKey, Object oValue, boolean fRemove)
        {
        Grid      service  = (Grid) get_Module();
        // The recipients are the members other than this one at the moment of the change. A member
        // that joins later does not get this message.
        MemberSet setOther = service.getOthersMemberSet();
        // With no other members, nothing is sent and the change stays local.
        if (!setOther.isEmpty())
            {
            Grid$MemberConfigUpdate msg = (Grid$MemberConfigUpdate) service.instantiateMessage("MemberConfigUpdate");
            msg.setToMemberSet(setOther);
            msg.setKey(oKey);
            msg.setValue(oValue);
            msg.setRemove(fRemove);
            service.send(msg);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$MemberConfigListener".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
