package com.tangosol.coherence.dsltools.precedence;

import com.tangosol.coherence.dsltools.termtrees.AtomicTerm;
import com.tangosol.coherence.dsltools.termtrees.Term;
import com.tangosol.coherence.dsltools.termtrees.Terms;

/**
* An operator: infix (left associative), prefix, or both. It makes
* binaryOperatorNode(name, left, right) or unaryOperatorNode(name, operand).
*/
public class OperatorOPToken
        extends OPToken
    {
    /**
    * Make an operator.
    *
    * @param sId            the operator's text
    * @param nBindingPower  the infix binding power (0 if not infix)
    * @param sInfix         the infix name put in the tree, or null
    * @param sPrefix        the prefix name put in the tree, or null
    * @param nPrefixPower   the binding power of the prefix operand
    */
    public OperatorOPToken(String sId, int nBindingPower, String sInfix, String sPrefix, int nPrefixPower)
        {
        // A prefix-only operator is given power 0, so it never acts as infix.
        super(sId, nBindingPower);
        m_sInfix       = sInfix;
        m_sPrefix      = sPrefix;
        m_nPrefixPower = nPrefixPower;
        }

    public Term nud(OPParser parser)
        {
        if (m_sPrefix == null)
            {
            // No prefix form, so this is an error.
            return super.nud(parser);
            }
        // Only operators binding more strongly than the prefix power join the operand. With a
        // prefix power above "+", -a + b is (-a) + b.
        return Terms.newTerm("unaryOperatorNode", AtomicTerm.createString(m_sPrefix),
                parser.expression(m_nPrefixPower));
        }

    public Term led(OPParser parser, Term left)
        {
        if (m_sInfix == null)
            {
            return super.led(parser, left);
            }
        // The right side is parsed at this operator's own power, so the same operator ends it and
        // a - b - c is (a - b) - c.
        return Terms.newTerm("binaryOperatorNode", AtomicTerm.createString(m_sInfix), left,
                parser.expression(getBindingPower()));
        }

    /**
    * The infix name, or null.
    */
    private final String m_sInfix;

    /**
    * The prefix name, or null.
    */
    private final String m_sPrefix;

    /**
    * The binding power of the prefix operand.
    */
    private final int m_nPrefixPower;
    }
