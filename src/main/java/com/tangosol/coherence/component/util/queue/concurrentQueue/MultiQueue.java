package com.tangosol.coherence.component.util.queue.concurrentQueue;

/**
 * A ConcurrentQueue whose elements are kept in its child "WindowedArray" instead of an
 * ElementList.
 */
public class MultiQueue
        extends com.tangosol.coherence.component.util.queue.ConcurrentQueue
    {
    // ---- Fields declarations ----

    /**
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // Default constructor
    public MultiQueue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public MultiQueue(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        __mapChildren.put("Iterator", com.tangosol.coherence.component.util.Queue$Iterator.get_CLASS());
        __mapChildren.put("WindowedArray", MultiQueue$WindowedArray.get_CLASS());
        }

    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }

    // Main initializer
    public void __init()
        {
        // Overrides __init: the ElementList that __initPrivate made is discarded, and every
        // element operation here uses the WindowedArray instead.
        __initPrivate();

        setElementList(null);
        // The child is registered under the same name that getWindowedArray looks up.
        _addChild(new MultiQueue$WindowedArray("WindowedArray", this, true), "WindowedArray");

        // The queue counts as constructed only after its storage child is in place.
        set_Constructed(true);
        }

    /**
     * The storage of the elements: the child "WindowedArray".
     */
    public MultiQueue$WindowedArray getWindowedArray()
        {
        // Looked up by name on every call, not cached.
        return (MultiQueue$WindowedArray) _findChild("WindowedArray");
        }

    public boolean add(Object oElement)
        {
        getWindowedArray().add(oElement);
        // The element is stored before onAddElement, so an automatic flush covers it.
        onAddElement();
        return true;
        }

    public boolean addHead(Object oElement)
        {
        getWindowedArray().addFirst(oElement);
        onAddElement();
        return true;
        }

    public Object peekNoWait()
        {
        return getWindowedArray().peekFirst();
        }

    public Object removeNoWait()
        {
        return getWindowedArray().removeFirst();
        }

    public boolean isEmpty()
        {
        // Uses the array's locked size, which the recheck in remove(long) relies on.
        return getWindowedArray().size() == 0;
        }

    public int size()
        {
        return getWindowedArray().size();
        }

    protected Object[] snapshotElements()
        {
        return getWindowedArray().toArray();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return MultiQueue.class;
        }
    //-- Java CLASS
    }
