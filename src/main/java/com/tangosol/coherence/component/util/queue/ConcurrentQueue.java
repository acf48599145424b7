package com.tangosol.coherence.component.util.queue;

/**
 * A queue for many producer threads whose consumer is woken in batches: an add makes the
 * queue's flush state pending, and a flush (explicit, or automatic every BatchSize adds)
 * notifies the Notifier once for everything added since the last flush. The Notifier is a
 * Daemon (its notification is set), another ConcurrentQueue (which passes the notification on)
 * or any object (its monitor is notified). Threads in remove(long) are woken by flushes as well.
 * The ElementList must be thread-safe.
 */
public class ConcurrentQueue
        extends com.tangosol.coherence.component.util.Queue
    {
    // ---- Fields declarations ----

    /**
     * Flush state: elements were added since the last flush.
     */
    public static final int FLUSH_PENDING = 0;

    /**
     * Flush state: the last flush was automatic (batch size reached).
     */
    public static final int FLUSH_AUTO = 1;

    /**
     * Flush state: the last flush was explicit.
     */
    public static final int FLUSH_EXPLICIT = 2;

    /**
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // number of adds that trigger an automatic flush
    private volatile int __m_BatchSize = 1;

    // adds since the last flush
    private final java.util.concurrent.atomic.AtomicInteger __m_BatchCount = new java.util.concurrent.atomic.AtomicInteger();

    // one of the FLUSH_* states
    private final java.util.concurrent.atomic.AtomicInteger __m_FlushState = new java.util.concurrent.atomic.AtomicInteger(FLUSH_EXPLICIT);

    // the object told about flushes
    private volatile Object __m_Notifier;

    // Default constructor
    public ConcurrentQueue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ConcurrentQueue(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false defers initialization, so __init runs once, after the whole constructor
        // chain, and only when fInit is true.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    static
        {
        __initStatic();
        }

    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        __mapChildren = new com.tangosol.util.ListMap();
        __mapChildren.put("Iterator", com.tangosol.coherence.component.util.Queue$Iterator.get_CLASS());
        }

    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }

    /**
     * Private initializer: a thread-safe element list.
     */
    protected void __initPrivate()
        {
        super.__initPrivate();
        setElementList(new com.tangosol.util.SafeLinkedList());
        }

    public int getBatchSize()
        {
        return __m_BatchSize;
        }

    public void setBatchSize(int cBatch)
        {
        // Sizes below 1 are raised to 1, which makes every add flush; with BatchSize 3 every third
        // add flushes.
        __m_BatchSize = Math.max(1, cBatch);
        }

    public Object getNotifier()
        {
        return __m_Notifier;
        }

    public void setNotifier(Object oNotifier)
        {
        __m_Notifier = oNotifier;
        }

    /**
     * Set the flush state and return the previous one.
     */
    public int updateFlushState(int nState)
        {
        return __m_FlushState.getAndSet(nState);
        }

    public boolean add(Object oElement)
        {
        getElementList().add(oElement);
        onAddElement();
        return true;
        }

    public boolean addHead(Object oElement)
        {
        getElementList().add(0, oElement);
        onAddElement();
        return true;
        }

    /**
     * Called after an element was added: the flush becomes pending, and every BatchSize-th
     * add flushes automatically.
     */
    public void onAddElement()
        {
        // The state becomes pending before the count is checked, so an automatic flush below sees
        // FLUSH_PENDING and notifies.
        updateFlushState(FLUSH_PENDING);
        // Concurrent adds may both reach the size and both flush, but only one flush can take the
        // pending state, so the Notifier is told once.
        if (__m_BatchCount.incrementAndGet() >= getBatchSize())
            {
            flush(true);
            }
        }

    public void flush()
        {
        flush(false);
        }

    /**
     * Notify the Notifier if anything was added since the last flush.
     */
    protected void flush(boolean fAuto)
        {
        // The count restarts at every flush, explicit or automatic; three adds, a flush, then two
        // more adds leave it at 2.
        __m_BatchCount.set(0);
        // getAndSet lets exactly one of several racing flushes see FLUSH_PENDING; a flush with no
        // add since the last one notifies nothing.
        if (updateFlushState(fAuto ? FLUSH_AUTO : FLUSH_EXPLICIT) == FLUSH_PENDING)
            {
            wakeNotifier();
            }
        }

    // wake the threads in remove(long) and tell the Notifier
    private void wakeNotifier()
        {
        // Threads in remove(long) wait on this queue's monitor, so they are woken here, before the
        // Notifier.
        synchronized (this)
            {
            notifyAll();
            }

        Object oNotifier = getNotifier();
        if (oNotifier instanceof com.tangosol.coherence.component.util.Daemon)
            {
            ((com.tangosol.coherence.component.util.Daemon) oNotifier).setNotification(true);
            }
        else if (oNotifier instanceof ConcurrentQueue && oNotifier != this)
            {
            ((ConcurrentQueue) oNotifier).wakeNotifier();
            }
        else if (oNotifier != null && oNotifier != this)
            {
            synchronized (oNotifier)
                {
                oNotifier.notifyAll();
                }
            }
        }

    public boolean isEmpty()
        {
        return getElementList().isEmpty();
        }

    public int size()
        {
        return getElementList().size();
        }

    public Object peekNoWait()
        {
        java.util.List list = getElementList();
        // The emptiness check and the read are made while holding the list's monitor, so they form
        // one step.
        synchronized (list)
            {
            return list.isEmpty() ? null : list.get(0);
            }
        }

    public Object removeNoWait()
        {
        java.util.List list = getElementList();
        synchronized (list)
            {
            return list.isEmpty() ? null : list.remove(0);
            }
        }

    /**
     * Remove the head element, waiting up to cMillis (0 = without limit) for a flush to make
     * one available; null when none came in time or the thread was interrupted.
     */
    public Object remove(long cMillis)
        {
        // A limit of 0 or less means no deadline.
        long ldtEnd = cMillis > 0L ? System.currentTimeMillis() + cMillis : Long.MAX_VALUE;
        while (true)
            {
            // A wake-up may be spurious, or another consumer may have taken the element, so the
            // loop tries again.
            Object oElement = removeNoWait();
            if (oElement != null)
                {
                return oElement;
                }

            synchronized (this)
                {
                // Checked again under this monitor: a flush must take the monitor to notify, so an
                // element added and flushed after the check above is not missed.
                if (isEmpty())
                    {
                    // Time left to the deadline, e.g. 500 ms asked and 200 ms gone gives 300; a
                    // wait of 0 has no limit.
                    long cWait = cMillis > 0L ? ldtEnd - System.currentTimeMillis() : 0L;
                    if (cMillis > 0L && cWait <= 0L)
                        {
                        return null;
                        }
                    try
                        {
                        wait(cWait);
                        }
                    catch (InterruptedException e)
                        {
                        // Restores the interrupt flag so the caller can still see it.
                        Thread.currentThread().interrupt();
                        return null;
                        }
                    }
                }
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return ConcurrentQueue.class;
        }
    //-- Java CLASS
    }
