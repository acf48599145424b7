package com.tangosol.net;

import java.util.EventListener;

/**
 * Receives the membership events of a service.
 */
public interface MemberListener
        extends EventListener
    {
    /**
     * Called when a member joins the service.
     */
    void memberJoined(MemberEvent evt);

    void memberLeaving(MemberEvent evt);

    /**
     * Called once a member has left the service.
     */
    void memberLeft(MemberEvent evt);
    }
