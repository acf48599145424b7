package com.tangosol.coherence.component.util.daemon;

/**
 * A daemon that processes the elements of its Queue. The Queue is made once, in onInit, by
 * instantiateQueue(); adding to it (or flushing it) wakes this daemon.
 */
public abstract class QueueProcessor
        extends com.tangosol.coherence.component.util.Daemon
    {
    // ---- Fields declarations ----

    // the queue of elements to process
    private com.tangosol.coherence.component.util.Queue __m_Queue;

    // Initializing constructor
    public QueueProcessor(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public com.tangosol.coherence.component.util.Queue getQueue()
        {
        return __m_Queue;
        }

    protected void setQueue(com.tangosol.coherence.component.util.Queue queue)
        {
        __m_Queue = queue;
        }

    /**
     * Make the queue; by default the child "Queue".
     */
    protected com.tangosol.coherence.component.util.Queue instantiateQueue()
        {
        // Null when there is no child named "Queue"; subclasses may override this to make a queue
        // of their own.
        return (com.tangosol.coherence.component.util.Queue) _findChild("Queue");
        }

    /**
     * Make the queue and have it notify this daemon.
     */
    public void onInit()
        {
        super.onInit();

        com.tangosol.coherence.component.util.Queue queue = instantiateQueue();
        // Only a ConcurrentQueue takes a notifier. One that is already set is kept, not replaced
        // by this daemon.
        if (queue instanceof com.tangosol.coherence.component.util.queue.ConcurrentQueue)
            {
            com.tangosol.coherence.component.util.queue.ConcurrentQueue queueConcur =
                (com.tangosol.coherence.component.util.queue.ConcurrentQueue) queue;
            if (queueConcur.getNotifier() == null)
                {
                queueConcur.setNotifier(this);
                }
            }
        // getQueue() returns null until onInit has run.
        setQueue(queue);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return QueueProcessor.class;
        }
    //-- Java CLASS
    }
