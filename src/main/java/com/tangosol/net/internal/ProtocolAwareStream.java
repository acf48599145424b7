package com.tangosol.net.internal;

/**
 * A stream that needs to know the protocol context of the message it carries.
 */
public interface ProtocolAwareStream
    {
    /**
    * Set the context of the message about to be read or written.
    */
    void setProtocolContext(ProtocolContext context);

    /**
    * The context of a message: who it is from or to, under which service.
    */
    public interface ProtocolContext
        {
        }
    }
