package com.tangosol.coherence.dsltools.termtrees;

import java.util.Objects;

/**
* A leaf of a term tree: a value held as text, with a type code.
*/
public class AtomicTerm
        extends Term
    {
    /**
    * Make an atom.
    *
    * @param sValue  the value as text (null for the null atom)
    * @param nType   one of the *LITERAL type codes
    */
    public AtomicTerm(String sValue, int nType)
        {
        // The value stays as text, so numbers are parsed from it later.
        m_sValue = sValue;
        m_nType  = nType;
        }

    /**
    * Return a string atom.
    */
    public static AtomicTerm createString(String s)
        {
        return new AtomicTerm(s, STRINGLITERAL);
        }

    /**
    * Return the null atom.
    */
    public static AtomicTerm createNull()
        {
        return new AtomicTerm(null, NULLLITERAL);
        }

    /**
    * Return the value as text; null for the null atom.
    */
    public String getValue()
        {
        return m_sValue;
        }

    /**
    * Return the type code.
    */
    public int getTypeCode()
        {
        return m_nType;
        }

    public boolean isAtom()
        {
        return true;
        }

    public int length()
        {
        // An atom has no children: loops over children skip it, and termAt throws.
        return 0;
        }

    public Term termAt(int index)
        {
        throw new IndexOutOfBoundsException("an atom has no children");
        }

    public boolean termEqual(Term t)
        {
        // Both the type and the text must be equal, so string "1" differs from int 1; two null
        // atoms are equal.
        return t instanceof AtomicTerm && ((AtomicTerm) t).m_nType == m_nType
               && Objects.equals(((AtomicTerm) t).m_sValue, m_sValue);
        }

    public String toString()
        {
        // Strings are shown in double quotes and other types bare; the null atom shows as null.
        return m_nType == STRINGLITERAL ? '"' + m_sValue + '"' : String.valueOf(m_sValue);
        }

    /**
    * Type code of a string (also of names).
    */
    public static final int STRINGLITERAL  = 1;
    /**
    * Type code of an int.
    */
    public static final int INTEGERLITERAL = 2;
    /**
    * Type code of a long.
    */
    public static final int LONGLITERAL    = 3;
    /**
    * Type code of a double.
    */
    public static final int DOUBLELITERAL  = 4;
    /**
    * Type code of true or false.
    */
    public static final int BOOLEANLITERAL = 5;
    /**
    * Type code of null.
    */
    public static final int NULLLITERAL    = 6;

    /**
    * The value as text.
    */
    private final String m_sValue;

    /**
    * The type code.
    */
    private final int m_nType;
    }
