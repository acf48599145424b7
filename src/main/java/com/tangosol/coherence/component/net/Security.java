package com.tangosol.coherence.component.net;

/**
 * Cluster security. The singleton exists only when a security configuration enables it; the
 * operational configuration here has none, so getInstance() answers null and the services
 * take their unsecured paths.
 */
public class Security
        extends com.tangosol.coherence.component.Net
    {
    // ---- Fields declarations ----

    // the singleton, null while security is not enabled
    private static Security __s_Instance;

    // Default constructor
    public Security()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Security(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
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

    /**
     * The Security singleton, or null when security is not enabled.
     */
    public static Security getInstance()
        {
        // No code here assigns the field, so this answers null. Callers must take their unsecured
        // path on null.
        return __s_Instance;
        }

    /**
     * The IdentityTransformer of the extend Peers: the token of a Subject is the Subject.
     */
    public static com.tangosol.net.security.IdentityTransformer getIdentityTransformer()
        {
        // Each call makes a new transformer, which passes the Subject through unchanged.
        return new com.tangosol.net.security.IdentityTransformer()
            {
            public Object transformIdentity(javax.security.auth.Subject subject)
                {
                return subject;
                }
            };
        }

    /**
     * The IdentityAsserter of the extend Peers: a token must be a Subject (or none).
     */
    public static com.tangosol.net.security.IdentityAsserter getIdentityAsserter()
        {
        return new com.tangosol.net.security.IdentityAsserter()
            {
            public javax.security.auth.Subject assertIdentity(Object oToken)
                {
                // No token is accepted as no Subject. A token of any other type is refused with an
                // unchecked SecurityException.
                if (oToken == null || oToken instanceof javax.security.auth.Subject)
                    {
                    return (javax.security.auth.Subject) oToken;
                    }
                throw new SecurityException("identity token is not a Subject");
                }
            };
        }

    /**
     * Verify that the member may run the service: it must be a live member of the cluster.
     *
     * @throws SecurityException if it is not
     */
    public void verifySecureContext(com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.ClusterService service,
            String sServiceName, Member member)
        {
        // The null check comes first so that isDead is never called on null. Dead members and
        // members outside the cluster set are refused.
        if (member == null || member.isDead() || !service.getClusterMemberSet().contains(member))
            {
            // A null member prints as "null" here.
            throw new SecurityException("Member " + member + " may not join service " + sServiceName);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/Security".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
