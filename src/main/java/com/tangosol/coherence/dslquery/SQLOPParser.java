package com.tangosol.coherence.dslquery;

import com.tangosol.coherence.dsltools.precedence.IdentifierOPToken;
import com.tangosol.coherence.dsltools.precedence.LiteralOPToken;
import com.tangosol.coherence.dsltools.precedence.OPException;
import com.tangosol.coherence.dsltools.precedence.OPParser;
import com.tangosol.coherence.dsltools.precedence.OPScanner;
import com.tangosol.coherence.dsltools.precedence.OPToken;
import com.tangosol.coherence.dsltools.precedence.TokenTable;
import com.tangosol.coherence.dsltools.termtrees.AtomicTerm;
import com.tangosol.coherence.dsltools.termtrees.NodeTerm;
import com.tangosol.coherence.dsltools.termtrees.Term;
import com.tangosol.coherence.dsltools.termtrees.Terms;

import java.io.Reader;

/**
* Parses statements of the query language into term trees, one statement per
* call to parse(); a statement ends at ";" (left for the caller) or the end.
* Statement words are not case sensitive. Statements and their trees:
* <pre>
* select [distinct] * | expr, ... from c [alias] [where p] [group by expr, ...]
*   sqlSelectNode(isDistinct("true"|"false"), fieldList(...), from(c), alias(..),
*                 whereClause(p), groupBy(...))   (group by: extended language)
* update c [alias] set path = expr, ... [where p]
*   sqlUpdateNode(from(c), alias(..), setList(...), whereClause(p))
* delete from c [alias] [where p]   sqlDeleteNode(from(c), alias(..), whereClause(p))
* insert into c [key expr] [value expr]   sqlInsertNode(from(c), key(..), value(..))
* create index [on|for] c expr, ... | (expr, ...)   sqlCreateIndexNode(from(c), extractor(...))
* drop index [on|for] c expr, ... | (expr, ...)     sqlDropIndexNode(from(c), extractor(...))
* create cache c   sqlCreateCacheNode(from(c))
* drop cache c     sqlDropCacheNode(from(c))
* backup cache c to|into 'file'   sqlBackupCacheNode(from(c), file("file"))
* restore cache c from 'file'     sqlRestoreCacheNode(from(c), file("file"))
* source 'file'                   sqlSourceNode(file("file"))
* </pre>
* A cache name is a name, a "quoted name" or a 'string'; optional parts left
* out give an empty node, e.g. alias().
*/
public class SQLOPParser
        extends OPParser
    {
    /**
    * Make a parser of the given text.
    *
    * @param reader  the statements
    * @param tokens  the language's tokens (see CoherenceQueryLanguage)
    */
    public SQLOPParser(Reader reader, TokenTable tokens)
        {
        super(reader, tokens);
        }

    /**
    * Parse the next statement.
    *
    * @return the statement's tree
    *
    * @throws OPException  on a syntax error, with its position
    */
    public Term parse()
        {
        OPScanner scanner = getScanner();
        Term      t;
        if (scanner.advanceWhenMatching("select"))
            {
            t = parseSelect();
            }
        else if (scanner.advanceWhenMatching("update"))
            {
            NodeTerm from  = parseCache();
            NodeTerm alias = parseAlias();
            expect("set");
            NodeTerm set = new NodeTerm("setList", expressionList());
            t = Terms.newTerm("sqlUpdateNode", from, alias, set, parseWhere());
            }
        else if (scanner.advanceWhenMatching("delete"))
            {
            expect("from");
            NodeTerm from = parseCache();
            t = Terms.newTerm("sqlDeleteNode", from, parseAlias(), parseWhere());
            }
        else if (scanner.advanceWhenMatching("insert"))
            {
            expect("into");
            NodeTerm from  = parseCache();
            // key and value are each optional but must appear in this order. Whichever is left out
            // is an empty node.
            NodeTerm key   = scanner.advanceWhenMatching("key") ? Terms.newTerm("key", expression(0))
                                                                : Terms.newTerm("key");
            NodeTerm value = scanner.advanceWhenMatching("value") ? Terms.newTerm("value", expression(0))
                                                                  : Terms.newTerm("value");
            t = Terms.newTerm("sqlInsertNode", from, key, value);
            }
        else if (scanner.advanceWhenMatching("create"))
            {
            t = parseCacheOrIndex("sqlCreateCacheNode", "sqlCreateIndexNode");
            }
        else if (scanner.advanceWhenMatching("drop"))
            {
            t = parseCacheOrIndex("sqlDropCacheNode", "sqlDropIndexNode");
            }
        else if (scanner.advanceWhenMatching("backup"))
            {
            expect("cache");
            NodeTerm from = parseCache();
            // to or into is accepted. With neither, the error reports into as expected.
            if (!scanner.advanceWhenMatching("to"))
                {
                expect("into");
                }
            t = Terms.newTerm("sqlBackupCacheNode", from, parseFile());
            }
        else if (scanner.advanceWhenMatching("restore"))
            {
            expect("cache");
            NodeTerm from = parseCache();
            expect("from");
            t = Terms.newTerm("sqlRestoreCacheNode", from, parseFile());
            }
        else if (scanner.advanceWhenMatching("source"))
            {
            t = Terms.newTerm("sqlSourceNode", parseFile());
            }
        else
            {
            throw scanner.error("statement expected, found " + scanner.current());
            }

        // The ";" is left unconsumed, so the caller must skip it before the next parse(). Any
        // other leftover token, such as value given before key, is an error.
        if (!scanner.isEnd() && !scanner.current().matches(";"))
            {
            throw scanner.error("end of statement expected, found " + scanner.current());
            }
        return t;
        }

    /**
    * Parse a select after its first word.
    */
    protected Term parseSelect()
        {
        OPScanner scanner   = getScanner();
        boolean   fDistinct = scanner.advanceWhenMatching("distinct");
        // A lone * is stored as the string atom "*" rather than as an expression, so select *, x
        // fails at the expected from.
        NodeTerm  fields    = scanner.advanceWhenMatching("*")
                              ? Terms.newTerm("fieldList", AtomicTerm.createString("*"))
                              : new NodeTerm("fieldList", expressionList());
        expect("from");
        NodeTerm from    = parseCache();
        NodeTerm alias   = parseAlias();
        NodeTerm where   = parseWhere();
        NodeTerm groupBy = Terms.newTerm("groupBy");
        // isReserved is used so that an identifier spelled group is not taken for the clause.
        // group by is only recognised after the where clause.
        if (isReserved("group"))
            {
            scanner.next();
            expect("by");
            groupBy = new NodeTerm("groupBy", expressionList());
            }
        // The flag is stored as the string "true" or "false", not as a boolean atom.
        NodeTerm distinct = Terms.newTerm("isDistinct", AtomicTerm.createString(String.valueOf(fDistinct)));
        return Terms.newTerm("sqlSelectNode", distinct, fields, from, alias, where, groupBy);
        }

    /**
    * Parse "cache c" or "index [on|for] c fields" after create or drop.
    */
    protected Term parseCacheOrIndex(String sCacheFunctor, String sIndexFunctor)
        {
        OPScanner scanner = getScanner();
        if (scanner.advanceWhenMatching("cache"))
            {
            return Terms.newTerm(sCacheFunctor, parseCache());
            }
        if (!scanner.advanceWhenMatching("index"))
            {
            throw scanner.error("'cache' or 'index' expected, found " + scanner.current());
            }
        if (!scanner.advanceWhenMatching("on"))
            {
            scanner.advanceWhenMatching("for");
            }
        NodeTerm from   = parseCache();
        // Parentheses around the index paths are optional, but an opening one must be closed.
        boolean  fParen = scanner.advanceWhenMatching("(");
        Term[]   aTerm  = expressionList();
        if (fParen)
            {
            expect(")");
            }
        return Terms.newTerm(sIndexFunctor, from, new NodeTerm("extractor", aTerm));
        }

    /**
    * Parse a cache name into from(name).
    */
    protected NodeTerm parseCache()
        {
        // BP_NAME makes expression return after one name, so the following alias or keyword is
        // left in place. Anything that is not an identifier must be a string literal.
        return Terms.newTerm("from", getScanner().current() instanceof IdentifierOPToken
                                     ? expression(BP_NAME) : parseString("cache name"));
        }

    /**
    * Parse an optional alias (a name) into alias(name) or alias().
    */
    protected NodeTerm parseAlias()
        {
        // Only an identifier token becomes the alias. Anything else leaves alias() and stays for
        // the next clause.
        return getScanner().current() instanceof IdentifierOPToken
               ? Terms.newTerm("alias", expression(BP_NAME)) : Terms.newTerm("alias");
        }

    /**
    * Parse an optional "where p" into whereClause(p) or whereClause(); p
    * must be a node, not a lone name.
    */
    protected NodeTerm parseWhere()
        {
        OPScanner scanner = getScanner();
        if (isReserved("where"))
            {
            scanner.next();
            // The error is built before the condition is parsed, so its position points at the
            // start of the condition, not where parsing stopped.
            OPException e = scanner.error("condition expected, found " + scanner.current());
            Term        t = expression(0);
            // A lone name, such as where active, is rejected because FilterBuilder needs a
            // condition node.
            if (t.isAtom())
                {
                throw e;
                }
            return Terms.newTerm("whereClause", t);
            }
        return Terms.newTerm("whereClause");
        }

    /**
    * Parse a file name (a 'string') into file("name").
    */
    protected NodeTerm parseFile()
        {
        return Terms.newTerm("file", parseString("file name"));
        }

    /**
    * Parse a 'string' into its atom, or raise an error naming what was expected.
    */
    protected Term parseString(String sWhat)
        {
        OPScanner   scanner = getScanner();
        OPToken     token   = scanner.current();
        // This is built first, so it carries the position of the bad token. A numeric literal is
        // consumed below but still raises this error.
        OPException e       = scanner.error(sWhat + " expected, found " + token);
        if (token instanceof LiteralOPToken)
            {
            AtomicTerm atom = (AtomicTerm) expression(BP_NAME).termAt(1);
            if (atom.getTypeCode() == AtomicTerm.STRINGLITERAL)
                {
                return atom;
                }
            }
        throw e;
        }

    /**
    * Return true if the current token is the given reserved word (not a name).
    */
    protected boolean isReserved(String sWord)
        {
        OPToken token = getScanner().current();
        // An identifier token never counts, even when its text matches the word.
        return !(token instanceof IdentifierOPToken) && token.matches(sWord);
        }

    /**
    * The binding power that parses a single name or literal.
    */
    private static final int BP_NAME = 1000;
    }
