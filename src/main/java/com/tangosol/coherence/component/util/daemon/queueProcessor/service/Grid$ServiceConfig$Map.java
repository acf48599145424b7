package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * The service configuration map of a Grid service. On the service senior a change is applied
 * and sent to the other members (ConfigUpdate); on another member it is asked of the senior
 * (ConfigRequest) and applied when the senior's ConfigUpdate comes back.
 */
public class Grid$ServiceConfig$Map
        extends    com.tangosol.coherence.component.util.ServiceConfig$Map
    {
    // ---- Fields declarations ----
    
    /**
     * Property PendingPolls
     *
     * The Polls of the ConfigRequests sent and not yet answered.
     */
    private java.util.Set __m_PendingPolls;
    
    // Default constructor
    public Grid$ServiceConfig$Map()
        {
        // The default constructor builds a fully initialized instance with no name and no parent.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$ServiceConfig$Map(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        // private initialization
        __initPrivate();
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    //++ getter for autogen property _Module
    private com.tangosol.coherence.Component get_Module()
        {
        // the parent is the ServiceConfig, whose parent is the Grid service
        return this.get_Parent().get_Parent();
        }
    //-- getter for autogen property _Module

    // Private initializer
    protected void __initPrivate()
        {
        super.__initPrivate();
        
        // Polls are held only until they close. requestChange prunes the closed ones each time it
        // runs.
        __m_PendingPolls = new java.util.HashSet();
        }

    // Accessor for the property "Service"
    public Grid getService()
        {
        return (Grid) get_Module();
        }

    /**
     * True if this member decides the changes: it is the service senior, or the service has no
     * members yet.
     */
    protected boolean isSenior()
        {
        Grid service = getService();
        // A service with no member set yet decides alone, so changes made during startup are
        // applied directly.
        if (service.getServiceMemberSet() == null)
            {
            return true;
            }
        com.tangosol.coherence.component.net.Member senior = service.getServiceOldestMember();
        // A null oldest member also counts as senior, so that some member always decides.
        return senior == null || senior == service.getThisMember();
        }

    // Declared at the super level
    public Object put(Object oKey, Object oValue)
        {
        // The old value is read before the change. On a non-senior member the returned value may
        // still be current if the senior has not answered.
        Object oOld = get(oKey);
        if (isSenior())
            {
            publishChange(oKey, oValue, false);
            }
        else
            {
            requestChange(oKey, oValue, false);
            }
        return oOld;
        }

    // Declared at the super level
    public Object remove(Object oKey)
        {
        Object oOld = get(oKey);
        if (isSenior())
            {
            publishChange(oKey, null, true);
            }
        else
            {
            requestChange(oKey, null, true);
            }
        return oOld;
        }

    // Declared at the super level
    public void putAll(java.util.Map map)
        {
        // A copy of the entries is made first, so the source map may change while each put runs.
        Object[] aoEntry = map.entrySet().toArray();
        for (int i = 0; i < aoEntry.length; i++)
            {
            java.util.Map.Entry entry = (java.util.Map.Entry) aoEntry[i];
            put(entry.getKey(), entry.getValue());
            }
        }

    // Declared at the super level
    public void clear()
        {
        // A copy of the keys is made first, because each remove may change this map.
        Object[] aoKey = keySet().toArray();
        for (int i = 0; i < aoKey.length; i++)
            {
            remove(aoKey[i]);
            }
        }

    /**
     * Apply a change locally (nothing is sent).
     */
    public void applyChange(Object oKey, Object oValue, boolean fRemove)
        {
        if (fRemove)
            {
            // super bypasses the overrides, so nothing is sent.
            super.remove(oKey);
            }
        else
            {
            super.put(oKey, oValue);
            }
        }

    /**
     * Replace the whole content locally with the senior's (nothing is sent).
     */
    public void applySync(java.util.Map map)
        {
        // The clear and the fill happen under one lock, so a synchronized reader never sees the
        // map half replaced. A null map leaves it empty.
        synchronized (this)
            {
            super.clear();
            if (map != null)
                {
                super.putAll(map);
                }
            }
        }

    /**
     * Apply a change as the deciding member and send it to the other service members.
     */
    public void publishChange(Object oKey, Object oValue, boolean fRemove)
        {
        applyChange(oKey, oValue, fRemove);
        
        Grid                                           service  = getService();
        com.tangosol.coherence.component.net.MemberSet setOther = service.getOthersMemberSet();
        // When this member is alone, the change is applied locally and no message is sent.
        if (!setOther.isEmpty())
            {
            Grid$ConfigUpdate msg = (Grid$ConfigUpdate) service.instantiateMessage("ConfigUpdate");
            msg.setToMemberSet(setOther);
            msg.setKey(oKey);
            msg.setValue(oValue);
            msg.setRemove(fRemove);
            service.send(msg);
            }
        }

    /**
     * Ask the service senior for the change; it comes back as a ConfigUpdate, which a caller
     * other than the service thread waits for (or for a later change of the key).
     */
    protected void requestChange(Object oKey, Object oValue, boolean fRemove)
        {
        Object            oOld    = get(oKey);
        Grid              service = getService();
        Grid$ConfigRequest msg    = (Grid$ConfigRequest) service.instantiateMessage("ConfigRequest");
        msg.addToMember(service.getServiceOldestMember());
        msg.setKey(oKey);
        msg.setValue(oValue);
        msg.setRemove(fRemove);
        
        java.util.Set setPending = __m_PendingPolls;
        synchronized (setPending)
            {
            // Closed Polls are pruned here, so the set keeps only requests still waiting.
            for (java.util.Iterator iter = setPending.iterator(); iter.hasNext(); )
                {
                if (((com.tangosol.coherence.component.net.Poll) iter.next()).isClosed())
                    {
                    iter.remove();
                    }
                }
            setPending.add(msg.ensureRequestPoll());
            }
        
        // On the service thread the message is only sent. Blocking there would stop that thread
        // from processing the reply.
        if (Thread.currentThread() == service.getThread())
            {
            service.send(msg);
            return;
            }
        service.poll(msg);
        // The caller waits at most 60 s, checking every 10 ms, for the value to change or for the
        // change to be already in place. On timeout it returns without an error.
        long ldtEnd = com.tangosol.util.Base.getSafeTimeMillis() + 60000L;
        while (com.tangosol.util.Base.getSafeTimeMillis() < ldtEnd && get(oKey) == oOld
               && (fRemove ? containsKey(oKey) : !com.tangosol.util.Base.equals(oOld, oValue)))
            {
            java.util.concurrent.locks.LockSupport.parkNanos(10000000L);
            }
        }

    /**
     * The number of the key: the service senior gives a key that has none one more than the
     * last number it gave (kept under '#'), so that no two keys get the same. Another member
     * asks the senior and waits for the number, except on the service thread (0 until it comes).
     */
    public long ensureNumber(Object oKey)
        {
        Grid service = getService();
        long ldtEnd  = com.tangosol.util.Base.getSafeTimeMillis() + 60000L;
        while (true)
            {
            Object oNumber = get(oKey);
            // Only a Long counts as a number. Any other value makes the key be numbered again.
            if (oNumber instanceof Long)
                {
                return ((Long) oNumber).longValue();
                }
            if (isSenior())
                {
                publishNumber(oKey);
                // The loop reads again, so the number just published is returned.
                continue;
                }
            if (com.tangosol.util.Base.getSafeTimeMillis() > ldtEnd)
                {
                // Only a non-senior member times out, 60 s after the first try.
                throw new com.tangosol.net.RequestTimeoutException("The service senior gave no number to " + oKey);
                }
            
            Grid$ConfigRequest msg = (Grid$ConfigRequest) service.instantiateMessage("ConfigRequest");
            msg.addToMember(service.getServiceOldestMember());
            msg.setKey(oKey);
            msg.setNumber(true);
            if (Thread.currentThread() == service.getThread())
                {
                service.send(msg);
                // Returns 0 on the service thread. The real number arrives later with the senior's
                // ConfigUpdate.
                return 0L;
                }
            service.poll(msg);
            if (!(get(oKey) instanceof Long))
                {
                // the senior's ConfigUpdate may come after its answer
                java.util.concurrent.locks.LockSupport.parkNanos(10000000L);
                }
            }
        }

    /**
     * Give the key the next number and publish both, unless it has a number (on the senior).
     */
    public synchronized void publishNumber(Object oKey)
        {
        // The method is synchronized, so two callers on the senior never give out the same number.
        // A key that already has a number keeps it.
        if (!(get(oKey) instanceof Long))
            {
            Character oLastKey = Character.valueOf('#');
            Object    oLast    = get(oLastKey);
            // For example, if '#' holds 4, the key and '#' both become 5. With no '#' yet, the
            // first key gets 1.
            Long      LNumber  = Long.valueOf(oLast instanceof Long ? ((Long) oLast).longValue() + 1L : 1L);
            // '#' is published before the key, so the last number given is never behind any key's
            // number.
            publishChange(oLastKey, LNumber, false);
            publishChange(oKey, LNumber, false);
            }
        }

    /**
     * Close the Polls of the ConfigRequests still waiting for the senior and forget them.
     */
    public void clearPendingPolls()
        {
        Object[] aoPoll;
        java.util.Set setPending = __m_PendingPolls;
        synchronized (setPending)
            {
            // The set is copied and cleared under its lock. Each Poll is then closed without that
            // lock held.
            aoPoll = setPending.toArray();
            setPending.clear();
            }
        
        for (int i = 0; i < aoPoll.length; i++)
            {
            ((com.tangosol.coherence.component.net.Poll) aoPoll[i]).close();
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$ServiceConfig$Map".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
