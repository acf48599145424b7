package com.tangosol.net.messaging;

/**
 * A two-way conversation of one Protocol over a Connection.
 */
public interface Channel
    {
    /**
    * Return the id of the Channel, unique within its Connection; 0 for the Connection's own.
    */
    int getId();

    Connection getConnection();

    /**
     * Return the factory that makes this Channel's Messages by type.
     */
    Protocol.MessageFactory getMessageFactory();

    Receiver getReceiver();

    boolean isOpen();

    /**
    * Close the Channel, telling the other end.
    */
    void close();

    /**
     * Return a new Message of the type, to send on this Channel.
     */
    Message createMessage(int nType);

    /**
    * Send the Message one way.
    */
    void send(Message message);

    /**
    * Send the Request, wait for its Response up to the request timeout and return its result.
    */
    Object request(Request request);

    /**
    * Send the Request, wait for its Response up to cMillis (0 = without limit) and return its
    * result.
    */
    Object request(Request request, long cMillis);

    /**
    * Receives the Messages of the Channels bound to it.
    */
    public interface Receiver
        {
        /**
         * Return the name by which openChannel at the other end finds this Receiver.
         */
        String getName();

        /**
         * Return the Protocol whose Messages this Receiver handles.
         */
        Protocol getProtocol();

        /**
        * Called when a Channel is bound to this Receiver.
        */
        void registerChannel(Channel channel);

        /**
        * Called with each Message that a bound Channel receives.
        */
        void onMessage(Message message);

        /**
        * Called when a bound Channel closes.
        */
        void unregisterChannel(Channel channel);
        }
    }
