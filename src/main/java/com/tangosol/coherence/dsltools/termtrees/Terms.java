package com.tangosol.coherence.dsltools.termtrees;

/**
* Helpers to build term trees.
*/
public class Terms
    {
    /**
    * Return a node with the given functor and children.
    */
    public static NodeTerm newTerm(String sFunctor, Term... aTerm)
        {
        // The constructor copies the varargs array, so callers may reuse it.
        return new NodeTerm(sFunctor, aTerm);
        }
    }
