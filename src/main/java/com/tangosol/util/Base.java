package com.tangosol.util;

/**
 * Base class of the project's classes, holding the helpers they share.
 */
public class Base
    {
    /**
    * Create a thread, not yet started.
    *
    * @param group     the thread group, or null for the current thread's
    * @param runnable  what the thread runs
    * @param sName     the thread name
    */
    public static Thread makeThread(ThreadGroup group, Runnable runnable, String sName)
        {
        return new Thread(group, runnable, sName);
        }

    /**
    * Throw an AssertionError if the condition is false.
    */
    public static void azzert(boolean f)
        {
        if (!f)
            {
            throw new AssertionError("Assertion failed");
            }
        }

    /**
    * Print a line on the standard output.
    */
    public static void out(String s)
        {
        System.out.println(s);
        }

    /**
    * Print an object's string on the standard output.
    */
    public static void out(Object o)
        {
        out(String.valueOf(o));
        }

    /**
    * Print a value on the standard output.
    */
    public static void trace(boolean f)
        {
        out(String.valueOf(f));
        }

    /**
    * Return the exception itself if it is unchecked, else a WrapperException around it.
    */
    public static RuntimeException ensureRuntimeException(Throwable e)
        {
        return e instanceof RuntimeException ? (RuntimeException) e : new WrapperException(e);
        }
    }
