/*
 * Defines a RequestContext subtype that adds no state or behavior of its own. It initializes
 * through the inherited __initPrivate and resolves its Class by name.
 */
package com.tangosol.coherence.component.net.requestContext;

/**
 * The RequestContext of a service whose requests may be safely repeated.
 */
public class IdempotentContext
        extends com.tangosol.coherence.component.net.RequestContext
    {
    // Default constructor
    public IdempotentContext()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public IdempotentContext(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new IdempotentContext();
        }

    /**
     * Runs the private initialization first and only then marks the component constructed, so the
     * flag is never set before the inherited state is in place.
     */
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
            return Class.forName("com.tangosol.coherence/component/net/requestContext/IdempotentContext".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
