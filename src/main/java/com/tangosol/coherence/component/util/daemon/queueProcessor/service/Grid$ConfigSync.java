package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;
import java.util.Map;

/**
 * The service senior's welcome: besides its member configuration it carries the whole service
 * configuration map, which replaces the new member's copy.
 */
public class Grid$ConfigSync
        extends    Grid$MemberWelcome
    {
    // ---- Fields declarations ----
    
    /**
     * Property ServiceConfigMap
     *
     * The content of the senior's service configuration map.
     */
    private Map __m_ServiceConfigMap;
    
    // Default constructor
    public Grid$ConfigSync()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$ConfigSync(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        
        // property initialization
        try
            {
            setMessageType(-15);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Accessor for the property "ServiceConfigMap"
    public Map getServiceConfigMap()
        {
        return __m_ServiceConfigMap;
        }

    // Accessor for the property "ServiceConfigMap"
    public void setServiceConfigMap(Map oServiceConfigMap)
        {
        __m_ServiceConfigMap = oServiceConfigMap;
        }

    // Declared at the super level
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        // The welcome fields come first and the map comes last. write must keep the same order.
        super.read(input);
        
        // The map uses the same format as the MemberConfigUpdate map helpers, so both sides must
        // use those helpers.
        setServiceConfigMap(Grid$MemberConfigUpdate.readMap(input));
        }

    // Declared at the super level
    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        
        Grid$MemberConfigUpdate.writeMap(output, getServiceConfigMap());
        }

    // Declared at the super level
    public void onReceived()
        {
        // The inherited welcome is handled first. Only afterwards is the service configuration map
        // synced, from the map read out of this message.
        super.onReceived();
        
        ((Grid) getService()).getServiceConfigMap().applySync(getServiceConfigMap());
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$ConfigSync".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
