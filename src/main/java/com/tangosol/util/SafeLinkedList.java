/*
 * Synchronizes the LinkedList operations it overrides on the list itself, so each such call sees
 * the list whole. A sequence of calls, such as isEmpty followed by removeFirst, is not atomic
 * unless the caller holds the monitor across it. Operations not overridden here, such as iterator
 * and the inherited queue methods, are not synchronized by this class.
 */
package com.tangosol.util;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A LinkedList whose single operations may be called by several threads at once; iterating it
 * needs the caller to hold its monitor.
 */
public class SafeLinkedList
        extends LinkedList
    {
    public synchronized boolean add(Object o)
        {
        return super.add(o);
        }

    public synchronized void add(int i, Object o)
        {
        super.add(i, o);
        }

    public synchronized boolean addAll(Collection coll)
        {
        return super.addAll(coll);
        }

    public synchronized void addFirst(Object o)
        {
        super.addFirst(o);
        }

    public synchronized void addLast(Object o)
        {
        super.addLast(o);
        }

    public synchronized Object get(int i)
        {
        return super.get(i);
        }

    public synchronized Object getFirst()
        {
        return super.getFirst();
        }

    public synchronized Object set(int i, Object o)
        {
        return super.set(i, o);
        }

    public synchronized Object remove(int i)
        {
        return super.remove(i);
        }

    public synchronized boolean remove(Object o)
        {
        return super.remove(o);
        }

    public synchronized Object removeFirst()
        {
        // Throws NoSuchElementException on an empty list, as LinkedList does; a caller that
        // checked size first must hold the monitor across both calls for that check to still hold.
        return super.removeFirst();
        }

    public synchronized void clear()
        {
        super.clear();
        }

    public synchronized int size()
        {
        return super.size();
        }

    public synchronized boolean isEmpty()
        {
        return super.isEmpty();
        }

    public synchronized boolean contains(Object o)
        {
        return super.contains(o);
        }

    public synchronized int indexOf(Object o)
        {
        return super.indexOf(o);
        }

    public synchronized Object[] toArray()
        {
        return super.toArray();
        }

    public synchronized Object[] toArray(Object[] ao)
        {
        return super.toArray(ao);
        }
    }
