package com.tangosol.coherence.dsltools.precedence;

import com.tangosol.coherence.dsltools.termtrees.NodeTerm;
import com.tangosol.coherence.dsltools.termtrees.Term;

/**
* ".": a path of names or calls; a.b.c() makes derefNode("a", "b", callNode(c())).
*/
public class PathOPToken
        extends OPToken
    {
    /**
    * Make the token.
    *
    * @param nBindingPower  how strongly "." binds
    */
    public PathOPToken(int nBindingPower)
        {
        super(".", nBindingPower);
        }

    public Term led(OPParser parser, Term left)
        {
        OPScanner scanner = parser.getScanner();
        // The position of the token after "." is taken before parsing it, so the error points
        // there.
        int       nLine   = scanner.getLine();
        int       nColumn = scanner.getColumn();
        // Parsing at "."'s own power leaves a following "." to the outer loop, which extends the
        // path.
        Term      right   = parser.expression(getBindingPower());
        // Only a name or a call may follow "."; a.1 gives a literal node and is rejected.
        if (!right.isAtom() && !((NodeTerm) right).getFunctor().equals("callNode"))
            {
            throw new OPException("a name must follow '.'", nLine, nColumn);
            }

        // a path on the left is extended, not nested
        boolean fPath = !left.isAtom() && ((NodeTerm) left).getFunctor().equals("derefNode");
        // a.b.c gives derefNode(a, b, c), not derefNode(derefNode(a, b), c).
        int     cLeft = fPath ? left.length() : 1;
        Term[]  aTerm = new Term[cLeft + 1];
        for (int i = 0; i < cLeft; i++)
            {
            aTerm[i] = fPath ? left.termAt(i + 1) : left;
            }
        aTerm[cLeft] = right;
        return new NodeTerm("derefNode", aTerm);
        }
    }
