/*
 * Holds the outcome of one sent Request: Channel.registerRequest makes it and keys it by Request
 * id, Channel.receive completes it with setResponse, and Channel.closeInternal or an interrupt or
 * timeout completes it with cancel. The first of setResponse or cancel closes the Status, and any
 * later call is ignored. The sending thread blocks in waitForResponse, which returns a successful
 * Response or throws the cancellation cause or the failure result.
 */
package com.tangosol.coherence.component.net.extend.message;

/**
 * The Status of a sent Request: waits for its Response, a cancellation or the timeout.
 */
public class Request$Status
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.net.messaging.Request.Status
    {
    // ---- Fields declarations ----

    private com.tangosol.net.messaging.Request  __m_Request;
    private com.tangosol.net.messaging.Response __m_Response;

    /**
     * Property Channel
     *
     * The Channel that sent the Request; the Status leaves it on a timeout.
     */
    private com.tangosol.coherence.component.net.extend.Channel __m_Channel;

    // the cause of a cancellation
    private Throwable __m_Error;

    /**
     * Set once by the first setResponse or cancel; waiters loop until it is true.
     */
    private boolean __m_Closed;

    // Default constructor
    public Request$Status()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Request$Status(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public com.tangosol.net.messaging.Request getRequest()
        {
        return __m_Request;
        }

    public void setRequest(com.tangosol.net.messaging.Request request)
        {
        __m_Request = request;
        }

    public com.tangosol.coherence.component.net.extend.Channel getChannel()
        {
        return __m_Channel;
        }

    public void setChannel(com.tangosol.coherence.component.net.extend.Channel channel)
        {
        __m_Channel = channel;
        }

    public synchronized com.tangosol.net.messaging.Response getResponse()
        {
        return __m_Response;
        }

    public synchronized boolean isClosed()
        {
        return __m_Closed;
        }

    /**
     * The Response arrived: close the Status and wake the waiting thread.
     */
    public synchronized void setResponse(com.tangosol.net.messaging.Response response)
        {
        if (!__m_Closed)
            {
            __m_Response = response;
            __m_Closed   = true;
            notifyAll();
            }
        }

    public synchronized void cancel(Throwable cause)
        {
        if (!__m_Closed)
            {
            __m_Error  = cause;
            __m_Closed = true;
            notifyAll();
            }
        }

    public com.tangosol.net.messaging.Response waitForResponse(long cMillis)
        {
        synchronized (this)
            {
            // With cMillis 0 or less, cWait stays 0 and wait(0) waits with no limit, so the
            // deadline is used only for a positive timeout; for 500 the deadline is now plus 500.
            long ldtEnd = System.currentTimeMillis() + cMillis;
            while (!__m_Closed)
                {
                long cWait = 0L;
                if (cMillis > 0L)
                    {
                    cWait = ldtEnd - System.currentTimeMillis();
                    if (cWait <= 0L)
                        {
                        // Leaves with Closed still false; the timeout is raised below.
                        break;
                        }
                    }
                try
                    {
                    wait(cWait);
                    }
                catch (InterruptedException e)
                    {
                    // Restores the interrupt flag and cancels with the interruption, which closes
                    // the Status so the loop ends and the InterruptedException is thrown.
                    Thread.currentThread().interrupt();
                    cancel(e);
                    }
                }
            }

        // A Response that lands between the break and this check wins, since cancel ignores a
        // closed Status.
        if (!isClosed())
            {
            cancel(new com.tangosol.net.RequestTimeoutException("request timed out after " + cMillis
                + " millis: " + getRequest()));
            }

        com.tangosol.coherence.component.net.extend.Channel channel = getChannel();
        if (channel != null)
            {
            // Removes only this Status from the Channel's map, so a Response arriving late finds
            // no Status and is dropped.
            channel.removeStatus(this);
            }

        Throwable e = __m_Error;
        if (e == null)
            {
            com.tangosol.net.messaging.Response response = getResponse();
            if (!response.isFailure())
                {
                return response;
                }
            Object oResult = response.getResult();
            // A failure result that is not a Throwable is wrapped with its string form.
            e = oResult instanceof Throwable ? (Throwable) oResult : new RuntimeException(String.valueOf(oResult));
            }
        throw com.tangosol.util.Base.ensureRuntimeException(e);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Request$Status.class;
        }
    //-- Java CLASS
    }
