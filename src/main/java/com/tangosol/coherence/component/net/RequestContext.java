/*
 * Carries no state or behavior beyond its Net base; it exists as a distinct component type with
 * the standard construction and class-lookup plumbing.
 */
package com.tangosol.coherence.component.net;

/**
 * The context of a request a service handles for other members (made by Grid.instantiateRequestContext).
 */
public class RequestContext
        extends com.tangosol.coherence.component.Net
    {
    // Default constructor
    public RequestContext()
        {
        // Passes true, so the no-argument form always runs __init.
        this(null, null, true);
        }

    // Initializing constructor
    public RequestContext(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The base gets false so it does not initialize; __init below runs only when fInit is
        // true.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new RequestContext();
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

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The slash-separated name becomes a dotted class name; a failed lookup is rethrown as
            // NoClassDefFoundError.
            return Class.forName("com.tangosol.coherence/component/net/RequestContext".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
