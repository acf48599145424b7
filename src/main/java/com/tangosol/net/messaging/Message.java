package com.tangosol.net.messaging;

/**
 * A message sent over a Channel; running it carries out what it asks for.
 */
public interface Message
        extends Runnable
    {
    /**
    * Return the type of the message, unique within its Protocol's MessageFactory.
    */
    int getTypeId();

    /**
     * Return the Channel the message is sent over or was received on.
     */
    Channel getChannel();

    void setChannel(Channel channel);

    /**
    * Return true if the message must run on the service thread, in the order received.
    */
    boolean isExecuteInOrder();
    }
