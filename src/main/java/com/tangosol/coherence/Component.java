package com.tangosol.coherence;

/**
 * Root of the component model: a named node in a tree of components with ordered named
 * children, a two-step construction (build the tree, then onInit parent before children)
 * and the static trace and assert helpers.
 */
public abstract class Component
    {
    // ---- Fields declarations ----

    // the name given at construction (or by _addChild)
    private String __m_Name;

    // the parent component
    private Component __m_Parent;

    // registered children: name -> child, in insertion order
    private final java.util.Map __m_Children = new java.util.LinkedHashMap();

    // true once __init has finished building this component
    private volatile boolean __m_Constructed;

    // true once onInit has been run
    private volatile boolean __m_Initialized;

    // two free slots for the use of subclasses
    private Object __m_Feed;
    private Object __m_Sink;

    // the highest level that _trace prints
    private static volatile int __s_TraceLevel = 5;

    // Initializing constructor
    public Component(String sName, Component compParent, boolean fInit)
        {
        // The parent does not register this component here; only _addChild puts a child in its
        // parent's map.
        __m_Name   = sName;
        __m_Parent = compParent;

        // Subclasses pass false and call __init themselves. Java runs a subclass's field
        // initializers only after this constructor returns, so an __init started here would see
        // them unset.
        if (fInit)
            {
            __init();
            }
        }

    /**
     * Initializes the properties and children of this component.
     */
    public void __init()
        {
        __initPrivate();
        // set_Constructed comes last so onInit never sees a half-built component.
        set_Constructed(true);
        }

    /**
     * Private initializer (properties with the initializer expression).
     */
    protected void __initPrivate()
        {
        }

    // ---- construction and initialization ----

    public boolean is_Constructed()
        {
        return __m_Constructed;
        }

    /**
     * Marks this component constructed. When the parent is absent or already initialized,
     * runs onInit on this component and then on its constructed children; otherwise the
     * parent does so once it is initialized itself.
     */
    public void set_Constructed(boolean fConstructed)
        {
        __m_Constructed = fConstructed;

        if (fConstructed)
            {
            Component parent = get_Parent();
            // A component built while its parent is still being built waits; the parent's
            // __initialize reaches it once the parent is initialized.
            if (parent == null || parent.__m_Initialized)
                {
                __initialize();
                }
            }
        }

    // runs onInit once on this component, then on its constructed children in order
    private void __initialize()
        {
        // Checking and setting the flag under the lock makes onInit run at most once, even when a
        // component's own set_Constructed races with its parent's walk.
        synchronized (this)
            {
            if (__m_Initialized)
                {
                return;
                }
            // The flag is set before onInit, so a child constructed during this onInit finds the
            // parent initialized and initializes itself at once.
            __m_Initialized = true;
            }

        onInit();

        Object[] aChild;
        synchronized (__m_Children)
            {
            // This snapshot lets an onInit add children without disturbing the walk; a child added
            // later initializes itself through set_Constructed.
            aChild = __m_Children.values().toArray();
            }
        for (int i = 0; i < aChild.length; i++)
            {
            Component child = (Component) aChild[i];
            // Children that are not built yet are skipped, as are children since linked to another
            // parent.
            if (child.is_Constructed() && child.get_Parent() == this)
                {
                child.__initialize();
                }
            }
        }

    /**
     * Called once the whole tree this component belongs to is built.
     */
    public void onInit()
        {
        }

    // ---- tree ----

    public Component get_Parent()
        {
        return __m_Parent;
        }

    /**
     * The given name, or the short class name when none was given.
     */
    public String get_Name()
        {
        String sName = __m_Name;
        if (sName == null)
            {
            sName = getClass().getName();
            // Both '.' and '$' count as separators, so "a.b.Outer$Inner" gives "Inner". With
            // neither, the index is -1 and the whole name stays.
            sName = sName.substring(Math.max(sName.lastIndexOf('.'), sName.lastIndexOf('$')) + 1);
            }
        return sName;
        }

    /**
     * An existing name is replaced but keeps its place in the order. The replaced child keeps this
     * as its parent while no longer being registered.
     */
    public void _addChild(Component child, String sName)
        {
        child.__m_Parent = this;
        child.__m_Name   = sName;
        synchronized (__m_Children)
            {
            __m_Children.put(sName, child);
            }
        }

    public Component _findChild(String sName)
        {
        synchronized (__m_Children)
            {
            return (Component) __m_Children.get(sName);
            }
        }

    public Component _findName(String sName)
        {
        return _findChild(sName);
        }

    public java.util.Enumeration _enumChildrenInOrder()
        {
        synchronized (__m_Children)
            {
            // The enumeration walks a copy, so later adds do not affect it.
            return java.util.Collections.enumeration(new java.util.ArrayList(__m_Children.values()));
            }
        }

    /**
     * Makes this component the parent of the given one without registering it.
     */
    public void _linkChild(Component child)
        {
        child.__m_Parent = this;
        }

    /**
     * Instantiates the child class registered under the given name, with this as parent;
     * the new child is not registered. Returns null for an unknown name.
     */
    public Component _newChild(String sName)
        {
        java.util.Map mapClass = get_ChildClasses();
        Class clz = mapClass == null ? null : (Class) mapClass.get(sName);
        if (clz == null)
            {
            return null;
            }
        try
            {
            // The class needs a public (String, Component, boolean) constructor. fInit is true, so
            // the child is fully built; its onInit runs now only if this component is already
            // initialized.
            return (Component) clz.getConstructor(String.class, Component.class, boolean.class)
                    .newInstance(sName, this, Boolean.TRUE);
            }
        catch (java.lang.reflect.InvocationTargetException e)
            {
            // The constructor's own exception is wrapped, not the reflection wrapper around it.
            throw new com.tangosol.util.WrapperException(e.getTargetException());
            }
        catch (ReflectiveOperationException e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        }

    /**
     * Map of child name to child class; none in the base.
     */
    protected java.util.Map get_ChildClasses()
        {
        return null;
        }

    /**
     * Instantiates a component by its dotted name ("Component.Util.Daemon" names class
     * com.tangosol.coherence.component.util.Daemon); null when there is no such class.
     */
    public static Component _newInstance(String sName)
        {
        // All parts but the last get a lower-case first letter: "Component.Util.Daemon" gives
        // "com.tangosol.coherence.component.util.Daemon". "A..B" leaves an empty segment.
        String[] asPart = sName.split("\\.");
        StringBuilder sb = new StringBuilder("com.tangosol.coherence");
        for (int i = 0; i < asPart.length; i++)
            {
            String sPart = asPart[i];
            if (i < asPart.length - 1 && sPart.length() > 0)
                {
                sPart = Character.toLowerCase(sPart.charAt(0)) + sPart.substring(1);
                }
            sb.append('.').append(sPart);
            }

        Class clz;
        try
            {
            clz = Class.forName(sb.toString());
            }
        catch (ClassNotFoundException | NoClassDefFoundError e)
            {
            return null;
            }
        if (!Component.class.isAssignableFrom(clz))
            {
            return null;
            }
        try
            {
            // The class needs a public no-argument constructor, or a WrapperException is thrown.
            return (Component) clz.getConstructor().newInstance();
            }
        catch (java.lang.reflect.InvocationTargetException e)
            {
            throw new com.tangosol.util.WrapperException(e.getTargetException());
            }
        catch (ReflectiveOperationException e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        }

    // ---- free slots ----

    public Object get_Feed()
        {
        return __m_Feed;
        }

    public void set_Feed(Object oFeed)
        {
        __m_Feed = oFeed;
        }

    public Object get_Sink()
        {
        return __m_Sink;
        }

    public void set_Sink(Object oSink)
        {
        __m_Sink = oSink;
        }

    public String toString(String s)
        {
        return s;
        }

    // ---- trace and assert ----

    public static int get_TraceLevel()
        {
        return __s_TraceLevel;
        }

    public static void set_TraceLevel(int nLevel)
        {
        __s_TraceLevel = nLevel;
        }

    public static boolean _isTraceEnabled(int nLevel)
        {
        // A higher level means more detail; a level at or below the current setting prints.
        return nLevel <= __s_TraceLevel;
        }

    /**
     * Prints one line to System.err when the level is enabled (1 error, 2 warning,
     * 3 info, 4..9 debug).
     */
    public static void _trace(String sMsg, int nLevel)
        {
        if (_isTraceEnabled(nLevel))
            {
            // SimpleDateFormat is not thread-safe, so each call makes its own. The time is in the
            // default zone.
            String sTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date());
            System.err.println(sTime + " <Level " + nLevel + "> (thread="
                    + Thread.currentThread().getName() + "): " + sMsg);
            }
        }

    public static void _trace(String sMsg)
        {
        // Without a level a message counts as an error (1), so it prints unless the trace level is
        // below 1.
        _trace(sMsg, 1);
        }

    public static void _trace(Throwable e)
        {
        _trace(getStackTrace(e), 1);
        }

    public static void _trace(Throwable e, String sMsg)
        {
        _trace(sMsg + "\n" + getStackTrace(e), 1);
        }

    public static void _assert(boolean fCondition)
        {
        if (!fCondition)
            {
            _assertFailed("Assertion failed");
            }
        }

    public static void _assert(boolean fCondition, String sMsg)
        {
        if (!fCondition)
            {
            _assertFailed(sMsg);
            }
        }

    public static void _assertFailed(String sMsg)
        {
        // This throws whether or not the JVM enables Java assertions.
        throw new IllegalStateException(sMsg);
        }

    public static String getStackTrace(Throwable e)
        {
        java.io.StringWriter writer = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(writer));
        return writer.toString();
        }

    /**
     * The stack of the calling thread.
     */
    public static String get_StackTrace()
        {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] aFrame = new Throwable().getStackTrace();
        // Starting at 1 skips this method's own frame.
        for (int i = 1; i < aFrame.length; i++)
            {
            sb.append("\tat ").append(aFrame[i]).append('\n');
            }
        return sb.toString();
        }
    }
