package com.tangosol.util.internal;

import com.tangosol.util.MapEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A fabric of backing-map events: each event holder sits in two FIFO queues at once, the queue
 * of the thread that caused the event and the queue of the entry status it belongs to, so the
 * events can be taken in the order of either. All linking is done under the fabric's monitor.
 */
public class BMEventFabric
    {
    public BMEventFabric()
        {
        }

    /**
    * Return a holder of the event with its status and id, in no queue yet.
    */
    public static EventHolder createEventHolder(Object oStatus, MapEvent evt, long lEventId)
        {
        return new EventHolder(oStatus, evt, lEventId);
        }

    /**
    * Append the holder to the end of the thread queue and of the status queue (either may be
    * null).
    */
    public synchronized void add(EventHolder holder, EventQueue queueThread, EventQueue queueStatus)
        {
        // A null queue leaves that link slot empty, and remove later skips it.
        if (queueThread != null)
            {
            queueThread.link(holder, EventQueue.BY_THREAD);
            }
        if (queueStatus != null)
            {
            queueStatus.link(holder, EventQueue.BY_STATUS);
            }
        }

    /**
    * Take the holder out of both its queues.
    */
    public synchronized void remove(EventHolder holder)
        {
        // n is the queue type, 0 for BY_THREAD and 1 for BY_STATUS. A slot with no queue is
        // skipped.
        for (int n = 0; n < 2; n++)
            {
            if (holder.m_aQueue[n] != null)
                {
                holder.m_aQueue[n].unlink(holder, n);
                }
            }
        }

    /**
    * Take the first holder out of the queue (and out of its other queue); null when empty.
    */
    public synchronized EventHolder removeFirst(EventQueue queue)
        {
        // On an empty queue nothing is removed and null is returned.
        EventHolder holder = queue.m_head;
        if (holder != null)
            {
            // The removal goes through remove, so the holder also leaves its other queue.
            remove(holder);
            }
        return holder;
        }

    /**
    * An event with its entry status and id, linked into up to two queues.
    */
    public static class EventHolder
        {
        EventHolder(Object oStatus, MapEvent evt, long lEventId)
            {
            m_oStatus  = oStatus;
            m_evt      = evt;
            m_lEventId = lEventId;
            }

        public Object getStatus()
            {
            return m_oStatus;
            }

        public MapEvent getEvent()
            {
            return m_evt;
            }

        public long getEventId()
            {
            return m_lEventId;
            }

        public String toString()
            {
            return "EventHolder(" + m_lEventId + ", " + m_evt + ")";
            }

        private final Object      m_oStatus;
        private final MapEvent    m_evt;
        private final long        m_lEventId;
        /**
         * These arrays are indexed by queue type. m_aQueue[n] is null while the holder is in no
         * queue of type n.
         */
        final EventQueue[]        m_aQueue = new EventQueue[2];
        final EventHolder[]       m_aNext  = new EventHolder[2];
        final EventHolder[]       m_aPrev  = new EventHolder[2];
        }

    /**
    * A FIFO of event holders, either by thread or by status.
    */
    public static class EventQueue
        {
        /**
        * Make a queue of the type BY_THREAD or BY_STATUS.
        */
        public EventQueue(int nType)
            {
            // The type is used as an index into the holder's two-slot arrays, so only 0 and 1 are
            // allowed.
            if (nType != BY_THREAD && nType != BY_STATUS)
                {
                throw new IllegalArgumentException("queue type " + nType);
                }
            m_nType = nType;
            }

        public int getType()
            {
            return m_nType;
            }

        public EventHolder getFirst()
            {
            return m_head;
            }

        public boolean isEmpty()
            {
            return m_head == null;
            }

        public int size()
            {
            return m_c;
            }

        /**
        * Return the holders in order (a snapshot).
        */
        public synchronized List toList()
            {
            List list = new ArrayList(m_c);
            // This walk follows only the links of this queue's type.
            for (EventHolder holder = m_head; holder != null; holder = holder.m_aNext[m_nType])
                {
                list.add(holder);
                }
            return list;
            }

        synchronized void link(EventHolder holder, int nType)
            {
            // A holder may sit in at most one queue of each type. Linking it twice would corrupt
            // both lists.
            if (nType != m_nType || holder.m_aQueue[nType] != null)
                {
                throw new IllegalStateException("holder already queued or wrong queue type");
                }
            holder.m_aQueue[nType] = this;
            // The holder becomes the new tail. Its next link is already null, because it was never
            // set or was cleared by unlink.
            holder.m_aPrev[nType]  = m_tail;
            if (m_tail == null)
                {
                m_head = holder;
                }
            else
                {
                m_tail.m_aNext[nType] = holder;
                }
            m_tail = holder;
            m_c++;
            }

        /**
         * The holder must be in this queue, which is not checked here. The fabric calls this only
         * when m_aQueue holds this queue.
         */
        synchronized void unlink(EventHolder holder, int nType)
            {
            EventHolder prev = holder.m_aPrev[nType];
            EventHolder next = holder.m_aNext[nType];
            if (prev == null)
                {
                m_head = next;
                }
            else
                {
                prev.m_aNext[nType] = next;
                }
            if (next == null)
                {
                m_tail = prev;
                }
            else
                {
                next.m_aPrev[nType] = prev;
                }
            // The links are cleared so the holder can be linked again and no longer points into
            // this queue.
            holder.m_aQueue[nType] = null;
            holder.m_aNext[nType]  = null;
            holder.m_aPrev[nType]  = null;
            m_c--;
            }

        public String toString()
            {
            return "EventQueue(" + (m_nType == BY_THREAD ? "by thread" : "by status") + ", size=" + m_c + ")";
            }

        public static final int BY_THREAD = 0;
        public static final int BY_STATUS = 1;

        private final int           m_nType;
        /**
         * The head is volatile so getFirst and isEmpty can read it without the lock.
         */
        private volatile EventHolder m_head;
        private EventHolder         m_tail;
        private int                 m_c;
        }
    }
