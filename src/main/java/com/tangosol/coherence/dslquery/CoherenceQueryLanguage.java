package com.tangosol.coherence.dslquery;

import com.tangosol.coherence.dsltools.precedence.LiteralOPToken;
import com.tangosol.coherence.dsltools.precedence.OPException;
import com.tangosol.coherence.dsltools.precedence.OPParser;
import com.tangosol.coherence.dsltools.precedence.OPScanner;
import com.tangosol.coherence.dsltools.precedence.OPToken;
import com.tangosol.coherence.dsltools.precedence.OperatorOPToken;
import com.tangosol.coherence.dsltools.precedence.ParenOPToken;
import com.tangosol.coherence.dsltools.precedence.PathOPToken;
import com.tangosol.coherence.dsltools.precedence.TokenTable;
import com.tangosol.coherence.dsltools.termtrees.AtomicTerm;
import com.tangosol.coherence.dsltools.termtrees.NodeTerm;
import com.tangosol.coherence.dsltools.termtrees.Term;
import com.tangosol.coherence.dsltools.termtrees.Terms;

/**
* The tokens of the query language, for SQLOPParser.
* <br>
* Expressions, loosest first: or ||; and &amp;&amp;; not !; = == != &lt;&gt; &lt;
* &lt;= &gt; &gt;= like, in (list), between a and b, and not like/in/between;
* + -; * /; unary - +; the path "."; calls f(...). Values: 'strings',
* numbers, true, false, null, names, "quoted names", and bind variables ?1
* (by position) and :name (by name).
* <br>
* The extended language adds the reserved word "group", for group by.
*/
public class CoherenceQueryLanguage
    {
    /**
    * Return the tokens of the plain language.
    */
    public static TokenTable sqlTokenTable()
        {
        return getSqlTokenTable(false);
        }

    /**
    * Return the tokens of the language.
    *
    * @param fExtended  true for the extended language
    */
    public static TokenTable getSqlTokenTable(boolean fExtended)
        {
        TokenTable tokens = new TokenTable();

        // words and symbols that end an expression
        for (String s : new String[] {")", ",", ";", "from", "where", "set"})
            {
            tokens.addToken(new OPToken(s));
            }
        // "group" is reserved only in the extended language.
        if (fExtended)
            {
            tokens.addToken(new OPToken("group"));
            }

        tokens.addToken(new LiteralOPToken("true", new AtomicTerm("true", AtomicTerm.BOOLEANLITERAL)));
        tokens.addToken(new LiteralOPToken("false", new AtomicTerm("false", AtomicTerm.BOOLEANLITERAL)));
        tokens.addToken(new LiteralOPToken("null", AtomicTerm.createNull()));

        // "or" and "||" both put "||" in the tree; likewise "and" and "&&" put "&&".
        infix(tokens, BP_OR, "||", "or", "||");
        infix(tokens, BP_AND, "&&", "and", "&&");
        tokens.addToken(new NotOPToken());
        // With a left power of 0, "!" can only be a prefix.
        tokens.addToken(new OperatorOPToken("!", 0, null, "!", BP_NOT));
        infix(tokens, BP_COMPARE, "==", "=", "==");
        // "!=" and "<>" both become "!=".
        infix(tokens, BP_COMPARE, "!=", "!=", "<>");
        infix(tokens, BP_COMPARE, "<", "<");
        infix(tokens, BP_COMPARE, "<=", "<=");
        infix(tokens, BP_COMPARE, ">", ">");
        infix(tokens, BP_COMPARE, ">=", ">=");
        infix(tokens, BP_COMPARE, "like", "like");
        tokens.addToken(new InOPToken());
        tokens.addToken(new BetweenOPToken());
        // Binary at BP_SUM, unary at BP_UNARY, so "-2 * 3" parses as (-2) * 3.
        tokens.addToken(new OperatorOPToken("+", BP_SUM, "+", "+", BP_UNARY));
        tokens.addToken(new OperatorOPToken("-", BP_SUM, "-", "-", BP_UNARY));
        infix(tokens, BP_PRODUCT, "*", "*");
        infix(tokens, BP_PRODUCT, "/", "/");
        tokens.addToken(new PathOPToken(BP_PATH));
        tokens.addToken(new ParenOPToken(BP_CALL));
        tokens.addToken(new BindingOPToken("?"));
        tokens.addToken(new BindingOPToken(":"));
        return tokens;
        }

    /**
    * Add infix operators that put the same name in the tree.
    */
    private static void infix(TokenTable tokens, int nPower, String sName, String... asId)
        {
        for (String sId : asId)
            {
            // A left power of nPower and no prefix name, so these operators are infix only.
            tokens.addToken(new OperatorOPToken(sId, nPower, sName, null, 0));
            }
        }

    /**
    * Return a node of a binary operator.
    */
    private static Term binary(String sName, Term left, Term right)
        {
        return Terms.newTerm("binaryOperatorNode", AtomicTerm.createString(sName), left, right);
        }

    // ----- tokens of this language -----------------------------------------

    /**
    * "not": prefix negation, or infix before like, in or between, which makes
    * unaryOperatorNode("!", ...) of that comparison.
    */
    private static class NotOPToken
            extends OperatorOPToken
        {
        NotOPToken()
            {
            // As a prefix it binds at BP_NOT, below comparisons, so "not a = b" negates a = b; as
            // an infix it binds at BP_COMPARE.
            super("not", BP_COMPARE, null, "!", BP_NOT);
            }

        public Term led(OPParser parser, Term left)
            {
            OPScanner scanner = parser.getScanner();
            OPToken   token   = scanner.current();
            // The token after "not" must be like, in or between; anything else is an error.
            if (!token.matches("like") && !token.matches("in") && !token.matches("between"))
                {
                throw scanner.error("'like', 'in' or 'between' expected after 'not', found " + token);
                }
            scanner.next();
            // The comparison is built by that token's own led, then wrapped in "!".
            return Terms.newTerm("unaryOperatorNode", AtomicTerm.createString("!"), token.led(parser, left));
            }
        }

    /**
    * "in (a, b, ...)": makes binaryOperatorNode("in", left, listNode(a, b, ...)).
    */
    private static class InOPToken
            extends OPToken
        {
        InOPToken()
            {
            super("in", BP_COMPARE);
            }

        public Term led(OPParser parser, Term left)
            {
            // The list must be in parentheses; a comma-separated list of expressions is read
            // between them.
            parser.expect("(");
            Term[] aTerm = parser.expressionList();
            parser.expect(")");
            return binary("in", left, new NodeTerm("listNode", aTerm));
            }
        }

    /**
    * "between a and b": makes binaryOperatorNode("between", left, listNode(a, b)).
    */
    private static class BetweenOPToken
            extends OPToken
        {
        BetweenOPToken()
            {
            super("between", BP_COMPARE);
            }

        public Term led(OPParser parser, Term left)
            {
            // Both bounds are parsed at BP_COMPARE, so the parse stops before "and" (BP_AND is
            // lower): "x between 1 and 5 and y = 2" gives between(x, 1, 5), then and.
            Term low = parser.expression(BP_COMPARE);
            parser.expect("and");
            Term high = parser.expression(BP_COMPARE);
            return binary("between", left, Terms.newTerm("listNode", low, high));
            }
        }

    /**
    * A bind variable: ?n makes bindingNode(n) with an int atom, :name makes
    * bindingNode("name") with a string atom.
    */
    private static class BindingOPToken
            extends OPToken
        {
        BindingOPToken(String sId)
            {
            super(sId);
            }

        public Term nud(OPParser parser)
            {
            OPScanner scanner = parser.getScanner();
            // The position is taken before the operand is parsed, so an error points at it.
            int       nLine   = scanner.getLine();
            int       nColumn = scanner.getColumn();
            // No operator binds as tightly as BP_MAX, so only a single operand is read.
            Term      t       = parser.expression(BP_MAX);
            if (matches("?"))
                {
                // "?" needs an integer literal: "?1" gives bindingNode(1), while "?x" or "?1.5" is
                // an error.
                if (!t.isAtom() && ((NodeTerm) t).getFunctor().equals("literal")
                    && ((AtomicTerm) t.termAt(1)).getTypeCode() == AtomicTerm.INTEGERLITERAL)
                    {
                    return Terms.newTerm("bindingNode", t.termAt(1));
                    }
                throw new OPException("a number must follow '?'", nLine, nColumn);
                }
            // ":" needs an atom, as a name gives; anything else is an error.
            if (t.isAtom())
                {
                return Terms.newTerm("bindingNode", t);
                }
            throw new OPException("a name must follow ':'", nLine, nColumn);
            }
        }

    // ----- binding powers ----------------------------------------------------

    private static final int BP_OR      = 10;
    /**
     * Higher binds tighter: "a or b and c" is a or (b and c), and "a + b * c" is a + (b * c).
     */
    private static final int BP_AND     = 20;
    private static final int BP_NOT     = 30;
    private static final int BP_COMPARE = 40;
    private static final int BP_SUM     = 50;
    private static final int BP_PRODUCT = 60;
    private static final int BP_UNARY   = 70;
    private static final int BP_PATH    = 80;
    private static final int BP_CALL    = 90;
    private static final int BP_MAX     = 100;
    }
