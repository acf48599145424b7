package com.tangosol.coherence.dsltools.termtrees;

/**
* An inner node of a term tree: a functor name and its children.
* A child node whose functor names an attribute (e.g. from("c")) holds the
* attribute's value as its first child.
*/
public class NodeTerm
        extends Term
    {
    /**
    * Make a node.
    *
    * @param sFunctor  the functor name
    * @param aTerm     the children
    */
    public NodeTerm(String sFunctor, Term[] aTerm)
        {
        m_sFunctor = sFunctor;
        // Copies the array so later changes to the caller's array don't reach this node; the
        // children themselves are shared, not copied.
        m_aTerm    = aTerm.clone();
        }

    /**
    * Return the functor name.
    */
    public String getFunctor()
        {
        return m_sFunctor;
        }

    /**
    * Return the first child node with the given functor, or null.
    */
    public NodeTerm findChild(String sFunctor)
        {
        for (Term t : m_aTerm)
            {
            // Atoms are skipped; every other child is cast to NodeTerm, so a non-atom Term of
            // another class throws ClassCastException here.
            if (!t.isAtom() && ((NodeTerm) t).m_sFunctor.equals(sFunctor))
                {
                return (NodeTerm) t;
                }
            }
        return null;
        }

    /**
    * Return the value (first child) of the child node with the given functor,
    * or null if there is no such child or it is empty.
    */
    public Term findAttribute(String sFunctor)
        {
        NodeTerm child = findChild(sFunctor);
        // termAt counts from 1, so this is the child's first child: for from("c") it returns "c".
        return child == null || child.length() == 0 ? null : child.termAt(1);
        }

    /**
    * Return true if this node's children equal the leading children of the
    * given node; the functors are not compared.
    */
    public boolean headChildrenTermEqual(NodeTerm t)
        {
        // A longer node cannot be the head of a shorter one; an empty node matches the head of any
        // node.
        if (length() > t.length())
            {
            return false;
            }
        for (int i = 1; i <= length(); i++)
            {
            if (!termAt(i).termEqual(t.termAt(i)))
                {
                return false;
                }
            }
        return true;
        }

    public boolean isAtom()
        {
        return false;
        }

    public int length()
        {
        return m_aTerm.length;
        }

    public Term termAt(int index)
        {
        // Indexes count from 1: termAt(1) is m_aTerm[0], and 0 or past length() throws
        // ArrayIndexOutOfBoundsException.
        return m_aTerm[index - 1];
        }

    public boolean termEqual(Term t)
        {
        if (!(t instanceof NodeTerm) || !((NodeTerm) t).m_sFunctor.equals(m_sFunctor)
            || t.length() != length())
            {
            return false;
            }
        for (int i = 1; i <= length(); i++)
            {
            if (!termAt(i).termEqual(t.termAt(i)))
                {
                return false;
                }
            }
        return true;
        }

    public String toString()
        {
        StringBuilder sb = new StringBuilder(m_sFunctor).append('(');
        for (int i = 0; i < m_aTerm.length; i++)
            {
            // No separator before the first child: a functor f with children a and b prints as
            // f(a, b).
            sb.append(i == 0 ? "" : ", ").append(m_aTerm[i]);
            }
        return sb.append(')').toString();
        }

    /**
    * The functor name.
    */
    private final String m_sFunctor;

    /**
    * The children.
    */
    private final Term[] m_aTerm;
    }
