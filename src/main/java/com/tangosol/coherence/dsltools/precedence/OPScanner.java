package com.tangosol.coherence.dsltools.precedence;

import com.tangosol.coherence.dsltools.termtrees.AtomicTerm;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
* Splits text into tokens, one token ahead, keeping the line and column where
* each starts. It knows names, 'strings' ('' for a quote), "quoted names",
* numbers (int, long with L, double), and the table's words and symbols.
*/
public class OPScanner
    {
    /**
    * Make a scanner over all the reader's text.
    *
    * @param reader  the text
    * @param tokens  the language's tokens
    */
    public OPScanner(Reader reader, TokenTable tokens)
        {
        // The whole reader is read at once, and the reader is not closed here.
        StringBuilder sb = new StringBuilder();
        char[]        ach = new char[4096];
        try
            {
            // read returns -1 only at the end; a read of zero characters just loops again.
            for (int c = reader.read(ach); c >= 0; c = reader.read(ach))
                {
                sb.append(ach, 0, c);
                }
            }
        catch (IOException e)
            {
            throw new UncheckedIOException(e);
            }
        m_sText  = sb.toString();
        m_tokens = tokens;
        }

    /**
    * Return the current token.
    */
    public OPToken current()
        {
        // Scanning waits until the first token is asked for, so bad text raises its error then,
        // not in the constructor.
        if (m_token == null)
            {
            m_token = scan();
            }
        return m_token;
        }

    /**
    * Move to the next token.
    */
    public void next()
        {
        // Makes sure the current token exists before its position becomes the previous one.
        current();
        m_nPrevLine   = m_nLine;
        m_nPrevColumn = m_nColumn;
        m_token       = scan();
        }

    /**
    * Move on if the current token is the given word or symbol.
    *
    * @return true if it was
    */
    public boolean advanceWhenMatching(String s)
        {
        if (current().matches(s))
            {
            next();
            return true;
            }
        return false;
        }

    /**
    * Return true if all the text has been read.
    */
    public boolean isEnd()
        {
        return current() == END;
        }

    /**
    * Return the line of the current token.
    */
    public int getLine()
        {
        current();
        return m_nLine;
        }

    /**
    * Return the column of the current token.
    */
    public int getColumn()
        {
        current();
        return m_nColumn;
        }

    /**
    * Return an error at the current token.
    */
    public OPException error(String sMessage)
        {
        return new OPException(sMessage, getLine(), getColumn());
        }

    /**
    * Return an error at the token before the current one.
    */
    public OPException errorAtPrevious(String sMessage)
        {
        return new OPException(sMessage, m_nPrevLine, m_nPrevColumn);
        }

    /**
    * Read the next token.
    */
    protected OPToken scan()
        {
        String s = m_sText;
        while (m_of < s.length() && Character.isWhitespace(s.charAt(m_of)))
            {
            step();
            }
        // The position is taken after skipping whitespace, so it is the token's first character.
        // At the end it is just past the last character.
        m_nLine   = m_nNextLine;
        m_nColumn = m_nNextColumn;
        if (m_of >= s.length())
            {
            return END;
            }

        char ch    = s.charAt(m_of);
        int  ofTok = m_of;
        // Names start with a Java identifier start character, so "_" and "$" are allowed.
        if (Character.isJavaIdentifierStart(ch))
            {
            while (m_of < s.length() && Character.isJavaIdentifierPart(s.charAt(m_of)))
                {
                step();
                }
            String  sWord = s.substring(ofTok, m_of);
            // Words are looked up in lower case, so keywords ignore case. A name keeps its written
            // text.
            OPToken token = m_tokens.lookup(sWord.toLowerCase());
            return token == null ? new IdentifierOPToken(sWord, false) : token;
            }
        if (Character.isDigit(ch))
            {
            return scanNumber();
            }
        if (ch == '\'' || ch == '"')
            {
            String sQuoted = scanQuoted(ch);
            // Double quotes make a name and single quotes a string literal; the token's id is the
            // text without the quotes.
            return ch == '"' ? new IdentifierOPToken(sQuoted, true)
                             : new LiteralOPToken(sQuoted, AtomicTerm.createString(sQuoted));
            }

        // symbols: the longest one in the table
        for (int cch = Math.min(2, s.length() - m_of); cch > 0; cch--)
            {
            OPToken token = m_tokens.lookup(s.substring(m_of, m_of + cch));
            if (token != null)
                {
                for (int i = 0; i < cch; i++)
                    {
                    step();
                    }
                return token;
                }
            }
        throw fault("unexpected character '" + ch + "'");
        }

    /**
    * Read a number: digits, an optional fraction and exponent (a double), or
    * an L suffix (a long); an int too large for an int is a long.
    */
    protected OPToken scanNumber()
        {
        String  s       = m_sText;
        int     ofTok   = m_of;
        boolean fDouble = false;
        skipDigits();
        // A dot belongs to the number only when a digit follows: "1.5" is a double, while "1." is
        // 1 followed by ".".
        if (isAt('.', 0) && isDigitAt(1))
            {
            step();
            skipDigits();
            fDouble = true;
            }
        // An exponent needs a digit, with an optional sign before it: "2E-3" is a double, while
        // "1e" is 1 followed by the name e.
        if ((isAt('e', 0) || isAt('E', 0))
            && (isDigitAt(1) || (isAt('+', 1) || isAt('-', 1)) && isDigitAt(2)))
            {
            // Steps over the "e" and either the sign or the first digit.
            step();
            step();
            skipDigits();
            fDouble = true;
            }
        String sNum  = s.substring(ofTok, m_of);
        // An L suffix is taken only after an integer. It is not part of the token text, and "1.5L"
        // is 1.5 followed by the name L.
        boolean fLong = !fDouble && (isAt('l', 0) || isAt('L', 0));
        if (fLong)
            {
            step();
            }
        int nType = fDouble ? AtomicTerm.DOUBLELITERAL : fLong ? AtomicTerm.LONGLITERAL : AtomicTerm.INTEGERLITERAL;
        try
            {
            // An int too large for int becomes a long: 3000000000 is LONGLITERAL. Beyond the long
            // range it is an error. Doubles are not range-checked here, and a leading "-" is a
            // separate token.
            if (nType == AtomicTerm.INTEGERLITERAL)
                {
                try
                    {
                    Integer.parseInt(sNum);
                    }
                catch (NumberFormatException e)
                    {
                    nType = AtomicTerm.LONGLITERAL;
                    }
                }
            if (nType == AtomicTerm.LONGLITERAL)
                {
                Long.parseLong(sNum);
                }
            }
        catch (NumberFormatException e)
            {
            throw fault("number too large: " + sNum);
            }
        return new LiteralOPToken(sNum, new AtomicTerm(sNum, nType));
        }

    /**
    * Read text between the given quotes; a doubled quote stands for one.
    */
    protected String scanQuoted(char chQuote)
        {
        String        s  = m_sText;
        StringBuilder sb = new StringBuilder();
        // Skips the opening quote.
        step();
        while (true)
            {
            if (m_of >= s.length())
                {
                // The error points at the token's opening quote.
                throw fault("missing closing " + chQuote);
                }
            char ch = s.charAt(m_of);
            step();
            // A doubled quote stands for one quote: 'it''s' gives it's.
            if (ch == chQuote)
                {
                if (!isAt(chQuote, 0))
                    {
                    return sb.toString();
                    }
                step();
                }
            sb.append(ch);
            }
        }

    /**
    * Return an error at the start of the token being read.
    */
    private OPException fault(String sMessage)
        {
        return new OPException(sMessage, m_nLine, m_nColumn);
        }

    /**
    * Skip decimal digits.
    */
    private void skipDigits()
        {
        while (isDigitAt(0))
            {
            step();
            }
        }

    /**
    * Return true if the character cch ahead is ch.
    */
    private boolean isAt(char ch, int cch)
        {
        return m_of + cch < m_sText.length() && m_sText.charAt(m_of + cch) == ch;
        }

    /**
    * Return true if the character cch ahead is a decimal digit.
    */
    private boolean isDigitAt(int cch)
        {
        return m_of + cch < m_sText.length() && Character.isDigit(m_sText.charAt(m_of + cch));
        }

    /**
    * Move one character on, keeping the line and column.
    */
    private void step()
        {
        // Only '\n' starts a line, and columns count UTF-16 characters.
        if (m_sText.charAt(m_of++) == '\n')
            {
            m_nNextLine++;
            m_nNextColumn = 1;
            }
        else
            {
            m_nNextColumn++;
            }
        }

    /**
    * The token at the end of the text.
    */
    private static final OPToken END = new OPToken("")
        {
        public String toString()
            {
            return "end of input";
            }
        };

    /**
    * All the text.
    */
    private final String m_sText;

    /**
    * The language's tokens.
    */
    private final TokenTable m_tokens;

    /**
    * The current token, or null before the first is read.
    */
    private OPToken m_token;

    /**
    * The offset of the next character to read.
    */
    private int m_of;

    /**
    * The line and column of the next character to read.
    */
    private int m_nNextLine = 1;
    private int m_nNextColumn = 1;

    /**
    * The line and column of the current token.
    */
    private int m_nLine = 1;
    private int m_nColumn = 1;

    /**
    * The line and column of the token before the current one.
    */
    private int m_nPrevLine = 1;
    private int m_nPrevColumn = 1;
    }
