package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.KeyIndex;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ImmutableArrayList;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapIndex;
import com.tangosol.util.aggregator.AbstractAggregator;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* Manages Xid creation.
*/
public class XidManager
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an XidManager for the given service.
    *
    * @param sService  the name of this service {@link ServiceContext#getServiceName}.
    */
    public XidManager(String sService)
        {
        m_sService = sService;
        }

    // ----- public methods -------------------------------------------------

    /**
    * Get the next Xid.
    *
    * @return  the next Xid.
    */
    public TransactionId nextXid()
        {
        // Ids are allocated from the current block and need no cluster call except when a block
        // runs out.
        return new SimpleXid(next());
        }

    /**
    * Get an EntryAggregator that returns the locked Xid/SyntheticKey pairs grouped by Xid.
    *
    * @param tableInfo  table info for the table in question.
    *
    * @return  a LockedXids aggregator for the table in question.
    */
    public InvocableMap.EntryAggregator getLockedXidsAggregator(TableInfo tableInfo)
        {
        return new LockedXids(tableInfo);
        }

    /**
    * Extract the block Ids stored in the cache for the given member.  The block Id is a part of the Xid
    *
    * @param member  the member to get block Ids for.
    *
    * @return  a set of block Ids for the member.
    */
    public Set getBlockIds(Member member)
        {
        Collection collBlocks = (Collection) getXidBlocksCache().get(member);
        // Returns null when the member has never registered a block; otherwise a read-only copy.
        return collBlocks == null ? null : new ImmutableArrayList(collBlocks);
        }

    /**
    * Extract the block Id from the Xid.
    *
    * @param xid  the Xid to extract the block Id from.
    *
    * @return  the block Id from an Xid.
    */
    public static Integer extractBlockId(TransactionId xid)
        {
        long lXid = xid.getId();
        // Bits 48 to 62 hold the block id and the low 48 bits the index inside it; for example id
        // 0x0003000000000005 gives block 3. The mask drops the sign bit.
        return (int) ((lXid & BLOCKID_MASK) >> BLOCK_SIZE_BITS);
        }

    /**
    * Determine if the Xid's synthetic keys is visible based on the given set of visible synthetic keys and
    * the CR Version.
    *
    * @param xidSynKey    the xid synthetic key.
    * @param xid          the Xid.
    * @param setXidSynKeys  a set of visible (hopefully) Xid/SyntheticKey pairs.
    * @param lVersion      the Xid's CR Version
    * @param tableInfo    a table info descirbing the table in question.
    *
    * @return  true if the Xid is visible, false otherwise.
    */
    public static boolean isKeyVisibleByTx(XidSyntheticKey xidSynKey, TransactionId xid, Set setXidSynKeys,
                                           long lVersion, TableInfo tableInfo)
        {
        boolean fVisible;
        // The synthetic key encodes the partition and the index within that partition's key index.
        SyntheticKey synKey = new SyntheticKey(xidSynKey.getKey());

        // A transaction always sees its own write of the key.
        if (xid.equals(xidSynKey.getXid()))
            {
            // handle the case where the xid is reading its own writes
            fVisible= true;
            }
        else if (setXidSynKeys.contains(new XidSyntheticKey(synKey, xid)))
            {
            // handle the case where the Xid is not reading its own writes but there are writes
            // for the transaction visible by this Xid that match the xidSynKey
            fVisible = false;
            }
        else
            {
            // use the partition's version index; if it returns the key's Xid for this version
            // then we are reading the latest version
            LocalMemberState    lms = LocalMemberState.getMemberState(tableInfo.getServiceName());
            LocalPartitionState lps =
                lms.getLocalPartitionState(synKey.getPartition());
            // The version index maps a key and a read version to the transaction whose write is
            // current at that version; null means no version is visible.
            TransactionId txId = lps.ensureVersionIndex(tableInfo.getTableName()).getXid(synKey, lVersion);

            fVisible = txId != null && txId.equals(xidSynKey.getXid());
            }
        return fVisible;
        }

    /**
    * Get the XidSyntheticKey for the given entry.
    *
    * @param entry   the entry we want the XidSyntheticKey for.
    * @param sTable  the transactional table the entry belongs to.
    *
    * @return  the XidSyntheticKey for the given entry.
    */
    public static XidSyntheticKey getXidSynKeyFromEntry(BinaryEntry entry, String sTable)
        {
        Object oKey  = null;
        MapIndex keyIndex = ValuesKeyExtractor.getIndex(sTable);

        if (keyIndex != null)
            {
            // The fast path reads the Xid key from the table's index without deserializing the
            // entry.
            oKey = keyIndex.get(entry.getBinaryKey());
            }

        if (oKey == null)
            {
            // warn if the key index is missing or does not contain the key
            String sLogMsg;
            if (keyIndex == null)
                {
                sLogMsg = "Transactional values cache key index is missing.";
                }
            else
                {
                sLogMsg = "Transactional values cache key missing from index.";
                }
            CacheFactory.log(sLogMsg, CacheFactory.LOG_WARN);
            oKey = entry.getKey();
            // A key still in binary form must be extracted to get the XidSyntheticKey object.
            if (oKey instanceof Binary)
                {
                oKey = entry.extract(KEY_EXTRACTOR);
                }
            }

        return (XidSyntheticKey) oKey;
        }

    /**
    * Get the natural key for the given Xid SynKey.
    *
    * @param xidSynKey   the Xid/SyntheticKey to look up in the key manager.
    * @param tableInfo   the TableInfo that describes the table the Xid key is from.
    *
    * @return  the natural key for this Xid.
    */
    public static Object getNaturalKey(XidSyntheticKey xidSynKey, TableInfo tableInfo)
        {
        long lKey = xidSynKey.getKey();
        LocalPartitionState lps =
            LocalMemberState.getMemberState(tableInfo.getServiceName()).
                getLocalPartitionState(SyntheticKey.getPartition(lKey));
        KeyIndex keyIndex = lps.getKeyIndex(tableInfo.getTableName());
        // Assumes this member holds the key's partition state; getLocalPartitionState may return
        // null otherwise.
        return keyIndex.getNaturalKey(SyntheticKey.getIndex(lKey));
        }

    // ----- helper methods -------------------------------------------------

    /**
    * Get the next Xid.
    *
    * @return  the next Xid.
    */
    private synchronized long next()
        {
        // When the count reaches zero a new block is fetched from the cluster before an id is
        // issued, so no id is ever issued from an exhausted block.
        if (m_lRemaining == 0)
            {
            takeNextBlock();
            }

        long lXid;

        // The id is (block << 48) | offset with offsets rising from 0; for block 2 the first id is
        // 0x0002000000000000 and the next ends in 1.
        lXid = ((long) m_block << BLOCK_SIZE_BITS);
        lXid |= BLOCK_SIZE - m_lRemaining;
        m_lRemaining--;

        return lXid;
        }

    /**
    * Take a block from the root Xid.
    */
    private void takeNextBlock()
        {
        // The root counter is advanced in an entry processor, so concurrent members each get a
        // distinct block number.
        Integer block = (Integer) getXidRootCache().invoke(ROOT_KEY, new TakeBlockProcessor());
        Base.azzert(block != null);

        m_block = block;
        // The block is recorded against this member so the blocks it issued can later be traced to
        // it.
        getXidBlocksCache().invoke(getContext().getSchema().getLocalMember(), new RegisterBlockProcessor(block));
        // Set last, so if either cache call throws, the remaining count stays 0 and the next call
        // tries again.
        m_lRemaining = BLOCK_SIZE;
        }

    /**
    * Get the XidRoot Cache.
    *
    * @return  the XidRoot Cache.
    */
    private NamedCache getXidRootCache()
        {
        if (m_cacheXidRoot == null)
            {
            m_cacheXidRoot = getContext().getSchema().getXidBlockTable();
            }

        return m_cacheXidRoot;
        }

    /**
    * Get the Xid Block cache.
    *
    * @return  the Xid Blocks cache.
    */
    private NamedCache getXidBlocksCache()
        {
        if (m_cacheXidBlocks == null)
            {
            m_cacheXidBlocks = getContext().getSchema().getXidMemberTable();
            }
        return m_cacheXidBlocks;
        }

    /**
    * Retrieve the ServiceContext for this service.
    *
    * @return  the ServiceContext.
    */
    private ServiceContext getContext()
        {
        if(m_context == null)
            {
            m_context = ServiceContext.getContext(m_sService);
            }

        return m_context;
        }

    // ----- helper classes -------------------------------------------------

    /**
    * Take the next Xid block from the Xid root.
    */
    public static class TakeBlockProcessor
            extends    AbstractProcessor
            implements ExternalizableLite, PortableObject
        {
        /**
        * {@inheritDoc}
        */
        public Object process(InvocableMap.Entry entry)
            {
            Integer currentVal = (Integer) entry.getValue();
            // The first block taken is 0 and each later call adds 1.
            Integer newVal     = currentVal == null ? 0 : currentVal.intValue() + 1;

            // Block numbers must stay below 0x7FFF so the block fits the 15 mask bits and ids stay
            // positive.
            Base.azzert(newVal.intValue() < NUM_BLOCKS);

            entry.setValue(newVal);
            return newVal;
            }

        // ---- ExternalizableLite interface ----------------------------------

        /**
        * {@inheritDoc}
        */
        public void readExternal(DataInput in) throws IOException
            {
            }

        /**
        * {@inheritDoc}
        */
        public void writeExternal(DataOutput out) throws IOException
            {
            }

        // ---- PortableObject interface --------------------------------------

        /**
        * {@inheritDoc}
        */
        public void readExternal(PofReader in) throws IOException
            {
            }

        /**
        * {@inheritDoc}
        */
        public void writeExternal(PofWriter out) throws IOException
            {
            }
        }

    /**
    * Add the block to the member's list of Xid blocks.
    */
    public static class RegisterBlockProcessor
            extends AbstractProcessor
            implements ExternalizableLite, PortableObject
        {
        /**
        * Construct the block registration processor.
        */
        public RegisterBlockProcessor()
            {
            }

        /**
        * Construct a block registration processor for the given block.
        *
        * @param block block to register.
        */
        public RegisterBlockProcessor(Integer block)
            {
            m_block = block;
            }

        /**
        * {@inheritDoc}
        */
        public Object process(InvocableMap.Entry entry)
            {
            // A set means registering the same block twice leaves one entry.
            Collection<Integer> collBlockIds = (Collection) entry.getValue();

            if (collBlockIds == null)
                {
                collBlockIds = new HashSet<Integer>();
                }

            collBlockIds.add(m_block);
            // The value must be set again so the changed collection is stored in the cache.
            entry.setValue(collBlockIds);
            return null;
            }

        // ---- ExternalizableLite interface ----------------------------------

        /**
        * {@inheritDoc}
        */
        public void readExternal(DataInput in) throws IOException
            {
            m_block  = Base.makeInteger(in.readInt());
            }

        /**
        * {@inheritDoc}
        */
        public void writeExternal(DataOutput out) throws IOException
            {
            out.writeInt(m_block);
            }

        // ---- PortableObject interface --------------------------------------

        /**
        * {@inheritDoc}
        */
        public void readExternal(PofReader in) throws IOException
            {
            m_block = Base.makeInteger(in.readInt(1));
            }

        /**
        * {@inheritDoc}
        */
        public void writeExternal(PofWriter out) throws IOException
            {
            out.writeInt(1, m_block);
            }

        // ---- data members --------------------------------------------------

        /**
        * The block to register.
        */
        private Integer m_block;
        }

    /**
    * The LockedXids class aggregates the Xid/SyntheticKey pairs of the entries it is applied to.  The final
    * aggregation groups the Xid/SyntheticKey pairs by the Xid and returns a Map from the Xid id to a Set of
    * Xid/SyntheticKey pairs.
    */
    public static class LockedXids
            extends AbstractAggregator
            implements ExternalizableLite, PortableObject
        {
        /**
        * Construct a LockedXids aggregator.
        */
        public LockedXids()
            {
            }

        /**
        * Construct a LockedXids aggregator.
        *
        * @param tableInfo  the table info that describes the table we want the locked Xids for.
        */
        public LockedXids(TableInfo tableInfo)
            {
            super(KEY_EXTRACTOR);
            m_tableInfo = tableInfo;
            }

        /**
        * {@inheritDoc}
        */
        protected void init(boolean fFinal)
            {
            // A fresh set on each init, so partial results from separate runs do not mix.
            m_setKeys = new HashSet<XidSyntheticKey>();
            }

        /**
        * {@inheritDoc}
        */
        protected void process(Object o, boolean fFinal)
            {
            m_setKeys.add((XidSyntheticKey) o);
            }

        /**
        * Aggregate the results from all the batches. This method collates the processed results in order to
        * build a single map from the Xid id to a Set containing all the Xid/SyntheticKey pairs of that
        * transaction.
        *
        * @param collResults  collection of all results
        *
        * @see  com.tangosol.util.aggregator.AbstractAggregator#aggregateResults(Collection)
        */
        public Object aggregateResults(Collection collResults)
            {
            // The map is keyed by the numeric id from getId, and each set holds that transaction's
            // pairs.
            Map<Long, Set<XidSyntheticKey>> mapResults = new HashMap<Long, Set<XidSyntheticKey>>();

            for (Iterator iterResults = collResults.iterator(); iterResults.hasNext(); )
                {
                // Each partial result is the set returned by finalizeResult on one member.
                Collection cacheResults = (Collection) iterResults.next();

                for (Iterator iterCache = cacheResults.iterator(); iterCache.hasNext(); )
                    {
                    XidSyntheticKey key = (XidSyntheticKey) iterCache.next();
                    Set<XidSyntheticKey>     set = mapResults.get(key.getXid().getId());

                    if (set == null)
                        {
                        set = new HashSet<XidSyntheticKey>();
                        mapResults.put(key.getXid().getId(), set);
                        }
                    set.add(key);
                    }
                }
            return mapResults;
            }

        /**
        * Concrete aggregators will implement this method in order to calculate a final result. The result of the
        * aggregation will be exposed to external callers via each of the corresponding methods on the InvocableMap
        * API.
        *
        * @param fFinal  determines if the initialisation is occurring on the final collation or not.
        *
        * @return  the final result of the aggregation
        */
        protected Object finalizeResult(boolean fFinal)
            {
            return m_setKeys;
            }

        // ---- ExternalizableLite interface ----------------------------------

        /**
        * {@inheritDoc}
        */
        public void readExternal(DataInput in) throws IOException
            {
            super.readExternal(in);
            // Read order must match writeExternal: the base state, then the keys, then the table
            // info.
            readCollection(in, m_setKeys, null);
            m_tableInfo = (TableInfo) readObject(in);
            }

        /**
        * {@inheritDoc}
        */
        public void writeExternal(DataOutput out) throws IOException
            {
            super.writeExternal(out);
            writeCollection(out, m_setKeys);
            writeObject(out, m_tableInfo);
            }

        // ---- PortableObject interface --------------------------------------

        /**
        * {@inheritDoc}
        */
        public void readExternal(PofReader in) throws IOException
            {
            super.readExternal(in);
            // POF indexes 2 and 3 must match writeExternal.
            in.readCollection(2, m_setKeys);
            m_tableInfo = (TableInfo) in.readObject(3);
            }

        /**
        * {@inheritDoc}
        */
        public void writeExternal(PofWriter out) throws IOException
            {
            super.writeExternal(out);
            out.writeCollection(2, m_setKeys);
            out.writeObject(3, m_tableInfo);
            }

        // ---- data members --------------------------------------------------

        /**
        * TableInfo instance for the table which contains the objects we want to aggregate Xids from.
        */
        private TableInfo m_tableInfo;

        /**
        * Set of the Xid/SyntheticKey objects that we aggregate per table.
        */
        private Set<XidSyntheticKey> m_setKeys = new HashSet<XidSyntheticKey>();
        }

    // ----- constants ------------------------------------------------------

    /**
    * The current block id.
    */
    private int m_block;

    /**
    * Mask for the block id
    */
    private static final long BLOCKID_MASK = 0x7fff000000000000L;

    /**
    * The size of an allocation block.
    */
    private static final long BLOCK_SIZE = 0x0001000000000000L;

    /**
    * The size of an allocation block in bits.
    */
    private static final int BLOCK_SIZE_BITS = 48;

    /**
    * The number of blocks available to the root Id Service
    */
    private static final long NUM_BLOCKS = 0x7FFFL;

    /**
    * Fixed key identifying the unique root for this specific service.
    */
    private static final String ROOT_KEY = "RootXid";

    /**
    * KeyExtractor used to extract the key from key components in the internal values cache.
    */
    private static final KeyExtractor KEY_EXTRACTOR = new KeyExtractor(IdentityExtractor.INSTANCE);

    // ----- data members ---------------------------------------------------

    /**
    * The number of indices that remain in the current block.
    */
    private long m_lRemaining;

    /**
    * The name of the service this XidManager is responsible for.
    */
    private String m_sService;

    /**
    * Context for this particular service.
    */
    private volatile ServiceContext m_context;

    /**
    * Xid Root for the service we are interested in.
    */
    private volatile NamedCache m_cacheXidRoot;

    /**
    * Xid block cache.  Maps members to the blocks they have allocated.
    */
    private volatile NamedCache m_cacheXidBlocks;
    }
