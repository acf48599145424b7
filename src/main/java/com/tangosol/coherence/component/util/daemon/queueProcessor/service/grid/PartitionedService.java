package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Binary;


/**
 * Base of the services whose resources are split into a fixed number of partitions. Each
 * partition has a primary owner and BackupCount backup owners among the service members
 * (PartitionAssignments[p] = {primary id, backup id, ...}, 0 = none). Only the service senior
 * assigns partitions (assignPartitions); the other members take the assignment it publishes.
 */
public abstract class PartitionedService
        extends Grid
        implements com.tangosol.net.PartitionedService
    {
    // ---- Fields declarations ----

    // the number of partitions
    private int __m_PartitionCount = 257;

    // the number of backups of each partition
    private int __m_BackupCount = 1;

    // [partition][store] -> owner member id (0 = none)
    private volatile int[][] __m_PartitionAssignments;

    // the version of the assignment, raised by the senior at each change
    private volatile long __m_AssignmentVersion;

    // the strategy that places keys in partitions
    private com.tangosol.net.partition.KeyPartitioningStrategy __m_KeyPartitioningStrategy;

    // the control of each partition, made on first use
    private PartitionedService$PartitionControl[] __m_PartitionControl;

    // Initializing constructor
    public PartitionedService(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);
        }

    public int getPartitionCount()
        {
        return __m_PartitionCount;
        }

    public void setPartitionCount(int cPartitions)
        {
        __m_PartitionCount = cPartitions;
        }

    public int getBackupCount()
        {
        return __m_BackupCount;
        }

    public void setBackupCount(int cBackups)
        {
        __m_BackupCount = cBackups;
        }

    /**
     * The owners of every partition: [p][0] the primary, [p][i] the i-th backup (0 = none).
     */
    public int[][] getPartitionAssignments()
        {
        // The volatile field is read once into a local; the lock is taken only while it is still
        // null.
        int[][] aan = __m_PartitionAssignments;
        if (aan == null)
            {
            synchronized (this)
                {
                aan = __m_PartitionAssignments;
                // Re-checked under the lock so that two first callers do not each make an array.
                if (aan == null)
                    {
                    // Sized by the counts at first use, e.g. 257 partitions with 1 backup gives
                    // 257 rows of 2; later count changes do not resize it.
                    __m_PartitionAssignments = aan = new int[getPartitionCount()][1 + getBackupCount()];
                    }
                }
            }
        return aan;
        }

    protected void setPartitionAssignments(int[][] aan)
        {
        __m_PartitionAssignments = aan;
        }

    public long getAssignmentVersion()
        {
        return __m_AssignmentVersion;
        }

    protected void setAssignmentVersion(long lVersion)
        {
        __m_AssignmentVersion = lVersion;
        }

    /**
     * Read partition-count and backup-count from the service configuration.
     */
    public synchronized void configure(XmlElement xmlConfig)
        {
        super.configure(xmlConfig);

        if (xmlConfig != null)
            {
            // The current value is the default, so a missing or empty element keeps it.
            setPartitionCount(xmlConfig.getSafeElement("partition-count").getInt(getPartitionCount()));
            setBackupCount(xmlConfig.getSafeElement("backup-count").getInt(getBackupCount()));

            // a key-partitioning class-name replaces the default strategy
            String sStrategy = xmlConfig.getSafeElement("key-partitioning/class-name").getString();
            // An empty class-name keeps the strategy as it is; otherwise
            // getKeyPartitioningStrategy later makes the default.
            if (sStrategy.length() > 0)
                {
                try
                    {
                    // The class is loaded and initialised with the service's context class loader
                    // and needs a no-argument constructor.
                    __m_KeyPartitioningStrategy = (com.tangosol.net.partition.KeyPartitioningStrategy)
                        Class.forName(sStrategy, true, getContextClassLoader()).getDeclaredConstructor().newInstance();
                    }
                catch (ReflectiveOperationException e)
                    {
                    // Checked reflective failures leave configure as a runtime exception carrying
                    // the class name.
                    throw com.tangosol.util.Base.ensureRuntimeException(e, "key-partitioning " + sStrategy);
                    }
                // The strategy is bound to this service before any key is placed.
                __m_KeyPartitioningStrategy.init(this);
                }
            }
        }

    /**
     * The strategy that places keys in partitions (DefaultKeyPartitioningStrategy unless the
     * configuration names another).
     */
    public synchronized com.tangosol.net.partition.KeyPartitioningStrategy getKeyPartitioningStrategy()
        {
        // Synchronized so that concurrent first calls share one default strategy.
        com.tangosol.net.partition.KeyPartitioningStrategy strategy = __m_KeyPartitioningStrategy;
        if (strategy == null)
            {
            __m_KeyPartitioningStrategy = strategy = new com.tangosol.net.partition.DefaultKeyPartitioningStrategy();
            strategy.init(this);
            }
        return strategy;
        }

    /**
     * The primary owner of the key's partition, or null.
     */
    public com.tangosol.net.Member getKeyOwner(Object oKey)
        {
        return getPrimaryOwner(getKeyPartitioningStrategy().getKeyPartition(oKey));
        }

    /**
     * The members that own partitions.
     */
    public java.util.Set getOwnershipEnabledMembers()
        {
        java.util.Set set = new java.util.HashSet();
        int[][] aan = getPartitionAssignments();
        for (int i = 0; aan != null && i < aan.length; i++)
            {
            // Only primaries count, so a member that holds only backups is not in the set; an id
            // with no service member is skipped.
            Member member = aan[i][0] == 0 ? null : getServiceMemberSet().getMember(aan[i][0]);
            if (member != null)
                {
                set.add(member);
                }
            }
        return set;
        }

    /**
     * The partition of a key in internal form: its bytes' hash modulo the partition count, so
     * that every member computes the same partition.
     */
    public int getKeyPartition(Binary binKey)
        {
        com.tangosol.net.partition.KeyPartitioningStrategy strategy = getKeyPartitioningStrategy();
        // Only the exact default class hashes the Binary itself; any other strategy, a subclass of
        // the default included, gets the deserialized key.
        return strategy.getClass() == com.tangosol.net.partition.DefaultKeyPartitioningStrategy.class
            ? strategy.getKeyPartition(binKey)
            : strategy.getKeyPartition(com.tangosol.util.ExternalizableHelper.fromBinary(binKey, getSerializer()));
        }

    /**
     * The control of a partition.
     */
    public synchronized PartitionedService$PartitionControl getPartitionControl(int iPartition)
        {
        PartitionedService$PartitionControl[] actrl = __m_PartitionControl;
        if (actrl == null)
            {
            // Sized by the partition count at the first call; later count changes do not resize
            // it.
            __m_PartitionControl = actrl = new PartitionedService$PartitionControl[getPartitionCount()];
            }
        PartitionedService$PartitionControl ctrl = actrl[iPartition];
        if (ctrl == null)
            {
            actrl[iPartition] = ctrl = instantiatePartitionControl();
            // Set while the service monitor is still held, before the control is returned.
            ctrl.setPartitionId(iPartition);
            }
        return ctrl;
        }

    /**
     * Make a partition control; subclasses make their own kind.
     */
    protected PartitionedService$PartitionControl instantiatePartitionControl()
        {
        return new PartitionedService$PartitionControl("PartitionControl", this, true);
        }

    /**
     * The partitions that the member owns in the store iStore (0 = primary, n = n-th backup).
     */
    public PartitionSet calculatePartitionSet(Member member, int iStore)
        {
        int[][]      aan   = getPartitionAssignments();
        // A null member maps to id 0, and the nId check below keeps 0 from matching every unowned
        // slot, so the set stays empty.
        int          nId   = member == null ? 0 : member.getId();
        PartitionSet parts = new PartitionSet(getPartitionCount());
        for (int i = 0, c = aan.length; i < c; i++)
            {
            // Rows narrower than iStore, e.g. after the backup count was raised, hold nothing for
            // that store.
            if (nId != 0 && iStore < aan[i].length && aan[i][iStore] == nId)
                {
                parts.add(i);
                }
            }
        return parts;
        }

    /**
     * The partitions this member owns as primary, or (fPrimary false) as any backup.
     */
    public PartitionSet collectOwnedPartitions(boolean fPrimary)
        {
        Member memberThis = getThisMember();
        if (fPrimary)
            {
            return calculatePartitionSet(memberThis, 0);
            }
        PartitionSet parts = new PartitionSet(getPartitionCount());
        // The union of stores 1 to BackupCount; with 2 backups, a partition held in store 1 or 2
        // is included once.
        for (int iStore = 1; iStore <= getBackupCount(); iStore++)
            {
            PartitionSet partsStore = calculatePartitionSet(memberThis, iStore);
            for (int i = partsStore.next(0); i >= 0; i = partsStore.next(i + 1))
                {
                parts.add(i);
                }
            }
        return parts;
        }

    /**
     * The primary owner of a partition if it is a service member, else null.
     */
    public Member getPrimaryOwner(int iPartition)
        {
        // A partition id outside 0 to PartitionCount - 1 throws ArrayIndexOutOfBoundsException.
        int nId = getPartitionAssignments()[iPartition][0];
        return nId == 0 ? null : getServiceMemberSet().getMember(nId);
        }

    /**
     * The senior's assignment for the given service members (ids), made from the current one:
     * a living primary keeps its partition, a dead primary's first living backup takes it over
     * (no data moves; it keeps the partition), and then partitions move from the members that
     * hold more than their share to those that hold less (a new member). Each backup goes to
     * another member than the primary, keeping a living backup owner while it holds no more
     * than its share, else the member with fewest backups.
     */
    public static int[][] calculateAssignment(int[][] aanOld, int[] anMember, int cBackups)
        {
        int     cPartitions = aanOld.length;
        int     cMembers    = anMember.length;
        int[][] aanNew      = new int[cPartitions][1 + cBackups];
        // With no members every owner stays 0.
        if (cMembers == 0)
            {
            return aanNew;
            }

        java.util.Map mapCount = new java.util.HashMap();
        for (int i = 0; i < cMembers; i++)
            {
            // Per member: [0] the primaries held, [1] the backups held in all stores so far.
            mapCount.put(Integer.valueOf(anMember[i]), new int[2]);
            }

        // primaries: keep the living owner, else promote a living backup owner
        boolean[] afPromoted = new boolean[cPartitions];
        for (int p = 0; p < cPartitions; p++)
            {
            int nOwner = 0;
            // Stores are scanned from 0, so the living primary wins over any backup, and a lower
            // backup over a higher one.
            for (int iStore = 0; iStore < aanOld[p].length && nOwner == 0; iStore++)
                {
                if (mapCount.containsKey(Integer.valueOf(aanOld[p][iStore])))
                    {
                    nOwner        = aanOld[p][iStore];
                    afPromoted[p] = iStore > 0;
                    }
                }
            aanNew[p][0] = nOwner;
            if (nOwner != 0)
                {
                ((int[]) mapCount.get(Integer.valueOf(nOwner)))[0]++;
                }
            }

        // give the unowned partitions, and then the surplus (not the promoted ones), to the members
        // with fewest
        int cFloor = cPartitions / cMembers;
        // E.g. 257 partitions over 3 members: cFloor 85, cCeil 86.
        int cCeil  = (cPartitions + cMembers - 1) / cMembers;
        for (int p = 0; p < cPartitions; p++)
            {
            int   nOwner = aanNew[p][0];
            int   nLeast = leastLoaded(anMember, mapCount, 0, 0);
            int[] acLeast = (int[]) mapCount.get(Integer.valueOf(nLeast));
            int[] acOwner = nOwner == 0 ? null : (int[]) mapCount.get(Integer.valueOf(nOwner));
            // A partition moves when it is unowned, or when it was not promoted and its owner
            // holds more than cCeil, or more than cFloor while the least loaded holds fewer than
            // cFloor.
            if (acOwner == null || !afPromoted[p] && (acOwner[0] > cCeil || (acOwner[0] > cFloor && acLeast[0] < cFloor)))
                {
                if (acOwner != null)
                    {
                    acOwner[0]--;
                    }
                aanNew[p][0] = nLeast;
                acLeast[0]++;
                }
            }

        // backups
        for (int iStore = 1; iStore <= cBackups && iStore < cMembers; iStore++)
            {
            for (int p = 0; p < cPartitions; p++)
                {
                // An old row narrower than iStore gives 0, which is not a member and so is never
                // kept.
                int nOld = iStore < aanOld[p].length ? aanOld[p][iStore] : 0;
                int nBackup;
                // The old backup stays only if it is alive, not already among stores 0 to iStore -
                // 1, and holds fewer than cCeil backups so far.
                if (mapCount.containsKey(Integer.valueOf(nOld)) && !contains(aanNew[p], nOld, iStore)
                    && ((int[]) mapCount.get(Integer.valueOf(nOld)))[1] < cCeil)
                    {
                    nBackup = nOld;
                    }
                else
                    {
                    // Least loaded by backups, excluding the new primary of this partition.
                    nBackup = leastLoaded(anMember, mapCount, 1, aanNew[p][0]);
                    // If it already holds an earlier store, members are tried in order; since
                    // iStore < cMembers a free one always exists.
                    for (int i = 0; contains(aanNew[p], nBackup, iStore); i++)
                        {
                        nBackup = anMember[i];
                        }
                    }
                aanNew[p][iStore] = nBackup;
                ((int[]) mapCount.get(Integer.valueOf(nBackup)))[1]++;
                }
            }
        return aanNew;
        }

    // whether one of the first cStores owners of a partition is the member
    private static boolean contains(int[] anOwner, int nId, int cStores)
        {
        // Only stores 0 to cStores - 1 are checked, so stores not yet filled are ignored.
        for (int i = 0; i < cStores; i++)
            {
            if (anOwner[i] == nId)
                {
                return true;
                }
            }
        return false;
        }

    // the member with the lowest count at index i (ties: the lowest id first in anMember)
    private static int leastLoaded(int[] anMember, java.util.Map mapCount, int i, int nExclude)
        {
        int nLeast = 0;
        int cLeast = Integer.MAX_VALUE;
        for (int j = 0; j < anMember.length; j++)
            {
            int c = ((int[]) mapCount.get(Integer.valueOf(anMember[j])))[i];
            // Strict less-than keeps the first member in anMember on a tie; 0 comes back only when
            // every member is excluded.
            if (anMember[j] != nExclude && c < cLeast)
                {
                nLeast = anMember[j];
                cLeast = c;
                }
            }
        return nLeast;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedService.class;
        }
    //-- Java CLASS
    }
