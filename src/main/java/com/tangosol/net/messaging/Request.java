package com.tangosol.net.messaging;

/**
 * A Message that expects a Response.
 */
public interface Request
        extends Message
    {
    /**
    * Return the id that matches the Response to this Request on its Channel.
    */
    long getId();

    /**
     * The Response carries this id back as its request id, which lets the sender match the two.
     */
    void setId(long lId);

    /**
    * Return the Status of this Request on the Channel that sent it, or null when it was received.
    */
    Status getStatus();

    /**
     * Set only on the sending side; a received Request keeps null.
     */
    void setStatus(Status status);

    /**
    * Return the Response to fill in while running the Request, made on first use.
    */
    Response ensureResponse();

    /**
    * The state of a sent Request.
    */
    public interface Status
        {
        /**
         * Return the Request this Status tracks.
         */
        Request getRequest();

        /**
        * Return the Response, or null while there is none.
        */
        Response getResponse();

        /**
        * Wait for the Response up to cMillis (0 = without limit) and return it.
        *
        * @throws RequestTimeoutException  when none arrives in time
        * @throws RuntimeException          the failure that the Response or a cancellation carries
        */
        Response waitForResponse(long cMillis);

        /**
        * End the wait for the Response with the cause.
        */
        void cancel(Throwable cause);

        boolean isClosed();
        }
    }
