package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.Poll;

/**
 * The open Polls of a Grid service, indexed by poll id. Ids are handed out in ascending order;
 * the window runs from the oldest open Poll to the last id handed out.
 */
public class Grid$PollArray
        extends    com.tangosol.coherence.component.Util
    {
    // ---- Fields declarations ----
    
    /**
     * Property FirstIndex
     *
     * The id of the oldest Poll still held (NextIndex when none is held).
     */
    private long __m_FirstIndex;
    
    /**
     * Property NextIndex
     *
     * The id the next added Poll gets.
     */
    private long __m_NextIndex;
    
    /**
     * Property Polls
     *
     * The held Polls keyed by id.
     */
    private java.util.Map __m_Polls;

    // Default constructor
    public Grid$PollArray()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$PollArray(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    // Private initializer
    protected void __initPrivate()
        {
        super.__initPrivate();
        
        // With no Poll held, FirstIndex equals NextIndex, so the window is empty.
        __m_Polls = new java.util.HashMap();
        // id 0 means "not registered" to Grid and Message, so the ids start at 1
        __m_FirstIndex = __m_NextIndex = 1L;
        }

    //++ getter for static property _Instance
    public static com.tangosol.coherence.Component get_Instance()
        {
        // Each call returns a new, empty instance.
        return new Grid$PollArray();
        }
    //-- getter for static property _Instance

    //++ getter for autogen property _Module
    private com.tangosol.coherence.Component get_Module()
        {
        // the parent is the Grid service
        return this.get_Parent();
        }
    //-- getter for autogen property _Module

    /**
     * Hold the Poll under the next id and return that id.
     */
    public synchronized long add(Poll poll)
        {
        // Ids rise by one from 1 and are never handed out twice by one instance.
        long lId = __m_NextIndex++;
        __m_Polls.put(Long.valueOf(lId), poll);
        return lId;
        }

    /**
     * Return the Poll held under the id, or null.
     */
    public synchronized Object get(long lId)
        {
        return __m_Polls.get(Long.valueOf(lId));
        }

    /**
     * Stop holding the Poll of the id and return it (null if none was held).
     */
    public synchronized Object remove(long lId)
        {
        Object oPoll = __m_Polls.remove(Long.valueOf(lId));
        // Removing any id other than FirstIndex leaves the window start where it is.
        if (lId == __m_FirstIndex)
            {
            // move the window start to the oldest Poll still held
            long lFirst = lId + 1;
            // The scan skips ids whose Polls are already gone. For example, with 1, 3 and 4 held
            // and 2 removed earlier, removing 1 moves the start to 3. Removing the last held Poll
            // moves it to NextIndex.
            while (lFirst < __m_NextIndex && !__m_Polls.containsKey(Long.valueOf(lFirst)))
                {
                lFirst++;
                }
            __m_FirstIndex = lFirst;
            }
        return oPoll;
        }

    // Accessor for the property "FirstIndex"
    public synchronized long getFirstIndex()
        {
        return __m_FirstIndex;
        }

    // Accessor for the property "LastIndex"
    /**
     * The last id handed out (FirstIndex - 1 when none was).
     */
    public synchronized long getLastIndex()
        {
        // Returns 0 before the first add.
        return __m_NextIndex - 1;
        }

    /**
     * Check the open Polls (on the service thread): a Poll still waiting for members that
     * are no longer in the service is told that they left, which closes it once nothing is
     * left to wait for; Polls found closed are dropped.
     */
    public void checkPolls()
        {
        Grid      service    = (Grid) get_Module();
        MemberSet setService = service.getServiceMemberSet();
        
        Object[] aoPoll;
        // A snapshot is taken under the lock, so Polls react without it held. A remove during the
        // loop then cannot disturb the iteration.
        synchronized (this)
            {
            aoPoll = __m_Polls.values().toArray();
            }
        
        for (int i = 0; i < aoPoll.length; i++)
            {
            Poll poll = (Poll) aoPoll[i];
            // A closed Poll is only dropped. Its members are not checked.
            if (poll.isClosed())
                {
                remove(poll.getPollId());
                continue;
                }
        
            // With no service member set, only closed Polls are dropped.
            if (setService != null)
                {
                // The set is copied first, so onLeft may change it while the loop runs.
                Object[] aoMember = poll.getRemainingMemberSet().toArray();
                for (int j = 0; j < aoMember.length; j++)
                    {
                    Member member = (Member) aoMember[j];
                    if (!setService.contains(member))
                        {
                        // A Poll may close here. It is dropped on a later check.
                        poll.onLeft(member);
                        }
                    }
                }
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$PollArray".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
