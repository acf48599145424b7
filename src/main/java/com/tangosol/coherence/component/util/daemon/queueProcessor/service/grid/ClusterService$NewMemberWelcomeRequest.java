/*
 * Carries no fields of its own. A joined receiver replies with a NewMemberWelcome addressed only
 * to the sender and filled by populateWelcomeMessage. A receiver still joining sends nothing; it
 * welcomes the sender later through checkJoined.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;

/**
 * Sent by a joining member to every other member, which answers with a NewMemberWelcome.
 */
public class ClusterService$NewMemberWelcomeRequest
        extends com.tangosol.coherence.component.net.Message
    {
    // Default constructor
    public ClusterService$NewMemberWelcomeRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberWelcomeRequest(String sName, Component compParent, boolean fInit)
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
        __initPrivate();

        // Type 44 identifies the request on receipt.
        setMessageType(44);

        set_Constructed(true);
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        // A member still joining does not answer.
        if (service.getState() == ClusterService.STATE_JOINED)
            {
            ClusterService$NewMemberWelcome msg = (ClusterService$NewMemberWelcome)
                service.instantiateMessage("NewMemberWelcome");
            // Addressed to the requester alone, unlike the broadcast from checkJoined.
            msg.addToMember(getFromMember());
            service.populateWelcomeMessage(msg);
            service.send(msg);
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberWelcomeRequest.class;
        }
    }
