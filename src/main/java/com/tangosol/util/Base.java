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
    * Return the exception itself if it is unchecked, else a WrapperException around it.
    */
    public static RuntimeException ensureRuntimeException(Throwable e)
        {
        return e instanceof RuntimeException ? (RuntimeException) e : new WrapperException(e);
        }
    }
