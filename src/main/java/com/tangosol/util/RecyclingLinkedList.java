package com.tangosol.util;

/**
 * The thread-safe linked list that the node's queues keep their elements in.
 */
public class RecyclingLinkedList
        extends SafeLinkedList
    {
    }
