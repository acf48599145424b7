package com.tangosol.coherence.dsltools.precedence;

import com.tangosol.coherence.dsltools.termtrees.AtomicTerm;
import com.tangosol.coherence.dsltools.termtrees.Term;
import com.tangosol.coherence.dsltools.termtrees.Terms;

/**
* A literal value; it makes literal(atom) and never matches a word.
*/
public class LiteralOPToken
        extends OPToken
    {
    /**
    * Make a literal token.
    *
    * @param sId   the text the token is looked up by or was scanned from
    * @param atom  the value
    */
    public LiteralOPToken(String sId, AtomicTerm atom)
        {
        super(sId);
        m_atom = atom;
        }

    public boolean matches(String s)
        {
        // A literal never matches a word, so 'from' written as a string cannot be consumed as the
        // word from.
        return false;
        }

    public Term nud(OPParser parser)
        {
        // The literal wrapper tells a value apart from a name, since both may be string atoms.
        return Terms.newTerm("literal", m_atom);
        }

    /**
    * The value.
    */
    private final AtomicTerm m_atom;
    }
