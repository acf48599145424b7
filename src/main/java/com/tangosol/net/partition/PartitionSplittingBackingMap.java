/*
 * Keeps a separate map for each partition, made through the BackingMapManager and handed back to
 * it on destroy, and routes each key to its partition's map by the partition the manager's context
 * computes. Reads, removes, size, clear and iteration go through a View over every held partition,
 * while put may also create a missing partition unless strict mode is on. Partition maps live in a
 * concurrent map, so lookups run without a lock while creation and destruction synchronize on this
 * object. Views from getPartitionMap(PartitionSet) read the same partition maps, so they see later
 * changes.
 */
package com.tangosol.net.partition;

import com.tangosol.net.BackingMapManager;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A backing map made of one map per partition, each made by the BackingMapManager when the
 * partition is created and released when it is destroyed. Keys go to the map of their
 * partition, which the manager's context gives.
 */
public class PartitionSplittingBackingMap
        extends AbstractMap
        implements PartitionAwareBackingMap
    {
    /**
    * @param manager  makes the partition maps (instantiateBackingMap(sName)) and gives, through
    *                 its context, the partition of a key
    * @param sName    the name the partition maps are made under
    */
    public PartitionSplittingBackingMap(BackingMapManager manager, String sName)
        {
        m_manager = manager;
        m_sName   = sName;
        }

    /**
    * Strict: a key of a partition that is not held is refused (IllegalStateException);
    * otherwise its partition is created.
    */
    public void setStrict(boolean fStrict)
        {
        // Only put reads this flag; with the default false, a put to a partition that is not held
        // creates it.
        m_fStrict = fStrict;
        }

    // ----- PartitionAwareBackingMap --------------------------------------

    public synchronized void createPartition(int nPartition)
        {
        Integer IPartition = Integer.valueOf(nPartition);
        // Creating a held partition again is refused rather than replacing its map, which would
        // drop the held map's entries without releasing it.
        if (m_mapPartitions.containsKey(IPartition))
            {
            throw new IllegalStateException("partition " + nPartition + " exists in " + m_sName);
            }
        // The same name is passed for every partition, so each call must yield a map of its own; a
        // null map is refused before anything is recorded.
        Map map = m_manager.instantiateBackingMap(m_sName);
        if (map == null)
            {
            throw new IllegalStateException("no map for partition " + nPartition + " of " + m_sName);
            }
        m_mapPartitions.put(IPartition, map);
        }

    public synchronized void destroyPartition(int nPartition)
        {
        // The map is removed before it is released, so lookups stop finding it before the manager
        // gets it back; a partition that is not held throws and releases nothing.
        Map map = (Map) m_mapPartitions.remove(Integer.valueOf(nPartition));
        if (map == null)
            {
            throw new IllegalStateException("no partition " + nPartition + " in " + m_sName);
            }
        m_manager.releaseBackingMap(m_sName, map);
        }

    public Map getPartitionMap(int nPartition)
        {
        // A lock-free read from the concurrent map; null while the partition is not held.
        return (Map) m_mapPartitions.get(Integer.valueOf(nPartition));
        }

    public Map getPartitionMap(PartitionSet partitions)
        {
        // Each call makes a new View; a null set means all held partitions, as m_viewAll uses.
        return new View(partitions);
        }

    // ----- Map -----------------------------------------------------------

    public Object get(Object oKey)
        {
        // Delegates to the all-partition view, so a key whose partition is not held reads as
        // absent instead of failing.
        return m_viewAll.get(oKey);
        }

    public boolean containsKey(Object oKey)
        {
        return m_viewAll.containsKey(oKey);
        }

    public Object put(Object oKey, Object oValue)
        {
        // Example: with strict off, a key of partition 7 that is not held gets partition 7 created
        // below before the put goes to its map.
        int nPartition = getKeyPartition(oKey);
        Map map        = getPartitionMap(nPartition);
        if (map == null)
            {
            if (m_fStrict)
                {
                throw new IllegalStateException("partition " + nPartition + " is not held by "
                    + m_sName + " (key " + oKey + ")");
                }
            // The map is looked up again under the lock because another thread may have created
            // the partition since the lock-free lookup; without this second check createPartition
            // would throw that the partition exists.
            synchronized (this)
                {
                map = getPartitionMap(nPartition);
                if (map == null)
                    {
                    createPartition(nPartition);
                    map = getPartitionMap(nPartition);
                    }
                }
            }
        return map.put(oKey, oValue);
        }

    public Object remove(Object oKey)
        {
        // As with get, a key of a partition that is not held removes nothing and returns null.
        return m_viewAll.remove(oKey);
        }

    public int size()
        {
        return m_viewAll.size();
        }

    public void clear()
        {
        m_viewAll.clear();
        }

    public Set entrySet()
        {
        return m_viewAll.entrySet();
        }

    /**
    * Return the partition of a key.
    */
    protected int getKeyPartition(Object oKey)
        {
        // Every routing decision, put included, relies on the context returning the same partition
        // for a key on each call.
        return m_manager.getContext().getKeyPartition(oKey);
        }

    /**
    * The entries of the held partitions in a set (all held partitions for a null set).
    */
    protected class View
            extends AbstractMap
        {
        protected View(PartitionSet partitions)
            {
            m_partitions = partitions;
            }

        /**
        * Return the map of the key's partition if it is in this view, else null.
        */
        protected Map mapOf(Object oKey)
            {
            // A null set admits every partition; a key whose partition is outside the set, or not
            // held, maps to null and so looks absent.
            int nPartition = getKeyPartition(oKey);
            return m_partitions == null || m_partitions.contains(nPartition)
                ? getPartitionMap(nPartition) : null;
            }

        public Object get(Object oKey)
            {
            Map map = mapOf(oKey);
            return map == null ? null : map.get(oKey);
            }

        public boolean containsKey(Object oKey)
            {
            Map map = mapOf(oKey);
            return map != null && map.containsKey(oKey);
            }

        public Object put(Object oKey, Object oValue)
            {
            // Puts outside the view's set are refused; a put inside it goes through the outer put,
            // so it can still create the partition or fail in strict mode.
            if (m_partitions != null && !m_partitions.contains(getKeyPartition(oKey)))
                {
                throw new IllegalArgumentException("key " + oKey + " is not in " + m_partitions);
                }
            return PartitionSplittingBackingMap.this.put(oKey, oValue);
            }

        public Object remove(Object oKey)
            {
            Map map = mapOf(oKey);
            return map == null ? null : map.remove(oKey);
            }

        public int size()
            {
            // Sums the sizes of the maps that maps() collects at this moment.
            int c = 0;
            for (Iterator iter = maps(); iter.hasNext(); )
                {
                c += ((Map) iter.next()).size();
                }
            return c;
            }

        public void clear()
            {
            for (Iterator iter = maps(); iter.hasNext(); )
                {
                ((Map) iter.next()).clear();
                }
            }

        public Set entrySet()
            {
            return new AbstractSet()
                {
                public Iterator iterator()
                    {
                    return new Iterator()
                        {
                        public boolean hasNext()
                            {
                            // Skips empty partition maps by moving on until one has an entry or
                            // none remain, so a view whose maps are all empty yields false.
                            while ((m_iterEntry == null || !m_iterEntry.hasNext()) && m_iterMaps.hasNext())
                                {
                                m_iterEntry = ((Map) m_iterMaps.next()).entrySet().iterator();
                                }
                            return m_iterEntry != null && m_iterEntry.hasNext();
                            }

                        public Object next()
                            {
                            if (!hasNext())
                                {
                                throw new NoSuchElementException();
                                }
                            // Remembers which map's iterator gave the last entry, because a later
                            // hasNext may already have moved m_iterEntry on to the next map before
                            // remove is called.
                            m_iterLast = m_iterEntry;
                            return m_iterEntry.next();
                            }

                        public void remove()
                            {
                            // A remove before any next has no entry to remove.
                            if (m_iterLast == null)
                                {
                                throw new IllegalStateException();
                                }
                            m_iterLast.remove();
                            }

                        // The maps are collected once, when the iterator is made; partitions
                        // created later are not visited.
                        private final Iterator m_iterMaps = maps();
                        private Iterator m_iterEntry;
                        private Iterator m_iterLast;
                        };
                    }

                public int size()
                    {
                    return View.this.size();
                    }
                };
            }

        /**
        * Iterate the maps of the held partitions of this view, in partition order.
        */
        protected Iterator maps()
            {
            java.util.List list = new java.util.ArrayList();
            // Partition numbers are copied and sorted so maps come back in ascending partition
            // order; a partition destroyed after the copy gives a null map and is skipped.
            Object[] aoPartition = m_mapPartitions.keySet().toArray();
            java.util.Arrays.sort(aoPartition);
            for (int i = 0; i < aoPartition.length; i++)
                {
                int nPartition = ((Integer) aoPartition[i]).intValue();
                Map map        = getPartitionMap(nPartition);
                if (map != null && (m_partitions == null || m_partitions.contains(nPartition)))
                    {
                    list.add(map);
                    }
                }
            return list.isEmpty() ? Collections.emptyIterator() : list.iterator();
            }

        private final PartitionSet m_partitions;
        }

    private final BackingMapManager m_manager;
    private final String            m_sName;
    private boolean                 m_fStrict;

    /** Partition number (Integer) to its map. */
    private final Map m_mapPartitions = new ConcurrentHashMap();

    /**
     * The view over all held partitions that the outer Map methods delegate to.
     */
    private final View m_viewAll = new View(null);
    }
