package com.tangosol.coherence.component.net.extend;

import com.tangosol.coherence.component.net.extend.message.Request$Status;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Peer;
import com.tangosol.net.messaging.Request;
import com.tangosol.net.messaging.Response;

/**
 * A Channel of an extend Connection: sends its Messages through the Peer, matches Responses
 * to the Requests it sent, and hands what it receives to its Receiver.
 */
public class Channel
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.net.messaging.Channel
    {
    // ---- Fields declarations ----

    private int __m_Id;
    private Connection __m_Connection;
    private com.tangosol.net.messaging.Channel.Receiver __m_Receiver;
    private com.tangosol.net.messaging.Protocol.MessageFactory __m_MessageFactory;
    private javax.security.auth.Subject __m_Subject;
    private volatile boolean __m_Open;

    /**
     * Property CloseOnExit
     *
     * Close the Channel once the thread that set it leaves send (with CloseNotify and
     * CloseThrowable).
     */
    private volatile boolean   __m_CloseOnExit;
    private volatile boolean   __m_CloseNotify;
    private volatile Throwable __m_CloseThrowable;

    // the id of the last Request sent
    private final java.util.concurrent.atomic.AtomicLong __m_RequestId = new java.util.concurrent.atomic.AtomicLong();

    // Status of each Request sent and not answered, by Request id
    private final java.util.Map __m_StatusMap = new java.util.concurrent.ConcurrentHashMap();

    // the number of sends the current thread is in
    private final ThreadLocal __m_ActiveCount = new ThreadLocal();

    // Default constructor
    public Channel()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Channel(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    // ---- Accessors ----

    public int getId()
        {
        return __m_Id;
        }

    public void setId(int nId)
        {
        __m_Id = nId;
        }

    public com.tangosol.net.messaging.Connection getConnection()
        {
        return __m_Connection;
        }

    public void setConnection(Connection connection)
        {
        __m_Connection = connection;
        }

    public com.tangosol.net.messaging.Channel.Receiver getReceiver()
        {
        return __m_Receiver;
        }

    public void setReceiver(com.tangosol.net.messaging.Channel.Receiver receiver)
        {
        __m_Receiver = receiver;
        }

    public com.tangosol.net.messaging.Protocol.MessageFactory getMessageFactory()
        {
        return __m_MessageFactory;
        }

    public void setMessageFactory(com.tangosol.net.messaging.Protocol.MessageFactory factory)
        {
        __m_MessageFactory = factory;
        }

    public javax.security.auth.Subject getSubject()
        {
        return __m_Subject;
        }

    public void setSubject(javax.security.auth.Subject subject)
        {
        __m_Subject = subject;
        }

    public boolean isOpen()
        {
        return __m_Open;
        }

    public boolean isCloseOnExit()
        {
        return __m_CloseOnExit;
        }

    public void setCloseOnExit(boolean f)
        {
        __m_CloseOnExit = f;
        }

    public void setCloseNotify(boolean f)
        {
        __m_CloseNotify = f;
        }

    public void setCloseThrowable(Throwable e)
        {
        __m_CloseThrowable = e;
        }

    /**
     * The Peer that runs the Channel's Connection.
     */
    public Peer getConnectionManager()
        {
        return __m_Connection.getConnectionManager();
        }

    /**
     * The Serializer of the Peer, for the objects in Messages.
     */
    public com.tangosol.io.Serializer getSerializer()
        {
        return getConnectionManager().ensureSerializer();
        }

    /**
     * True while the current thread is sending on this Channel.
     */
    public boolean isActiveThread()
        {
        // The count is per thread; null means this thread is in no send on this Channel.
        Integer n = (Integer) __m_ActiveCount.get();
        return n != null && n.intValue() > 0;
        }

    // ---- Declared methods ----

    /**
     * Open the Channel: its Receiver is told, and so is the Peer.
     */
    public void openInternal()
        {
        if (!__m_Open)
            {
            // Set before the Receiver and the Peer are told, so a second call does nothing, also
            // one made from within their callbacks.
            __m_Open = true;
            com.tangosol.net.messaging.Channel.Receiver receiver = getReceiver();
            if (receiver != null)
                {
                receiver.registerChannel(this);
                }
            getConnectionManager().onChannelOpened(this);
            }
        }

    /**
     * Close the Channel on the service thread: it leaves its Connection, the Requests waiting
     * on it fail, the other end is told when fNotify, and the Receiver is told.
     */
    public void closeInternal(boolean fNotify, Throwable cause)
        {
        Connection connection = __m_Connection;
        // Removed from the Connection even when already closed; the remove takes only this very
        // Channel, so another Channel holding the id stays.
        connection.removeChannel(this);
        if (!__m_Open)
            {
            return;
            }
        __m_Open = false;

        Throwable eCancel = cause == null
            ? new com.tangosol.net.messaging.ConnectionException("channel closed: " + this, connection) : cause;
        // Snapshot, then clear: a late Response for one of these Requests finds no Status and is
        // dropped. Each waiting thread wakes with eCancel.
        Object[] aStatus = __m_StatusMap.values().toArray();
        __m_StatusMap.clear();
        for (int i = 0; i < aStatus.length; i++)
            {
            ((Request$Status) aStatus[i]).cancel(eCancel);
            }

        // Channel 0 closes with its Connection and sends no notice of itself; the notice travels
        // over Channel 0, so it needs an open Connection.
        if (fNotify && getId() != 0 && connection.isOpen())
            {
            try
                {
                Channel channel0 = (Channel) connection.getChannel(0);
                com.tangosol.coherence.component.util.daemon.queueProcessor.service.Peer$MessageFactory$NotifyChannelClosed msg =
                    (com.tangosol.coherence.component.util.daemon.queueProcessor.service.Peer$MessageFactory$NotifyChannelClosed)
                        channel0.createMessage(com.tangosol.coherence.component.util.daemon.queueProcessor.service.Peer$MessageFactory$NotifyChannelClosed.TYPE_ID);
                msg.setChannelId(getId());
                channel0.send(msg);
                }
            catch (RuntimeException e)
                {
                // the other end is gone; nothing to tell
                }
            }

        com.tangosol.net.messaging.Channel.Receiver receiver = getReceiver();
        if (receiver != null)
            {
            receiver.unregisterChannel(this);
            }
        getConnectionManager().onChannelClosed(this);
        }

    public void close()
        {
        close(true, null);
        }

    /**
     * Close the Channel: directly on the service thread, else through the Peer's CloseChannel.
     */
    public void close(boolean fNotify, Throwable cause)
        {
        if (!isOpen())
            {
            return;
            }
        Peer peer = getConnectionManager();
        // Off the service thread the close is handed to the Peer; when the Peer has stopped no
        // thread would run it, so it closes here.
        if (Thread.currentThread() == peer.getThread() || !peer.isRunning())
            {
            closeInternal(fNotify, cause);
            }
        else
            {
            peer.closeChannel(this, fNotify, cause);
            }
        }

    public com.tangosol.net.messaging.Message createMessage(int nType)
        {
        com.tangosol.net.messaging.Message message = getMessageFactory().createMessage(nType);
        message.setChannel(this);
        return message;
        }

    /**
     * Send the Message through the Peer; a Request gets a Status to wait on.
     */
    public void send(com.tangosol.net.messaging.Message message)
        {
        if (!isOpen())
            {
            throw new com.tangosol.net.messaging.ConnectionException("channel is closed: " + this, __m_Connection);
            }
        message.setChannel(this);
        // A Request that already has a Status keeps its id and Status. Registration comes before
        // post, so a quick Response finds its Status.
        if (message instanceof Request && ((Request) message).getStatus() == null)
            {
            registerRequest((Request) message);
            }

        Integer n = (Integer) __m_ActiveCount.get();
        // Nesting depth of sends on this thread, e.g. a Receiver sending while a send runs: 1,
        // then 2, back to 1, then null.
        __m_ActiveCount.set(Integer.valueOf(n == null ? 1 : n.intValue() + 1));
        try
            {
            getConnectionManager().post(message);
            }
        finally
            {
            // Restores the outer depth even when post throws; only the outermost send, where n is
            // null, runs onExit.
            __m_ActiveCount.set(n);
            if (n == null)
                {
                onExit();
                }
            }
        }

    // the sending thread left the Channel: close what send failures asked to close
    private void onExit()
        {
        Peer peer = getConnectionManager();
        if (__m_CloseOnExit)
            {
            // Cleared first, so the close is asked for once even if a later send exits too.
            __m_CloseOnExit = false;
            peer.closeChannel(this, __m_CloseNotify, __m_CloseThrowable, false);
            }
        Connection connection = __m_Connection;
        if (connection.isCloseOnExit())
            {
            connection.setCloseOnExit(false);
            peer.closeConnection(connection, connection.isCloseNotify(), connection.getCloseThrowable(), false);
            }
        }

    /**
     * Give the Request an id and a Status on this Channel.
     */
    protected void registerRequest(Request request)
        {
        // Ids start at 1 and count up per Channel: the first Request gets 1, the next 2.
        long lId = __m_RequestId.incrementAndGet();
        request.setId(lId);

        Request$Status status = new Request$Status();
        status.setRequest(request);
        status.setChannel(this);
        request.setStatus(status);
        __m_StatusMap.put(Long.valueOf(lId), status);
        }

    /**
     * The Status is done with (answered, cancelled or timed out).
     */
    public void removeStatus(Request$Status status)
        {
        // Removes only while the id still maps to this Status.
        __m_StatusMap.remove(Long.valueOf(status.getRequest().getId()), status);
        }

    public Object request(Request request)
        {
        return request(request, getConnectionManager().getRequestTimeout());
        }

    public Object request(Request request, long cMillis)
        {
        send(request);
        // Blocks until the Response, a cancel or the timeout; a failure or cancel comes out as an
        // exception.
        return request.getStatus().waitForResponse(cMillis).getResult();
        }

    /**
     * Process a received Message: a Response completes the Status of its Request; a Request
     * runs through the Receiver and its Response goes back (to the waiting thread when the
     * Request was sent here); any other Message goes to the Receiver.
     */
    public void receive(com.tangosol.net.messaging.Message message)
        {
        if (message instanceof Response)
            {
            Response response = (Response) message;
            // Removing the Status makes each Response count once; one with no Status (already
            // timed out or cancelled) is dropped.
            Request$Status status = (Request$Status) __m_StatusMap.remove(Long.valueOf(response.getRequestId()));
            if (status != null)
                {
                // run comes before setResponse, so the woken thread sees what run did.
                response.run();
                status.setResponse(response);
                }
            }
        else if (message instanceof Request)
            {
            Request  request  = (Request) message;
            Response response = request.ensureResponse();
            try
                {
                // Any Throwable becomes a failed Response carrying it, so the sender still gets an
                // answer.
                onMessage(request);
                }
            catch (Throwable e)
                {
                response.setFailure(true);
                response.setResult(e);
                }

            Request$Status status = (Request$Status) request.getStatus();
            // No Status: the Request came from the other end, so the Response goes back only while
            // the Channel is open.
            if (status == null)
                {
                if (isOpen())
                    {
                    try
                        {
                        send(response);
                        }
                    catch (RuntimeException e)
                        {
                        // the failed send closes the Connection
                        _trace("The response to " + request + " was not sent: " + e, 6);
                        }
                    }
                }
            else
                {
                // A Status: the Request was sent through this Channel, and its waiting thread
                // takes the Response directly.
                removeStatus(status);
                status.setResponse(response);
                }
            }
        else
            {
            try
                {
                onMessage(message);
                }
            catch (RuntimeException e)
                {
                _trace(e, "An exception occurred while processing " + message + " on " + this + ':');
                }
            }
        }

    // hand the Message to the Receiver, or run it when there is none
    private void onMessage(com.tangosol.net.messaging.Message message)
        {
        com.tangosol.net.messaging.Channel.Receiver receiver = getReceiver();
        if (receiver == null)
            {
            message.run();
            }
        else
            {
            receiver.onMessage(message);
            }
        }

    public String toString()
        {
        return "Channel(Id=" + getId() + ", Open=" + isOpen() + ", Connection=" + __m_Connection + ')';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Channel.class;
        }
    //-- Java CLASS
    }
