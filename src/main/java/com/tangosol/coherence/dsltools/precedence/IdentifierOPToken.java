package com.tangosol.coherence.dsltools.precedence;

import com.tangosol.coherence.dsltools.termtrees.AtomicTerm;
import com.tangosol.coherence.dsltools.termtrees.Term;

/**
* A name; it makes a string atom. A quoted name ("...") never matches a word.
*/
public class IdentifierOPToken
        extends OPToken
    {
    /**
    * Make a name token.
    *
    * @param sName    the name
    * @param fQuoted  true if it was written in double quotes
    */
    public IdentifierOPToken(String sName, boolean fQuoted)
        {
        super(sName);
        m_fQuoted = fQuoted;
        }

    /**
     * A double-quoted name never matches a word, so it cannot be taken for a keyword or symbol by
     * expect or advanceWhenMatching.
     */
    public boolean matches(String s)
        {
        return !m_fQuoted && super.matches(s);
        }

    public Term nud(OPParser parser)
        {
        // A name makes a string atom that keeps its written case.
        return AtomicTerm.createString(getId());
        }

    /**
    * True if the name was written in double quotes.
    */
    private final boolean m_fQuoted;
    }
