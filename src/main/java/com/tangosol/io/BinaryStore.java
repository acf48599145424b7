package com.tangosol.io;

import com.tangosol.util.Binary;

import java.util.Iterator;

/**
 * A store of Binary values, each under a Binary key.
 */
public interface BinaryStore
    {
    /**
    * Return the value stored under the key, or null if there is none.
    */
    Binary load(Binary binKey);

    /**
    * Store the value under the key, replacing any value stored there.
    */
    void store(Binary binKey, Binary binValue);

    /**
    * Remove the value stored under the key, if any.
    */
    void erase(Binary binKey);

    /**
    * Remove every value.
    */
    void eraseAll();

    /**
    * Return an Iterator of the keys.
    */
    Iterator keys();
    }
