package com.tangosol.run.component;

/**
 * Thrown by an event handler to stop the handling of an event that must not go on.
 */
public class EventDeathException
        extends RuntimeException
    {
    public EventDeathException(String sMsg)
        {
        // Unchecked, so a handler can throw it without declaring it.
        super(sMsg);
        }
    }
