package com.tangosol.coherence.component.net;

/**
 * Flow control towards one Member. The static properties are the cluster-wide switches set
 * by Cluster.onStart from the configuration.
 */
public class Member$FlowControl
        extends com.tangosol.coherence.component.Net
    {
    // ---- Fields declarations ----

    // flow control is used at all
    private static volatile boolean __s_Enabled;

    // most packets that may be outstanding (sent, not yet acknowledged) to one member
    private static volatile int __s_OutstandingPacketMaximum;

    // fewest packets the outstanding limit may be lowered to
    private static volatile int __s_OutstandingPacketMinimum;

    // lost packets in a row after which the member counts as deaf
    private static volatile int __s_LostPacketThreshold;

    // Default constructor
    public Member$FlowControl()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Member$FlowControl(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Member$FlowControl();
        }

    // the Member this flow control belongs to
    private com.tangosol.coherence.Component get_Module()
        {
        // This is the parent component, which is the owning Member when this instance was created
        // as that Member's FlowControl child.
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

    public static boolean isEnabled()
        {
        return __s_Enabled;
        }

    public static void setEnabled(boolean fEnabled)
        {
        // The switches are static, so the flow control of every Member shares one value. Being
        // volatile, a value set at start is seen by threads that are already running.
        __s_Enabled = fEnabled;
        }

    public static int getOutstandingPacketMaximum()
        {
        return __s_OutstandingPacketMaximum;
        }

    public static void setOutstandingPacketMaximum(int c)
        {
        __s_OutstandingPacketMaximum = c;
        }

    public static int getOutstandingPacketMinimum()
        {
        return __s_OutstandingPacketMinimum;
        }

    public static void setOutstandingPacketMinimum(int c)
        {
        __s_OutstandingPacketMinimum = c;
        }

    public static int getLostPacketThreshold()
        {
        return __s_LostPacketThreshold;
        }

    public static void setLostPacketThreshold(int c)
        {
        __s_LostPacketThreshold = c;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The name holds a '$' because this top-level class is named like a nested one.
            // Replacing the slashes with dots gives the binary name that Class.forName expects.
            return Class.forName("com.tangosol.coherence/component/net/Member$FlowControl".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            // A missing class surfaces as an Error rather than a checked exception, so callers of
            // get_CLASS need no catch.
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
