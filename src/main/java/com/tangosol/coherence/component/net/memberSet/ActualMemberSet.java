package com.tangosol.coherence.component.net.memberSet;

/**
 * A MemberSet that holds the Member objects themselves (the cluster's and the services'
 * member tables derive from it).
 */
public class ActualMemberSet
        extends com.tangosol.coherence.component.net.MemberSet
    {
    // Default constructor
    public ActualMemberSet()
        {
        // Fully initialized, because fInit is true. get_Instance relies on this.
        this(null, null, true);
        }

    // Initializing constructor
    public ActualMemberSet(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false defers __init, so it runs once here after this class's own field
        // initializers.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new ActualMemberSet();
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
            // The class is loaded by name at run time. A missing class surfaces as
            // NoClassDefFoundError, as for a failed static link.
            return Class.forName("com.tangosol.coherence/component/net/memberSet/ActualMemberSet".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
