package com.tangosol.coherence.component.net.message;

import com.tangosol.coherence.component.net.Poll;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * A Message that expects responses. Its RequestPoll (a "Poll" child when the message class
 * registers one, else a plain Poll) collects them; FromPollId, the id under which the sender
 * registered that Poll, travels with the request so that the responses can name it
 * (Message.ToPollId).
 */
public class RequestMessage
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // the sender's Poll id
    private long __m_FromPollId;

    // the Poll of this request (on the sender)
    private transient Poll __m_RequestPoll;

    // Default constructor
    public RequestMessage()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public RequestMessage(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass gets false so that __init runs only once, from this constructor, and only
        // when fInit is set.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new RequestMessage();
        }

    public void __init()
        {
        __initPrivate();

        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    public long getFromPollId()
        {
        return __m_FromPollId;
        }

    public void setFromPollId(long lId)
        {
        __m_FromPollId = lId;
        }

    public Poll getRequestPoll()
        {
        return __m_RequestPoll;
        }

    public void setRequestPoll(Poll poll)
        {
        __m_RequestPoll = poll;
        }

    /**
     * The Poll of this request, made on first use.
     */
    public synchronized Poll ensureRequestPoll()
        {
        // Synchronized so that callers racing on first use get the same Poll and no second one is
        // made.
        Poll poll = getRequestPoll();
        if (poll == null)
            {
            setRequestPoll(poll = instantiatePoll());
            }
        return poll;
        }

    /**
     * Make the Poll: the "Poll" child class of the message if it has one.
     */
    protected Poll instantiatePoll()
        {
        java.util.Map map = get_ChildClasses();
        // A message class that registers a "Poll" child gets that specialized Poll; any other
        // message class gets a plain Poll.
        return map != null && map.containsKey("Poll") ? (Poll) _newChild("Poll") : new Poll();
        }

    public void readInternal(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.readInternal(input);
        // Read after the superclass fields, which is the order writeInternal writes them in;
        // changing one order without the other misreads the id.
        setFromPollId(input.readLong());
        }

    public void writeInternal(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.writeInternal(output);
        output.writeLong(getFromPollId());
        }

    public String toString()
        {
        // Poll is null until ensureRequestPoll or setRequestPoll runs.
        return super.toString() + "{FromPollId=" + getFromPollId() + ", Poll=" + getRequestPoll() + '}';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/message/RequestMessage".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            // A missing class is rethrown as an Error, not as a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
