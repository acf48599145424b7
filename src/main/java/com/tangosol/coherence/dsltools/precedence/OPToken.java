package com.tangosol.coherence.dsltools.precedence;

import com.tangosol.coherence.dsltools.termtrees.Term;

/**
* A token of the operator-precedence parser. A plain token (punctuation or a
* reserved word) has binding power 0, so it ends any expression, and can't
* start one.
*/
public class OPToken
    {
    /**
    * Make a token with binding power 0.
    */
    public OPToken(String sId)
        {
        // With power 0 the token never continues an expression, since the parser needs nPower <
        // power and nPower is at least 0.
        this(sId, 0);
        }

    /**
    * Make a token.
    *
    * @param sId            the text the token is looked up by
    * @param nBindingPower  how strongly the token binds the term on its left
    */
    public OPToken(String sId, int nBindingPower)
        {
        m_sId           = sId;
        m_nBindingPower = nBindingPower;
        }

    /**
    * Return the text the token is looked up by.
    */
    public String getId()
        {
        return m_sId;
        }

    /**
    * Return how strongly the token binds the term on its left.
    */
    public int getBindingPower()
        {
        return m_nBindingPower;
        }

    /**
    * Return true if the token is the given word or symbol (case ignored).
    */
    public boolean matches(String s)
        {
        return m_sId.equalsIgnoreCase(s);
        }

    /**
    * Return the term this token makes when it starts an expression; the token
    * has been consumed.
    */
    public Term nud(OPParser parser)
        {
        // By default a token cannot start an expression. It has already been consumed, so the
        // error points at the previous position.
        throw parser.getScanner().errorAtPrevious("unexpected " + this);
        }

    /**
    * Return the term this token makes with the term on its left; the token has
    * been consumed.
    */
    public Term led(OPParser parser, Term left)
        {
        // By default a token cannot follow a term.
        throw parser.getScanner().errorAtPrevious("unexpected " + this);
        }

    public String toString()
        {
        // Quoted for messages, as in "unexpected ')'".
        return "'" + m_sId + "'";
        }

    /**
    * The text the token is looked up by.
    */
    private final String m_sId;

    /**
    * How strongly the token binds the term on its left.
    */
    private final int m_nBindingPower;
    }
