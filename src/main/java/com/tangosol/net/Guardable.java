package com.tangosol.net;

/**
 * Something a Guardian watches: it must heartbeat its context within the timeout, or it is
 * asked to recover and then terminated.
 */
public interface Guardable
    {
    /**
    * Return the context the Guardian gave this Guardable, or null when not guarded.
    */
    Guardian.GuardContext getContext();

    /**
    * Set the context, or null when the Guardian releases this Guardable.
    */
    void setContext(Guardian.GuardContext context);

    /**
    * Called when the soft timeout passes without a heartbeat.
    */
    void recover();

    /**
    * Called when the hard timeout passes without a heartbeat.
    */
    void terminate();
    }
