package com.tangosol.util;

/**
 * Builds hash codes from several values: each call folds one value into the hash so far.
 */
public abstract class HashHelper
    {
    public static int hash(boolean f, int nHash)
        {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. Overflow wraps
        // silently.
        return 31 * nHash + (f ? 1231 : 1237);
        }

    public static int hash(int n, int nHash)
        {
        return 31 * nHash + n;
        }
    }
