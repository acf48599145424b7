package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * Asks the service senior to put or remove one key of the service configuration map, or to
 * number it (ensureNumber); the senior applies it, sends a ConfigUpdate to the other members and
 * answers with a ConfigResponse.
 */
public class Grid$ConfigRequest
        extends    com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----
    
    /**
     * Property Key
     *
     * The key to change.
     */
    private Object __m_Key;
    
    /**
     * Property Value
     *
     * The value to put (null when removing).
     */
    private Object __m_Value;
    
    /**
     * Property Remove
     *
     * Whether the key is to be removed.
     */
    private boolean __m_Remove;
    
    /**
     * Property Number
     *
     * Whether the key is to be numbered (publishNumber) instead.
     */
    private boolean __m_Number;
    
    // Default constructor
    public Grid$ConfigRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$ConfigRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // False keeps the superclass constructor from running __init, so this class's __init runs
        // exactly once.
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
            setMessageType(3);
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

    // Accessor for the property "Number"
    public boolean isNumber()
        {
        return __m_Number;
        }

    // Accessor for the property "Number"
    public void setNumber(boolean fNumber)
        {
        __m_Number = fNumber;
        }

    // Declared at the super level
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        
        // The read order must mirror write field for field: key, remove flag, value, number flag.
        // Reading one field out of turn shifts every later one.
        setKey(Grid$MemberConfigUpdate.readValue(input));
        setRemove(input.readBoolean());
        setValue(Grid$MemberConfigUpdate.readValue(input));
        setNumber(input.readBoolean());
        }

    // Declared at the super level
    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        
        // The value is written even for a removal, as null, so every request has the same layout.
        Grid$MemberConfigUpdate.writeValue(output, getKey());
        output.writeBoolean(isRemove());
        Grid$MemberConfigUpdate.writeValue(output, getValue());
        output.writeBoolean(isNumber());
        }

    // Declared at the super level
    public void onReceived()
        {
        super.onReceived();
        
        Grid service = (Grid) getService();
        // The number flag takes precedence: when it is set, the value and the remove flag are
        // ignored.
        if (isNumber())
            {
            service.getServiceConfigMap().publishNumber(getKey());
            }
        else
            {
            service.getServiceConfigMap().publishChange(getKey(), getValue(), isRemove());
            }
        
        // The response is posted only after the publish call returns, so the requester's Poll
        // closes after the senior has handled the change.
        Grid$ConfigResponse msgResponse = (Grid$ConfigResponse) service.instantiateMessage("ConfigResponse");
        // respondTo addresses the response to this request's sender and to its Poll.
        msgResponse.respondTo(this);
        service.post(msgResponse);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$ConfigRequest".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
