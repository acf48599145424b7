package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.ExternalizableHelper;

import java.io.IOException;

/**
 * Reply that carries an int result code, which becomes the result of the request's Poll.
 */
public class Grid$Response
        extends    Grid$Acknowledgement
    {
    // ---- Fields declarations ----
    
    /**
     * Property Result
     *
     * The result code.
     */
    private int __m_Result;
    
    // Default constructor
    public Grid$Response()
        {
        // The default constructor builds a fully initialized instance with no name and no parent.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$Response(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
            // Every instance gets this message type. An exception from the setter is rethrown
            // unchecked.
            setMessageType(2);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Accessor for the property "Result"
    public int getResult()
        {
        return __m_Result;
        }

    // Accessor for the property "Result"
    public void setResult(int nResult)
        {
        __m_Result = nResult;
        }

    // Declared at the super level
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        // The superclass fields come first, then the result. This order must match write.
        super.read(input);
        
        setResult(ExternalizableHelper.readInt(input));
        }

    // Declared at the super level
    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        
        // The result is written after the superclass fields, mirroring read.
        ExternalizableHelper.writeInt(output, getResult());
        }

    // Declared at the super level
    public void onReceived()
        {
        super.onReceived();
        
        // With no Poll to answer, the result is dropped.
        com.tangosol.coherence.component.net.Poll poll = getPoll();
        if (poll != null)
            {
            // The int is boxed, because a Poll result is an Object.
            poll.setResult(Integer.valueOf(getResult()));
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$Response".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
