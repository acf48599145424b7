/*
 * Unit checks of the term trees built by Terms.newTerm and AtomicTerm. A fixed select node with
 * three children is read, never changed, by the lookup, equality and printing tests. The
 * assertions pin down the contract a change to term trees must keep: children are indexed from
 * one, findAttribute yields a child's atom or null, findChild yields the child node itself, and
 * termEqual compares functors, atom types and values.
 */
package com.tangosol.coherence.dsltools.termtrees;

import static org.junit.Assert.*;

import org.junit.Test;

public class TermsTest {

    /**
     * Shared fixture: a from child holding one string atom, an alias child with no children, and a
     * whereClause child wrapping a literal node that holds a boolean atom.
     */
    private static final NodeTerm SELECT = Terms.newTerm("sqlSelectNode",
            Terms.newTerm("from", AtomicTerm.createString("orders")),
            Terms.newTerm("alias"),
            Terms.newTerm("whereClause", Terms.newTerm("literal", new AtomicTerm("true", AtomicTerm.BOOLEANLITERAL))));

    @Test
    public void childrenAreCountedFromOne() {
        // length counts direct children only, so the literal nested under whereClause does not add
        // to the 3.
        assertEquals(3, SELECT.length());
        assertEquals("from", ((NodeTerm) SELECT.termAt(1)).getFunctor());
        assertEquals("whereClause", ((NodeTerm) SELECT.termAt(3)).getFunctor());
        // One level down the indexing is also one-based: termAt(1) of the from node is its string
        // atom.
        assertTrue(SELECT.termAt(1).termAt(1).isAtom());
    }

    @Test
    public void attributesAndChildrenAreFoundByFunctor() {
        assertEquals("orders", ((AtomicTerm) SELECT.findAttribute("from")).getValue());
        assertNull(SELECT.findAttribute("alias"));       // empty node: no value
        assertNull(SELECT.findAttribute("file"));        // no such child
        // Unlike findAttribute, findChild returns the whole child node; whereClause has one child,
        // the literal node.
        assertEquals(1, SELECT.findChild("whereClause").length());
        assertNull(SELECT.findChild("groupBy"));
    }

    @Test
    public void equalityComparesFunctorsTypesAndValues() {
        assertTrue(Terms.newTerm("fieldList", AtomicTerm.createString("*"))
                .termEqual(Terms.newTerm("fieldList", AtomicTerm.createString("*"))));
        // Same text but a string type against an integer literal type, so the terms must differ.
        assertFalse(AtomicTerm.createString("1").termEqual(new AtomicTerm("1", AtomicTerm.INTEGERLITERAL)));
        // Equal children under different functors are still unequal.
        assertFalse(Terms.newTerm("a", AtomicTerm.createNull()).termEqual(Terms.newTerm("b", AtomicTerm.createNull())));
        assertTrue(AtomicTerm.createNull().termEqual(AtomicTerm.createNull()));
    }

    @Test
    public void headChildrenMatchTheLeadingChildrenOfTheOther() {
        AtomicTerm a = AtomicTerm.createString("a");
        AtomicTerm b = AtomicTerm.createString("b");
        NodeTerm fields = Terms.newTerm("fieldList", a, b, Terms.newTerm("callNode", Terms.newTerm("count")));
        // Each child of the receiver matches the other term's child at the same position; the
        // extra callNode in fields is not compared.
        assertTrue(Terms.newTerm("groupBy", a, b).headChildrenTermEqual(fields));
        // The same children in swapped order fail, so position matters.
        assertFalse(Terms.newTerm("groupBy", b, a).headChildrenTermEqual(fields));
        // A receiver with two children against a term with one fails.
        assertFalse(Terms.newTerm("groupBy", a, b).headChildrenTermEqual(Terms.newTerm("fieldList", a)));
    }

    @Test
    public void printsAsFunctorAndChildren() {
        // A string atom prints quoted inside its functor's parentheses; a null atom prints as the
        // bare word null.
        assertEquals("from(\"orders\")", SELECT.termAt(1).toString());
        assertEquals("literal(null)", Terms.newTerm("literal", AtomicTerm.createNull()).toString());
    }
}
