package com.tangosol.coherence.dsltools.precedence;

import com.tangosol.coherence.dsltools.termtrees.AtomicTerm;
import com.tangosol.coherence.dsltools.termtrees.NodeTerm;
import com.tangosol.coherence.dsltools.termtrees.Term;
import com.tangosol.coherence.dsltools.termtrees.Terms;

/**
* "(": groups an expression, or after a name calls it: f(a, b) makes
* callNode(f(a, b)).
*/
public class ParenOPToken
        extends OPToken
    {
    /**
    * Make the token.
    *
    * @param nBindingPower  the binding power of a call
    */
    public ParenOPToken(int nBindingPower)
        {
        super("(", nBindingPower);
        }

    public Term nud(OPParser parser)
        {
        // Inside parentheses the parse starts at power 0, so every operator binds until ")".
        Term t = parser.expression(0);
        parser.expect(")");
        return t;
        }

    public Term led(OPParser parser, Term left)
        {
        // Only a bare name can be called; (a)(1) is rejected.
        if (!left.isAtom())
            {
            throw parser.getScanner().errorAtPrevious("a function name must come before '('");
            }
        // "()" gives no arguments, since expressionList would fail on ")".
        Term[] aArg = parser.getScanner().current().matches(")") ? new Term[0] : parser.expressionList();
        parser.expect(")");
        // f(a, b) gives callNode(f(a, b)): one node named by the function, with the arguments as
        // its children.
        return Terms.newTerm("callNode", new NodeTerm(((AtomicTerm) left).getValue(), aArg));
        }
    }
