package com.tangosol.coherence.component.net;

/**
 * The built-in service failure policies. A guarded service that misses its soft timeout is
 * recovered (logging: only reported), one that misses its hard timeout is terminated
 * (logging: only reported).
 */
public class Cluster$DefaultFailurePolicy
        extends com.tangosol.coherence.component.Net
        implements com.tangosol.net.ServiceFailurePolicy
    {
    // ---- Fields declarations ----

    /**
     * The guard timeout used with the logging policy (a zero guard timeout).
     */
    public static final long DEFAULT_LOGGING_INTERVAL = 60000L;

    /**
     * PolicyType: stop the cluster node on a service failure.
     */
    public static final int POLICY_EXIT_CLUSTER = 0;

    /**
     * PolicyType: end the process on a service failure.
     */
    public static final int POLICY_EXIT_PROCESS = 1;

    /**
     * PolicyType: only log.
     */
    public static final int POLICY_LOGGING = 2;

    // one of the POLICY_* values
    private int __m_PolicyType;

    // when the logging policy last logged the thread stacks
    private long __m_LastLogMillis;

    // Default constructor
    public Cluster$DefaultFailurePolicy()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$DefaultFailurePolicy(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // false defers __init until this class's fields are set.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$DefaultFailurePolicy();
        }

    // the Cluster that made this policy
    private com.tangosol.coherence.Component get_Module()
        {
        return this.get_Parent();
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

    public int getPolicyType()
        {
        return __m_PolicyType;
        }

    /**
     * The type is not range-checked; toString prints an unknown type as its number.
     */
    public void setPolicyType(int nType)
        {
        __m_PolicyType = nType;
        }

    // From interface: com.tangosol.net.ServiceFailurePolicy
    public void onGuardableRecovery(com.tangosol.net.Guardable guardable, com.tangosol.net.Service service)
        {
        // A soft timeout is reported at level 2 whatever the policy.
        _trace("Detected soft timeout of " + guardable, 2);
        // The logging policy only logs and never recovers.
        if (getPolicyType() == POLICY_LOGGING)
            {
            logStackTraces();
            }
        else
            {
            guardable.recover();
            }
        }

    // From interface: com.tangosol.net.ServiceFailurePolicy
    public void onGuardableTerminate(com.tangosol.net.Guardable guardable, com.tangosol.net.Service service)
        {
        // Both exit policies terminate the guardable here; this method does not tell them apart.
        if (getPolicyType() == POLICY_LOGGING)
            {
            _trace("Detected hard timeout of " + guardable, 2);
            logStackTraces();
            }
        else
            {
            _trace("Terminating " + guardable, 1);
            guardable.terminate();
            }
        }

    // log the thread stacks, at most once per DEFAULT_LOGGING_INTERVAL
    private synchronized void logStackTraces()
        {
        long ldtNow = com.tangosol.util.Base.getSafeTimeMillis();
        // The first call logs, since the last time starts at 0. After a log at t, calls before t +
        // 60000 are skipped.
        if (ldtNow >= __m_LastLogMillis + DEFAULT_LOGGING_INTERVAL)
            {
            __m_LastLogMillis = ldtNow;
            com.tangosol.net.GuardSupport.logStackTraces();
            }
        }

    public String toString()
        {
        String[] asType = {"exit-cluster", "exit-process", "logging"};
        int nType = getPolicyType();
        // Type 2 gives "DefaultFailurePolicy{logging}"; type 7 gives "DefaultFailurePolicy{7}".
        return "DefaultFailurePolicy{" + (nType >= 0 && nType < asType.length ? asType[nType] : String.valueOf(nType)) + '}';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/Cluster$DefaultFailurePolicy".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
