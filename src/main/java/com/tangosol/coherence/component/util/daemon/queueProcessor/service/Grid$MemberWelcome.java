package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;
import java.util.Map;

/**
 * A service member's answer to a MemberWelcomeRequest: its member configuration map, which the
 * new member records in its service member set.
 */
public class Grid$MemberWelcome
        extends    Grid$Acknowledgement
    {
    // ---- Fields declarations ----
    
    /**
     * Property MemberConfigMap
     *
     * The sender's member configuration.
     */
    private Map __m_MemberConfigMap;
    
    // Default constructor
    public Grid$MemberWelcome()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$MemberWelcome(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
            // The type is negative like MemberWelcomeRequest's, so the answer also reaches a
            // member that is still starting the service.
            setMessageType(-14);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Accessor for the property "MemberConfigMap"
    public Map getMemberConfigMap()
        {
        return __m_MemberConfigMap;
        }

    // Accessor for the property "MemberConfigMap"
    public void setMemberConfigMap(Map oMemberConfigMap)
        {
        __m_MemberConfigMap = oMemberConfigMap;
        }

    // Declared at the super level
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        
        // writeMap turns a null map into an empty one, so a received message always carries a
        // non-null map.
        setMemberConfigMap(Grid$MemberConfigUpdate.readMap(input));
        }

    // Declared at the super level
    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        
        Grid$MemberConfigUpdate.writeMap(output, getMemberConfigMap());
        }

    // Declared at the super level
    public void onReceived()
        {
        super.onReceived();
        
        Member           member    = getFromMember();
        ServiceMemberSet setMember = ((Grid) getService()).getServiceMemberSet();
        Map              mapConfig = getMemberConfigMap();
        // The welcome is ignored if the sender is unknown, has left the service, or carries no
        // map.
        if (member != null && mapConfig != null && setMember.contains(member))
            {
            Map map = setMember.ensureMemberConfigMap(member.getId());
            // retainAll followed by putAll makes the stored map equal to the sender's map while
            // keeping the same map object. For example, a local map holding {a, b} and a received
            // map holding {b, c} leave the stored map as {b, c}.
            map.keySet().retainAll(mapConfig.keySet());
            map.putAll(mapConfig);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$MemberWelcome".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
