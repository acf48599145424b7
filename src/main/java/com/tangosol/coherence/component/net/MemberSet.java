package com.tangosol.coherence.component.net;

/**
 * A Set of Members indexed by member id: a set holds at most one Member per id. Besides the
 * java.util.Set methods it answers by id (contains(int), getMember(int), toIdArray) and offers
 * the memory barriers that hand Members and sets between the service threads.
 */
public class MemberSet
        extends com.tangosol.coherence.component.Net
        implements java.util.Set
    {
    // ---- Fields declarations ----

    // the Members by id; slot 0 is never used
    private Member[] __m_Member = new Member[8];

    // the number of Members in the set
    private int __m_Size;

    // Default constructor
    public MemberSet()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public MemberSet(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new MemberSet();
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

    // ---- by id ----

    /**
     * The Member with the specified id, or null.
     */
    public synchronized Member getMember(int nId)
        {
        Member[] aMember = __m_Member;
        // Slot 0 is unused and ids past the array hold no Member, so 0, negative and too-large ids
        // all give null rather than an exception.
        return nId > 0 && nId < aMember.length ? aMember[nId] : null;
        }

    /**
     * The Member with the specified UID, or null.
     */
    public synchronized Member getMember(com.tangosol.util.UUID uid)
        {
        if (uid != null)
            {
            Member[] aMember = __m_Member;
            for (int i = 1, c = aMember.length; i < c; i++)
                {
                Member member = aMember[i];
                if (member != null && uid.equals(member.getUid32()))
                    {
                    return member;
                    }
                }
            }
        return null;
        }

    /**
     * True if the set holds a Member with the specified id.
     */
    public boolean contains(int nId)
        {
        return getMember(nId) != null;
        }

    /**
     * The lowest id in the set, 0 if it is empty.
     */
    public synchronized int getFirstId()
        {
        Member[] aMember = __m_Member;
        for (int i = 1, c = aMember.length; i < c; i++)
            {
            if (aMember[i] != null)
                {
                return i;
                }
            }
        return 0;
        }

    /**
     * The highest id in the set, 0 if it is empty.
     */
    public synchronized int getLastId()
        {
        Member[] aMember = __m_Member;
        for (int i = aMember.length - 1; i > 0; i--)
            {
            if (aMember[i] != null)
                {
                return i;
                }
            }
        return 0;
        }

    /**
     * The ids of the Members, in ascending order.
     */
    public synchronized int[] toIdArray()
        {
        // The array is sized by __m_Size, which add and remove keep equal to the number of
        // non-null slots; scanning slots in order yields ascending ids.
        int[]    anId    = new int[__m_Size];
        Member[] aMember = __m_Member;
        for (int i = 1, j = 0, c = aMember.length; i < c; i++)
            {
            if (aMember[i] != null)
                {
                anId[j++] = i;
                }
            }
        return anId;
        }

    // ---- memory barriers ----

    /**
     * Publish the state of every Member of this set to a thread that calls
     * readBarrier on one of them.
     */
    public void writeBarrier()
        {
        // Takes a snapshot first, so the set's monitor is not held while each Member's monitor is
        // taken in turn.
        Object[] aMember = toArray();
        for (int i = 0, c = aMember.length; i < c; i++)
            {
            writeBarrier((Member) aMember[i]);
            }
        }

    /**
     * Publish the state written so far by this thread to the thread that next calls
     * readBarrier(member).
     */
    public static void writeBarrier(Member member)
        {
        if (member != null)
            {
            // An empty synchronized block still releases the monitor, and a release happens-before
            // a later acquire of the same monitor. Writes made before it are therefore visible
            // after readBarrier on the same Member. It gives no mutual exclusion.
            synchronized (member)
                {
                }
            }
        }

    /**
     * See the state published by the last writeBarrier on the Member.
     */
    public static void readBarrier(Member member)
        {
        if (member != null)
            {
            synchronized (member)
                {
                }
            }
        }

    // ---- java.util.Set ----

    public synchronized int size()
        {
        return __m_Size;
        }

    public boolean isEmpty()
        {
        return size() == 0;
        }

    public synchronized boolean contains(Object o)
        {
        if (o instanceof Member)
            {
            Member member = getMember(((Member) o).getId());
            // A Member counts as contained only if the one stored under its id is that Member or
            // equal to it by UID; another Member reusing the id does not.
            return member != null && (member == o || member.equals(o));
            }
        return false;
        }

    /**
     * Add the Member under its id, replacing a different Member with that id.
     */
    public synchronized boolean add(Object o)
        {
        Member member = (Member) o;
        int    nId    = member.getId();
        // Id 0 marks a Member without an id and slot 0 is never used, so ids must be positive.
        if (nId <= 0)
            {
            throw new IllegalArgumentException("Member without an id: " + member);
            }

        Member[] aMember = __m_Member;
        if (nId >= aMember.length)
            {
            // Grows to at least nId + 1 slots and at least doubles: with 8 slots, id 20 gives 21
            // slots and id 9 gives 16. The array never shrinks.
            Member[] aNew = new Member[Math.max(nId + 1, aMember.length * 2)];
            System.arraycopy(aMember, 0, aNew, 0, aMember.length);
            __m_Member = aMember = aNew;
            }

        // Re-adding the same instance changes nothing. A different Member under the id replaces
        // the old one and returns true, leaving the size as it was.
        Member memberOld = aMember[nId];
        if (memberOld == member)
            {
            return false;
            }
        aMember[nId] = member;
        if (memberOld == null)
            {
            __m_Size++;
            }
        return true;
        }

    public synchronized boolean remove(Object o)
        {
        if (contains(o))
            {
            // contains() has already confirmed the slot holds this Member or one equal to it, so
            // clearing the slot removes exactly one entry.
            __m_Member[((Member) o).getId()] = null;
            __m_Size--;
            return true;
            }
        return false;
        }

    public synchronized void clear()
        {
        java.util.Arrays.fill(__m_Member, null);
        __m_Size = 0;
        }

    public boolean containsAll(java.util.Collection col)
        {
        for (java.util.Iterator iter = col.iterator(); iter.hasNext(); )
            {
            if (!contains(iter.next()))
                {
                return false;
                }
            }
        return true;
        }

    public boolean addAll(java.util.Collection col)
        {
        boolean fChanged = false;
        for (java.util.Iterator iter = col.iterator(); iter.hasNext(); )
            {
            fChanged |= add(iter.next());
            }
        return fChanged;
        }

    public boolean removeAll(java.util.Collection col)
        {
        boolean fChanged = false;
        for (java.util.Iterator iter = col.iterator(); iter.hasNext(); )
            {
            fChanged |= remove(iter.next());
            }
        return fChanged;
        }

    public synchronized boolean retainAll(java.util.Collection col)
        {
        boolean fChanged = false;
        // Iterating a snapshot lets iter.remove change the set during the loop. The set monitor is
        // reentrant, so the nested remove does not block.
        for (java.util.Iterator iter = iterator(); iter.hasNext(); )
            {
            if (!col.contains(iter.next()))
                {
                iter.remove();
                fChanged = true;
                }
            }
        return fChanged;
        }

    public synchronized Object[] toArray()
        {
        return toArray(new Object[__m_Size]);
        }

    public synchronized Object[] toArray(Object[] ao)
        {
        int c = __m_Size;
        if (ao.length < c)
            {
            // A too-small array is replaced by a new one of the same component type; a larger one
            // gets null after the last Member, as the Collection contract asks.
            ao = (Object[]) java.lang.reflect.Array.newInstance(ao.getClass().getComponentType(), c);
            }
        Member[] aMember = __m_Member;
        for (int i = 1, j = 0, cSlots = aMember.length; i < cSlots; i++)
            {
            if (aMember[i] != null)
                {
                ao[j++] = aMember[i];
                }
            }
        if (ao.length > c)
            {
            ao[c] = null;
            }
        return ao;
        }

    /**
     * Iterates a snapshot in id order; remove() removes from this set.
     */
    public java.util.Iterator iterator()
        {
        // The iterator walks a snapshot, so changes made to the set after this call are not seen
        // and never cause ConcurrentModificationException.
        final Object[] aMember = toArray();
        return new java.util.Iterator()
            {
            private int m_iNext;

            public boolean hasNext()
                {
                return m_iNext < aMember.length;
                }

            public Object next()
                {
                if (m_iNext >= aMember.length)
                    {
                    throw new java.util.NoSuchElementException();
                    }
                return aMember[m_iNext++];
                }

            public void remove()
                {
                if (m_iNext == 0)
                    {
                    throw new IllegalStateException();
                    }
                // Removal goes through remove(Object), so a Member already gone from the set, or
                // whose id now holds an unequal Member, is left as is.
                MemberSet.this.remove(aMember[m_iNext - 1]);
                }
            };
        }

    public boolean equals(Object o)
        {
        if (o == this)
            {
            return true;
            }
        if (o instanceof java.util.Set)
            {
            java.util.Set set = (java.util.Set) o;
            return set.size() == size() && containsAll(set);
            }
        return false;
        }

    public int hashCode()
        {
        int n = 0;
        for (java.util.Iterator iter = iterator(); iter.hasNext(); )
            {
            n += iter.next().hashCode();
            }
        return n;
        }

    // ---- serialization ----

    /**
     * Write the ids of the Members.
     */
    public void write(java.io.DataOutput out)
            throws java.io.IOException
        {
        int[] anId = toIdArray();
        // The count and the ids are written as 16 bits and read unsigned, so up to 65535 entries
        // and ids up to 65535 round-trip.
        out.writeShort(anId.length);
        for (int i = 0; i < anId.length; i++)
            {
            out.writeShort(anId[i]);
            }
        }

    /**
     * Read ids written by write(DataOutput) and add the Members with those ids found in
     * setSource; unknown ids are skipped.
     */
    public void read(java.io.DataInput in, MemberSet setSource)
            throws java.io.IOException
        {
        // Adds to what the set already holds. Ids absent from setSource are read and dropped, so
        // the result can be smaller than what was written.
        for (int i = 0, c = in.readUnsignedShort(); i < c; i++)
            {
            Member member = setSource.getMember(in.readUnsignedShort());
            if (member != null)
                {
                add(member);
                }
            }
        }

    public String toString()
        {
        StringBuilder sb = new StringBuilder(get_Name()).append("(Size=").append(size());
        for (java.util.Iterator iter = iterator(); iter.hasNext(); )
            {
            sb.append("\n  ").append(iter.next());
            }
        return sb.append(')').toString();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/MemberSet".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
