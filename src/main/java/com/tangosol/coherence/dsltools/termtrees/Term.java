package com.tangosol.coherence.dsltools.termtrees;

/**
* A node of a parsed statement's tree: an atom, or a functor with children.
*/
public abstract class Term
    {
    /**
    * Return true if this term is an atom (a leaf).
    */
    public abstract boolean isAtom();

    /**
    * Return the number of children.
    */
    public abstract int length();

    /**
    * Return the child at the given index, counted from 1.
    */
    public abstract Term termAt(int index);

    /**
    * Return true if the given term has the same shape and values as this one.
    */
    public abstract boolean termEqual(Term t);
    }
