/*
 * Holds the state every operation carries: target service and table, a key set, an optional
 * predicate, a transaction id, auto-commit and single-key flags, and a partition set kept only in
 * memory. initialize pushes per-request version, transaction id and synthetic-key data into a
 * FilterWrapper predicate. The schema is looked up through the service name on each call. Both
 * serialized forms write the same fields with the partition set left out, and subclasses append
 * their own fields after them.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.FilterWrapper;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * AbstractOperation is a parent class for all Operations.  It provides common
 * methods shared across all operations.
 *
 */
public abstract class AbstractOperation
        implements Operation, ExternalizableLite, PortableObject
    {

    /**
     * Keys this operation addresses; deserialization adds into this set rather than replacing it.
     */
    private Set                   m_setKeys = new HashSet();
    private String                m_sService;
    private String                m_sTable;
    private Filter                m_predicate;
    private TransactionId         m_xid;
    /**
     * Transient and written by neither serialized form, so it is null after deserialization until
     * set again.
     */
    private transient PartitionSet m_partitions;
    private boolean               m_fAutoCommit;
    /**
     * Cached answer to whether the key set holds exactly one key; addKey and addKeys recompute it,
     * while readExternal restores the stored value without recomputing.
     */
    private boolean               m_fSingleKey;

    /**
     * Construct an AbstractOperation.  Required for ExternalizableLite.
     */
    protected AbstractOperation()
        {
        }

    /**
     * Construct an AbstractOperation.
     *
     * @param sServiceName the service name for this message
     */
    public AbstractOperation(String sServiceName)
        {
        m_sService = sServiceName;
        }

    // ----- Operation implementation ---------------------------------------

    public void initialize(Message msg)
        {
        // set up the filter wrapper
        Transaction   tx      = (Transaction) msg.getContext();
        // The session is fetched even when the predicate is not a FilterWrapper, and the message
        // context must be a Transaction or the cast above fails.
        Session       session = tx.getSession();

        Filter filter = getPredicate();
        if (filter instanceof FilterWrapper)
            {
            FilterWrapper filterWrapper   = (FilterWrapper) filter;
            // A present version binding must be a Long to unbox; when it is absent, the filter
            // receives Long.MAX_VALUE instead.
            Object        oVersion        = msg.getBinding("version");
            long          nVersionMember  = oVersion == null
                                                      ? Long.MAX_VALUE
                                                      : (Long) oVersion;
            filterWrapper.setVersion(nVersionMember);
            filterWrapper.setCurrentXid(getXid());

            // Synthetic keys the session holds for this operation's table; this is null when the
            // session map has no entry for that table name.
            Set setCurrentXidSynKeys = (Set) session.getSyntheticKeyMap().get(getTableName());

            filterWrapper.setCurrentXidSynKeys(setCurrentXidSynKeys);
            }
        }

    @Override
    public void addKey(Object oKey)
        {
        // A null key is skipped, but the single-key flag is still recomputed. Adding the same key
        // twice leaves size 1, so the flag stays true.
        if (oKey != null)
            {
            m_setKeys.add(oKey);
            }
        // keep track of single/multiple keys
        m_fSingleKey = m_setKeys.size() == 1;
        }

    @Override
    public void addKeys(Set setKeys)
        {
        if (setKeys != null)
            {
            m_setKeys.addAll(setKeys);
            }
        // For example, keys {a} followed by addKeys({b}) gives size 2 and clears the flag, while
        // addKeys(null) changes nothing except the recomputation.
        m_fSingleKey = m_setKeys.size() == 1;
        }

    protected Object getKey()
        {
        Set setKeys = m_setKeys;
        // Checks the live set size, not m_fSingleKey, so calling this with zero or several keys
        // fails the assertion.
        Base.azzert(setKeys.size() == 1);
        return setKeys.iterator().next();
        }

    @Override
    public Set getKeys()
        {
        return m_setKeys;
        }

    @Override
    public boolean isSingleKey()
        {
        return m_fSingleKey;
        }

    public String getServiceName()
        {
        return m_sService;
        }

    public Schema getSchema()
        {
        // Resolved from the service name on every call, so a service context for that name must
        // exist at that time.
        return ServiceContext.getContext(getServiceName()).getSchema();
        }

    public void setTableName(String sTableName)
        {
        m_sTable = sTableName;
        }

    public String getTableName()
        {
        return m_sTable;
        }

    public void setPredicate(Filter predicate)
        {
        m_predicate = predicate;
        }

    public Filter getPredicate()
        {
        return m_predicate;
        }

    /**
     * Set the PartitionSet for this message.
     *
     * @param partitions PartitionSet
     */
    public void setPartitionSet(PartitionSet partitions)
        {
        m_partitions = partitions;
        }

    /**
     * Return the PartitionSet for this message
     *
     * @return the PartitionSet
     */
    public PartitionSet getPartitionSet()
        {
        return m_partitions;
        }

    public boolean isMutating()
        {
        return false;
        }

    @Override
    public boolean isTerminal()
        {
        return false;
        }

    public void setAutoCommit(boolean fAuto)
        {
        m_fAutoCommit = fAuto;
        }

    public boolean isAutoCommit()
        {
        return m_fAutoCommit;
        }

    public void setXid(TransactionId xid)
        {
        m_xid = xid;
        }

    public TransactionId getXid()
        {
        return m_xid;
        }

    public int getId()
        {
        // -1 is the default id, and isA treats -1 as matching any operation.
        return -1;
        }

    public boolean isA(int nId)
        {
        // Matches this operation's own id or the wildcard -1. For AddIndexOperation (id 51),
        // isA(51) and isA(-1) are true while isA(41) is false.
        return getId() == nId || nId == -1;
        }

    // ----- ExternalizableLite ---------------------------------------------

    public void readExternal(DataInput in)
            throws IOException
        {
        // Field order must match writeExternal exactly.
        m_xid         = (TransactionId) ExternalizableHelper.readExternalizableLite(in);
        m_predicate   = (Filter) ExternalizableHelper.readObject(in);
        m_fAutoCommit = in.readBoolean();
        m_sTable      = (String) ExternalizableHelper.readObject(in);
        m_sService    = (String) ExternalizableHelper.readObject(in);
        m_fSingleKey  = in.readBoolean();
        // Keys are added into the set created by the field initializer, so a newly constructed
        // instance ends up holding the written keys.
        ExternalizableHelper.readCollection(in, m_setKeys, null);
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        // The transaction id is cast to ExternalizableLite here and read back with
        // readExternalizableLite, so the TransactionId in use must implement that interface.
        ExternalizableHelper.writeExternalizableLite(out, (ExternalizableLite) m_xid);
        ExternalizableHelper.writeObject(out, m_predicate);
        out.writeBoolean(m_fAutoCommit);
        ExternalizableHelper.writeObject(out, m_sTable);
        ExternalizableHelper.writeObject(out, m_sService);
        out.writeBoolean(m_fSingleKey);
        ExternalizableHelper.writeCollection(out, m_setKeys);
        }

    // ----- PortableObject -------------------------------------------------

    public void readExternal(PofReader in)
            throws IOException
        {
        // POF indexes 1 to 7 belong to this class; subclasses start at 10.
        m_xid         = (TransactionId) in.readObject(1);
        m_predicate   = (Filter) in.readObject(2);
        m_fAutoCommit = in.readBoolean(3);
        m_sTable      = in.readString(4);
        m_sService    = in.readString(5);
        m_fSingleKey  = in.readBoolean(6);
        in.readCollection(7, m_setKeys);
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        // Each POF write index must stay paired with its read above, and a new field here must
        // take an index below 10 to avoid clashing with subclasses.
        out.writeObject(1, m_xid);
        out.writeObject(2, m_predicate);
        out.writeBoolean(3, m_fAutoCommit);
        out.writeString(4, m_sTable);
        out.writeString(5, m_sService);
        out.writeBoolean(6, m_fSingleKey);
        out.writeCollection(7, m_setKeys);
        }
    }
