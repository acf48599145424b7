package com.tangosol.coherence.component.util.queue.concurrentQueue;

/**
 * A slot marker of a WindowedArray, at a virtual offset (-1 = none).
 */
public class MultiQueue$WindowedArray$PlaceHolder
        extends com.tangosol.coherence.component.Util
    {
    // ---- Fields declarations ----

    // the offset this place holder stands at
    private long __m_VirtualOffset = -1L;

    // Default constructor
    public MultiQueue$WindowedArray$PlaceHolder()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public MultiQueue$WindowedArray$PlaceHolder(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * Any value is stored as given; -1 marks no offset.
     */
    public void setVirtualOffset(long lOffset)
        {
        __m_VirtualOffset = lOffset;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The slashes become dots, which gives the binary name with '$' for loading.
            return Class.forName("com.tangosol.coherence/component/util/queue/concurrentQueue/MultiQueue$WindowedArray$PlaceHolder".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            // A missing class is reported as an Error, not a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
