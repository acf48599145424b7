package com.tangosol.coherence.dsltools.precedence;

import com.tangosol.coherence.dsltools.termtrees.Term;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
* An operator-precedence parser of expressions: each token says what it makes
* at the start of an expression (nud) and after a term (led), and how strongly
* it binds.
*/
public class OPParser
    {
    /**
    * Make a parser of the given text.
    *
    * @param reader  the text
    * @param tokens  the language's tokens
    */
    public OPParser(Reader reader, TokenTable tokens)
        {
        m_scanner = new OPScanner(reader, tokens);
        }

    /**
    * Return the scanner.
    */
    public OPScanner getScanner()
        {
        return m_scanner;
        }

    /**
    * Parse an expression whose operators bind more strongly than nPower.
    */
    public Term expression(int nPower)
        {
        OPScanner scanner = m_scanner;
        OPToken   token   = scanner.current();
        // The token is consumed before nud or led runs, so they see the following token as
        // current, and errorAtPrevious points at this one.
        scanner.next();
        Term left = token.nud(this);
        // The loop stops at equal power. Since led parses its right side at its own power, a - b -
        // c becomes (a - b) - c.
        while (nPower < scanner.current().getBindingPower())
            {
            token = scanner.current();
            scanner.next();
            left = token.led(this, left);
            }
        return left;
        }

    /**
    * Parse one or more expressions separated by commas.
    */
    public Term[] expressionList()
        {
        List<Term> list = new ArrayList<>();
        do
            {
            // Each expression stops at ",", which has binding power 0 as a plain token.
            list.add(expression(0));
            }
        while (m_scanner.advanceWhenMatching(","));
        return list.toArray(new Term[0]);
        }

    /**
    * Consume the given word or symbol, or raise an error.
    */
    public void expect(String s)
        {
        // The match ignores case.
        if (!m_scanner.advanceWhenMatching(s))
            {
            throw m_scanner.error("'" + s + "' expected, found " + m_scanner.current());
            }
        }

    /**
    * The scanner.
    */
    private final OPScanner m_scanner;
    }
