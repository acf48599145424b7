package sun.misc;

/**
 * Stand-in for sun.misc.AtomicLong, which today's JDKs lack: a long read and changed atomically,
 * here over java.util.concurrent.atomic.AtomicLong. The build compiles it into the module
 * jdk.unsupported with --patch-module, for javac and for the runs that use it.
 */
public final class AtomicLong
    {
    private AtomicLong(long lValue)
        {
        m_value = new java.util.concurrent.atomic.AtomicLong(lValue);
        }

    public static AtomicLong newAtomicLong(long lValue)
        {
        return new AtomicLong(lValue);
        }

    public long get()
        {
        return m_value.get();
        }

    /**
    * Set the value to lNew if it is lAssume; return whether it was.
    */
    public boolean attemptUpdate(long lAssume, long lNew)
        {
        return m_value.compareAndSet(lAssume, lNew);
        }

    /**
    * Set the value; return whether it was stored, which it always is here.
    */
    public boolean attemptSet(long lNew)
        {
        m_value.set(lNew);
        return true;
        }

    private final java.util.concurrent.atomic.AtomicLong m_value;
    }
