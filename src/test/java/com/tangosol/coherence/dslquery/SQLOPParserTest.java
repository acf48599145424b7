/*
 * Tests SQLOPParser on its own by parsing statement text into term trees. Tests compare a tree's
 * toString form, or read the attributes and children that CoherenceQuery uses. parse(s) uses the
 * table from sqlTokenTable(), while parse(s, fExtended) uses getSqlTokenTable(fExtended); the
 * group by tests show that only the extended table accepts group by. Syntax errors surface as
 * OPException, carrying a 1-based line and column that the error tests check.
 */
package com.tangosol.coherence.dslquery;

import static org.junit.Assert.*;

import com.tangosol.coherence.dsltools.precedence.OPException;
import com.tangosol.coherence.dsltools.termtrees.AtomicTerm;
import com.tangosol.coherence.dsltools.termtrees.NodeTerm;
import com.tangosol.coherence.dsltools.termtrees.Term;

import org.junit.Test;

import java.io.StringReader;

public class SQLOPParserTest {

    private static NodeTerm parse(String s, boolean fExtended) {
        return (NodeTerm) new SQLOPParser(new StringReader(s),
                CoherenceQueryLanguage.getSqlTokenTable(fExtended)).parse();
    }

    private static NodeTerm parse(String s) {
        return (NodeTerm) new SQLOPParser(new StringReader(s), CoherenceQueryLanguage.sqlTokenTable()).parse();
    }

    /** The predicate of "select * from c where ..." as text. */
    private static String where(String predicate) {
        // termAt(1) of the whereClause child is the predicate term; its toString gives the nested
        // functor form compared below.
        return parse("select * from c where " + predicate).findChild("whereClause").termAt(1).toString();
    }

    /** The value of an atomic attribute, as CoherenceQuery reads it. */
    private static String attribute(NodeTerm t, String name) {
        Term value = t.findAttribute(name);
        // Returns null when the attribute is absent, as for a delete without an alias.
        return value == null ? null : ((AtomicTerm) value).getValue();
    }

    private static OPException error(String s) {
        try {
            parse(s, true);
        } catch (OPException e) {
            return e;
        }
        // fail throws, so the return after it is never reached but keeps the method well formed.
        fail("no error for: " + s);
        return null;
    }

    // ----- precedence --------------------------------------------------------

    @Test
    public void andBindsTighterThanOr() {
        // "and"/"or" and "&&"/"||" map to the same nodes, and && groups before || on either side.
        assertEquals("binaryOperatorNode(\"||\", binaryOperatorNode(\"&&\", \"a\", \"b\"), \"c\")", where("a and b or c"));
        assertEquals("binaryOperatorNode(\"||\", \"a\", binaryOperatorNode(\"&&\", \"b\", \"c\"))", where("a || b && c"));
    }

    @Test
    public void notTakesAComparisonButNotAnAnd() {
        // not applies to the comparison a = 1 but stops before the and; '=' becomes "==".
        assertEquals("binaryOperatorNode(\"&&\", unaryOperatorNode(\"!\", binaryOperatorNode(\"==\", \"a\", literal(1))), \"b\")",
                where("not a = 1 and b"));
        // "not like" becomes a "!" node around a like node.
        assertEquals("unaryOperatorNode(\"!\", binaryOperatorNode(\"like\", \"name\", literal(\"A%\")))",
                where("name not like 'A%'"));
    }

    @Test
    public void arithmeticBeforeComparison() {
        // * binds before +, and - groups from the left, so a - b - c reads as (a - b) - c.
        assertEquals("binaryOperatorNode(\">\", binaryOperatorNode(\"+\", literal(1), binaryOperatorNode(\"*\", literal(2), literal(3))), "
                + "binaryOperatorNode(\"-\", binaryOperatorNode(\"-\", \"a\", \"b\"), \"c\"))", where("1 + 2 * 3 > a - b - c"));
        // Parentheses override precedence, and a leading minus becomes a unary node.
        assertEquals("binaryOperatorNode(\"*\", binaryOperatorNode(\"+\", literal(1), literal(2)), unaryOperatorNode(\"-\", \"x\"))",
                where("(1 + 2) * -x"));
    }

    @Test
    public void inBetweenPathsCallsAndBindVariables() {
        // The bounds of between become a listNode. a.b.c() becomes a derefNode ending in a
        // callNode. ?1 and :n become bindingNode(1) and bindingNode("n").
        assertEquals("binaryOperatorNode(\"&&\", binaryOperatorNode(\"between\", \"x\", listNode(literal(1), literal(2))), "
                + "binaryOperatorNode(\"in\", derefNode(\"a\", \"b\", callNode(c())), listNode(bindingNode(1), bindingNode(\"n\"))))",
                where("x between 1 and 2 and a.b.c() in (?1, :n)"));
        // "<>" becomes "!=", and null and true are literals.
        assertEquals("binaryOperatorNode(\"!=\", literal(null), literal(true))", where("null <> true"));
    }

    @Test
    public void literalsAreTyped() {
        // In binaryOperatorNode("in", x, list), termAt(3) is the list. Each item is a literal node
        // whose termAt(1) is the atomic value.
        NodeTerm list = (NodeTerm) parse("select * from c where x in ('s', 7, 7L, 3000000000, 1.5e3)")
                .findChild("whereClause").termAt(1).termAt(3);
        int[] types = {AtomicTerm.STRINGLITERAL, AtomicTerm.INTEGERLITERAL, AtomicTerm.LONGLITERAL,
                       AtomicTerm.LONGLITERAL, AtomicTerm.DOUBLELITERAL};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], ((AtomicTerm) list.termAt(i + 1).termAt(1)).getTypeCode());
        }
        // A doubled quote inside a string literal stands for one quote.
        assertEquals("binaryOperatorNode(\"==\", \"x\", literal(\"it's\"))", where("x = 'it''s'"));
    }

    // ----- statements, read as CoherenceQuery reads them -----------------------

    @Test
    public void selectStarAndAlias() {
        // Keywords are case-insensitive, and a double-quoted name may contain a dash.
        NodeTerm t = parse("SELECT * FROM \"dist-orders\" o WHERE o.total >= 10");
        assertEquals("sqlSelectNode", t.getFunctor());
        assertEquals("dist-orders", attribute(t, "from"));
        assertEquals("o", attribute(t, "alias"));
        assertEquals("false", attribute(t, "isDistinct"));
        // select * yields the same fieldList every time, compared here structurally.
        assertTrue(t.findChild("fieldList").termEqual(parse("select * from c").findChild("fieldList")));
        assertEquals(1, t.findChild("whereClause").length());
        // groupBy is present even when empty, and a select list may name the alias itself.
        assertEquals(0, parse("select o from c o").findChild("groupBy").length());
        assertEquals("fieldList(\"o\")", parse("select o from c o").findChild("fieldList").toString());
        // A statement without a where clause still has a whereClause child, of length 0.
        assertEquals(0, parse("select * from c").findChild("whereClause").length());
    }

    @Test
    public void selectDistinctProjectionAggregatesAndGroupBy() {
        NodeTerm t = parse("select distinct city, name from people", true);
        assertEquals("true", attribute(t, "isDistinct"));
        assertEquals("fieldList(\"city\", \"name\")", t.findChild("fieldList").toString());

        t = parse("select city, count(), sum(age) from people where age > 20 group by city", true);
        assertEquals("fieldList(\"city\", callNode(count()), callNode(sum(\"age\")))", t.findChild("fieldList").toString());
        assertEquals("groupBy(\"city\")", t.findChild("groupBy").toString());
        // This head match of groupBy against fieldList is what makes a group by valid;
        // CoherenceQueryTest.errors shows a mismatch being rejected.
        assertTrue(t.findChild("groupBy").headChildrenTermEqual(t.findChild("fieldList")));
    }

    @Test
    public void groupByIsOnlyInTheExtendedLanguage() {
        OPException e = null;
        try {
            parse("select city, count() from people group by city");
        } catch (OPException x) {
            e = x;
        }
        assertNotNull(e);
        assertEquals(40, e.getColumn());   // "group" was taken as the alias; "by" is the fault
    }

    @Test
    public void updateAndDelete() {
        // A set item's right side may be an expression that reads the path it sets.
        NodeTerm t = parse("update people p set p.age = p.age + 1, name = 'x' where p.age < 30");
        assertEquals("sqlUpdateNode", t.getFunctor());
        assertEquals("people", attribute(t, "from"));
        assertEquals("p", attribute(t, "alias"));
        assertEquals(2, t.findChild("setList").length());
        // '=' inside a set list becomes an "==" node.
        assertEquals("binaryOperatorNode(\"==\", \"name\", literal(\"x\"))", t.findChild("setList").termAt(2).toString());
        assertEquals(1, t.findChild("whereClause").length());

        t = parse("delete from people where name like 'J%'");
        assertEquals("sqlDeleteNode", t.getFunctor());
        assertEquals("people", attribute(t, "from"));
        // A statement with no alias has no alias attribute at all.
        assertNull(attribute(t, "alias"));
        assertEquals("binaryOperatorNode(\"like\", \"name\", literal(\"J%\"))", t.findChild("whereClause").termAt(1).toString());
    }

    @Test
    public void insertWithKeyAndValue() {
        NodeTerm t = parse("insert into people key 'k1' value Person('Ann', 31)");
        assertEquals("sqlInsertNode", t.getFunctor());
        assertEquals("people", attribute(t, "from"));
        // key and value are kept as term trees, not evaluated; the value here is a constructor
        // callNode.
        assertEquals("literal(\"k1\")", t.findAttribute("key").toString());
        assertEquals("callNode(Person(literal(\"Ann\"), literal(31)))", t.findAttribute("value").toString());

        t = parse("insert into people value 5");
        // Without a key clause, the key attribute is absent.
        assertNull(t.findAttribute("key"));
        assertEquals("literal(5)", t.findAttribute("value").toString());
    }

    @Test
    public void indexAndCacheStatements() {
        // Extractors may be listed in parentheses, and a dotted path becomes a derefNode.
        NodeTerm t = parse("create index on people (age, address.city)");
        assertEquals("sqlCreateIndexNode", t.getFunctor());
        assertEquals("people", attribute(t, "from"));
        assertEquals("extractor(\"age\", derefNode(\"address\", \"city\"))", t.findChild("extractor").toString());

        // "for" is accepted as well as "on", and a single extractor needs no parentheses.
        t = parse("drop index for people age");
        assertEquals("sqlDropIndexNode", t.getFunctor());
        assertEquals("extractor(\"age\")", t.findChild("extractor").toString());

        assertEquals("sqlCreateCacheNode(from(\"people\"))", parse("create cache people").toString());
        // A quoted and an unquoted cache name give the same tree.
        assertEquals("sqlDropCacheNode(from(\"people\"))", parse("drop cache 'people'").toString());
    }

    @Test
    public void backupRestoreAndSource() {
        NodeTerm t = parse("backup cache people to '/tmp/people.bak'");
        assertEquals("sqlBackupCacheNode", t.getFunctor());
        assertEquals("people", attribute(t, "from"));
        assertEquals("/tmp/people.bak", attribute(t, "file"));
        // "into" is accepted as well as "to".
        assertEquals("sqlBackupCacheNode", parse("backup cache people into 'f'").getFunctor());

        t = parse("restore cache people from '/tmp/people.bak'");
        assertEquals("sqlRestoreCacheNode", t.getFunctor());
        assertEquals("/tmp/people.bak", attribute(t, "file"));

        t = parse("source 'statements.txt'");
        assertEquals("sqlSourceNode", t.getFunctor());
        assertEquals("statements.txt", attribute(t, "file"));
    }

    @Test
    public void statementsOfAFileAreReadOneByOne() {
        SQLOPParser parser = new SQLOPParser(new StringReader("create cache a;\n drop cache b ;\n"),
                CoherenceQueryLanguage.sqlTokenTable());
        int n = 0;
        do {
            // Each parse call reads a single statement and stops before the ';'. The scanner then
            // skips that ';', and the loop ends once the input is used up.
            parser.parse();
            n++;
            parser.getScanner().advanceWhenMatching(";");
        } while (!parser.getScanner().isEnd());
        assertEquals(2, n);
    }

    // ----- errors --------------------------------------------------------------

    @Test
    public void errorsGiveTheirPosition() {
        OPException e = error("select a from where x = 1");
        assertEquals(1, e.getLine());
        // "select a from " fills columns 1 to 14, so 'where' starts at column 15.
        assertEquals(15, e.getColumn());
        assertTrue(e.getMessage(), e.getMessage().startsWith("cache name expected, found 'where' at line 1, column 15"));

        e = error("select *\nfrom c\nwhere a = = 2");
        assertEquals(3, e.getLine());
        // In "where a = = 2", the second '=' is at column 11.
        assertEquals(11, e.getColumn());

        e = error("select * from c where a in (1, 2");
        // The statement is 32 characters long, so the missing ')' is reported at column 33.
        assertEquals(33, e.getColumn());   // end of input
        // An unterminated string is reported at its opening quote, column 30.
        assertEquals(30, error("select * from c where name = 'abc").getColumn());
        // The unknown character '#' is reported at its own column, 23.
        assertEquals(23, error("select * from c where #").getColumn());
        // "d" is taken as the alias, so the extra "e" at column 19 is the error.
        assertEquals(19, error("select * from c d e").getColumn());
        // An unknown first word is reported at column 1.
        assertEquals(1, error("selekt * from c").getColumn());
        assertEquals(23, error("select * from c where flag").getColumn());   // a lone name is no condition
        // The file must be a string literal; the number 42 at column 24 is rejected.
        assertEquals(24, error("backup cache people to 42").getColumn());
    }
}
