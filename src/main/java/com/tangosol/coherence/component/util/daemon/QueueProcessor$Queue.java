package com.tangosol.coherence.component.util.daemon;

/**
 * The queue of a QueueProcessor, as its child: adding to it or flushing it wakes the
 * processor.
 */
public class QueueProcessor$Queue
        extends com.tangosol.coherence.component.util.Queue
    {
    // ---- Fields declarations ----

    /**
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // Default constructor
    public QueueProcessor$Queue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public QueueProcessor$Queue(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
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
        // The only child class of this queue is its Iterator.
        __mapChildren.put("Iterator", com.tangosol.coherence.component.util.Queue$Iterator.get_CLASS());
        }

    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }

    public boolean add(Object oElement)
        {
        boolean fAdded = super.add(oElement);
        // The processor is woken after the element is in the queue, even when the add returned
        // false.
        wakeProcessor();
        return fAdded;
        }

    public boolean addHead(Object oElement)
        {
        // The same rule as add(): the element goes in first, then the processor is woken.
        boolean fAdded = super.addHead(oElement);
        wakeProcessor();
        return fAdded;
        }

    public void flush()
        {
        // Here flushing only wakes the processor; super.flush() is not called.
        wakeProcessor();
        }

    // set the notification of the processor this queue belongs to
    private void wakeProcessor()
        {
        com.tangosol.coherence.Component parent = get_Parent();
        // A queue whose parent is not a Daemon wakes nobody.
        if (parent instanceof com.tangosol.coherence.component.util.Daemon)
            {
            ((com.tangosol.coherence.component.util.Daemon) parent).setNotification(true);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/QueueProcessor$Queue".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
