package com.tangosol.coherence.component.net;

/**
 * A lock on one resource (a key of a partitioned cache), held by a member's thread.
 */
public class Lease
        extends com.tangosol.coherence.component.Net
    {
    // ---- Fields declarations ----

    // the locked resource (a key in internal form)
    private Object __m_ResourceKey;

    // the id of the member that holds the lease
    private int __m_HolderId;

    // the id of the thread (on the holder) that holds the lease
    private long __m_HolderThreadId;

    // Default constructor
    public Lease()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Lease(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * A lease of the key for the holder's thread.
     */
    public static Lease instantiate(Object oKey, int nHolderId, long lThreadId)
        {
        // Fills the three fields after the default constructor has run __init. A holder is the
        // pair of member id and thread id, so the same thread id on two members means two
        // different holders.
        Lease lease = new Lease();
        lease.setResourceKey(oKey);
        lease.setHolderId(nHolderId);
        lease.setHolderThreadId(lThreadId);
        return lease;
        }

    public Object getResourceKey()
        {
        return __m_ResourceKey;
        }

    public void setResourceKey(Object oKey)
        {
        __m_ResourceKey = oKey;
        }

    public int getHolderId()
        {
        return __m_HolderId;
        }

    public void setHolderId(int nId)
        {
        __m_HolderId = nId;
        }

    public long getHolderThreadId()
        {
        return __m_HolderThreadId;
        }

    public void setHolderThreadId(long lId)
        {
        __m_HolderThreadId = lId;
        }

    public String toString()
        {
        // The key prints through its own toString, so a key held in internal form shows in that
        // form.
        return "Lease{Key=" + getResourceKey() + ", Holder=" + getHolderId()
            + ", Thread=" + getHolderThreadId() + '}';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Lease.class;
        }
    //-- Java CLASS
    }
