package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * Sent by the service senior to the other members: one key of the service configuration map
 * was put or removed.
 */
public class Grid$ConfigUpdate
        extends    com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----
    
    /**
     * Property Key
     *
     * The changed key.
     */
    private Object __m_Key;
    
    /**
     * Property Value
     *
     * The new value (null when removed).
     */
    private Object __m_Value;
    
    /**
     * Property Remove
     *
     * Whether the key was removed.
     */
    private boolean __m_Remove;
    
    // Default constructor
    public Grid$ConfigUpdate()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$ConfigUpdate(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
            setMessageType(5);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Accessor for the property "Key"
    public Object getKey()
        {
        return __m_Key;
        }

    // Accessor for the property "Key"
    public void setKey(Object oKey)
        {
        __m_Key = oKey;
        }

    // Accessor for the property "Value"
    public Object getValue()
        {
        return __m_Value;
        }

    // Accessor for the property "Value"
    public void setValue(Object oValue)
        {
        __m_Value = oValue;
        }

    // Accessor for the property "Remove"
    public boolean isRemove()
        {
        return __m_Remove;
        }

    // Accessor for the property "Remove"
    public void setRemove(boolean fRemove)
        {
        __m_Remove = fRemove;
        }

    // Declared at the super level
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        // The layout is ConfigRequest's without the trailing number flag: key, remove flag, value.
        // Neither class can read the other's bytes past the value.
        super.read(input);
        
        setKey(Grid$MemberConfigUpdate.readValue(input));
        setRemove(input.readBoolean());
        setValue(Grid$MemberConfigUpdate.readValue(input));
        }

    // Declared at the super level
    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        
        // The value is written even for a removal, as null, so the layout stays fixed.
        Grid$MemberConfigUpdate.writeValue(output, getKey());
        output.writeBoolean(isRemove());
        Grid$MemberConfigUpdate.writeValue(output, getValue());
        }

    // Declared at the super level
    public void onReceived()
        {
        // This calls applyChange, not the publishChange that ConfigRequest calls on the senior.
        // Being a plain Message and not a RequestMessage, this update gets no reply.
        super.onReceived();
        
        ((Grid) getService()).getServiceConfigMap().applyChange(getKey(), getValue(), isRemove());
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$ConfigUpdate".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
