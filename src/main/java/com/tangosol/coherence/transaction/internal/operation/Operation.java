package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.net.NamedCache;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Filter;
import com.tangosol.util.NullFilter;
import com.tangosol.util.filter.NotFilter;

import java.util.Set;

/**
 * Transactional operations are requested by the client and executed on the
 * server. They are also used internally to execute lock, prepare, commit, and
 * rollback.
 *
 */
public interface Operation
        extends ExternalizableLite
    {

    // ----- Operation interface --------------------------------------------

    /**
     * Operation object types are groups into logical hierarchies; for example
     * InsertOperation, UpdateOperation and RemoveOperation are all
     * AbstractMutatingOperation objects and can be treated accordingly. In
     * order to differentiate between these groups of objects Operation
     * objects are required to return a group identifier, to which a specific
     * type is applied.
     *
     * @return an id corresponding to a grouping of Operation objects
     */
    public int getId();

    /**
     * This method works in conjunction with getId() by first determining if
     * this object (or super classes) has the same id, then determines if the
     * group id matches.
     *
     * @param nId  the group id of an Operation object
     *
     * @return TRUE if this object belongs to the same logical grouping of
     *         Operation objects
     */
    public boolean isA(int nId);

    /**
     * Some operations can be deferred and batched with other similar
     * operations (ie: as a PutAllOperation). Generally global, non-mutating
     * operations need to be immediately executed.
     *
     * @return <tt>true</tt> if the operation may be deferred
     */
    public boolean isDeferrable();

    /**
     * Obtain the process scheduling flag used to determine if this Operation
     * should be automatically committed or not.
     *
     * @return schedule used to determine if this Operation should be
     *         automatically committed or not
     */
    public boolean isAutoCommit();

    /**
     * Specify the schedule used to determine if this Operation should be
     * automatically committed or not.
     *
     * @param fAutoCommit  the schedule used to determine if this Operation
     *                     should be automatically committed or not
     */
    public void setAutoCommit(boolean fAutoCommit);

    /**
     * Operations are designed to be executed at specific slots in the
     * controlling processing pipeline. If this operation is for a terminal
     * transaction (commit, rollback operation) the Operation should
     * return TRUE.
     *
     * @return TRUE if this Operation executes a terminal transaction
     */
    public boolean isTerminal();
    /**
     * Reports whether the operation targets exactly one key.
     */
    public boolean isSingleKey();

    /**
     * Initialize this Operation by loading any data that needs to be loaded
     * from the Session.
     *
     * @param message  the message containing the context (Transaction)
     */
    public void initialize(Message message);

    /**
     * Returns the cache this operation runs against; an implementation may return null when it has
     * no table.
     */
    public NamedCache getTable();
    public Set getKeys();
    public void addKey(Object oKey);
    public void addKeys(Set setKeys);

    /**
     * The partitions the operation is aimed at, used with or instead of the keys.
     */
    public PartitionSet getPartitionSet();
    public void setPartitionSet(PartitionSet partSet);


    // ----- Query related methods ------------------------------------------

    /**
     * Specify the Filter used to generate a result set.
     *
     * @param predicate  the query predicate
     */
    public void setPredicate(Filter predicate);

    /**
     * Determine the Filter used to generate a result set.
     *
     * @return the query predicate
     */
    public Filter getPredicate();


    // ----- table and transaction accessors --------------------------------

    public void setTableName(String sTable);
    /**
     * An implementation may return a fixed name instead of the value given to setTableName.
     */
    public String getTableName();
    public String getServiceName();

    /**
     * Identifies the transaction this operation belongs to; key derivation may depend on it.
     */
    public void setXid(TransactionId xid);
    public TransactionId getXid();

    /**
     * Gives access to the values, natural keys and versions tables that getTable resolves names
     * against.
     */
    public Schema getSchema();

    public boolean isMutating();


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static final int ID = -1;

    /**
     * A shared Filter matching non-null values, used for inserts.
     */
    public static final Filter INSERT_PREDICATE = new NotFilter(new NullFilter());
    }
