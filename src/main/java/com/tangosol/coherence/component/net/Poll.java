package com.tangosol.coherence.component.net;

/**
 * A Poll collects the responses to one RequestMessage. Grid registers it (service, poll id);
 * it waits for the members of RemainingMemberSet, each of which either responds (onResponse)
 * or leaves (onLeft). Once none is left it closes: the waiting thread is notified and the
 * service is told (onPollClosed). Subclasses set Result in onResponse.
 */
public class Poll
        extends com.tangosol.coherence.component.Net
    {
    // ---- Fields declarations ----

    // the service the Poll is registered with
    private com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid __m_Service;

    // the id in the service's PollArray (0 until registered)
    private long __m_PollId;

    // when the Poll was made
    private long __m_InitTimeMillis = com.tangosol.util.Base.getSafeTimeMillis();

    // the members that have neither responded nor left
    private MemberSet __m_RemainingMemberSet = new com.tangosol.coherence.component.net.memberSet.ActualMemberSet();

    // the members that responded
    private MemberSet __m_RespondedMemberSet = new com.tangosol.coherence.component.net.memberSet.ActualMemberSet();

    // the members that left before responding
    private MemberSet __m_LeftMemberSet = new com.tangosol.coherence.component.net.memberSet.ActualMemberSet();

    // the outcome
    private Object __m_Result;

    /**
     * This is volatile so that isClosed, read without the lock, sees close() at once.
     */
    private volatile boolean __m_Closed;

    // Default constructor
    public Poll()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Poll(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Poll();
        }

    /**
     * __initPrivate runs before the Poll is marked constructed.
     */
    public void __init()
        {
        __initPrivate();

        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    public com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid getService()
        {
        return __m_Service;
        }

    public void setService(com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid service)
        {
        __m_Service = service;
        }

    public long getPollId()
        {
        return __m_PollId;
        }

    public void setPollId(long lId)
        {
        __m_PollId = lId;
        }

    public long getInitTimeMillis()
        {
        return __m_InitTimeMillis;
        }

    public MemberSet getRemainingMemberSet()
        {
        return __m_RemainingMemberSet;
        }

    public MemberSet getRespondedMemberSet()
        {
        return __m_RespondedMemberSet;
        }

    public MemberSet getLeftMemberSet()
        {
        return __m_LeftMemberSet;
        }

    public Object getResult()
        {
        return __m_Result;
        }

    public void setResult(Object oResult)
        {
        __m_Result = oResult;
        }

    public boolean isClosed()
        {
        return __m_Closed;
        }

    /**
     * Wait for the recipients of the request.
     */
    public void configureFrom(com.tangosol.coherence.component.net.message.RequestMessage msg)
        {
        // The age of the Poll counts from the request it is configured for, not from its
        // construction.
        __m_InitTimeMillis = com.tangosol.util.Base.getSafeTimeMillis();

        MemberSet setTo = msg.getToMemberSet();
        // A broadcast request (null set) leaves RemainingMemberSet empty. The Poll then closes at
        // the first onResponse or onLeft.
        if (setTo != null)
            {
            getRemainingMemberSet().addAll(setTo);
            }
        }

    /**
     * A response arrived; subclasses record the result first and then call this.
     */
    public void onResponse(Message msg)
        {
        Member member = msg.getFromMember();
        // A duplicate or unexpected sender is not recorded twice, but it still triggers the empty
        // check below.
        if (member != null && getRemainingMemberSet().remove(member))
            {
            getRespondedMemberSet().add(member);
            }
        if (getRemainingMemberSet().isEmpty())
            {
            close();
            }
        }

    /**
     * A member left the service before it responded.
     */
    public void onLeft(Member member)
        {
        // A member that already responded or left is not moved again.
        if (getRemainingMemberSet().remove(member))
            {
            getLeftMemberSet().add(member);
            }
        if (getRemainingMemberSet().isEmpty())
            {
            close();
            }
        }

    /**
     * Close the Poll: wake the thread waiting in Grid.poll and tell the service. Closing
     * twice does nothing.
     */
    public void close()
        {
        // The flag and notifyAll are under one lock, so a thread waiting on this Poll cannot miss
        // the wakeup. Only the first close goes on.
        synchronized (this)
            {
            if (__m_Closed)
                {
                return;
                }
            __m_Closed = true;
            notifyAll();
            }

        com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid service = getService();
        // A Poll never given a service only wakes its waiter. onPollClosed is called outside the
        // lock.
        if (service != null)
            {
            service.onPollClosed(this);
            }
        }

    public String toString()
        {
        com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid service = getService();
        return get_Name() + "(Id=" + getPollId()
            + ", Service=" + (service == null ? null : service.getServiceName())
            + ", Remaining=" + java.util.Arrays.toString(getRemainingMemberSet().toIdArray())
            + ", Closed=" + isClosed() + ")";
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/Poll".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
