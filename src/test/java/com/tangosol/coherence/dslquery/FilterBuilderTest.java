/*
 * Checks, without a cluster, how parsed clauses become Coherence objects: where clauses become
 * filters, select lists become aggregators and set lists become entry processors. filter parses a
 * whole select with alias p and passes the where predicate, along with a positional env array and
 * a map of named bindings, to FilterBuilder.makeFilter. passes evaluates a filter against three
 * fixed persons in the order Ann, Bob, Carl and joins the names that pass. TestEntry gives an
 * entry processor a map entry to work on locally.
 */
package com.tangosol.coherence.dslquery;

import static org.junit.Assert.*;

import com.tangosol.coherence.dsltools.termtrees.NodeTerm;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;
import com.tangosol.util.aggregator.GroupAggregator;
import com.tangosol.util.extractor.ChainedExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.extractor.ReflectionExtractor;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.NotEqualsFilter;

import org.junit.Test;

import java.io.StringReader;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterBuilderTest {

    /**
     * Ages 31, 25 and 40; cities Oslo, Oslo and Rome. The worked results below depend on these
     * values.
     */
    private static final Person ANN = new Person("Ann", 31, "Oslo");
    private static final Person BOB = new Person("Bob", 25, "Oslo");
    private static final Person CARL = new Person("Carl", 40, "Rome");

    private static NodeTerm parse(String s) {
        return (NodeTerm) new SQLOPParser(new StringReader(s), CoherenceQueryLanguage.getSqlTokenTable(true)).parse();
    }

    private static Filter filter(String where, Object[] env, Map bindings) {
        FilterBuilder builder = new FilterBuilder();
        builder.setAlias("p");
        // termAt(1) of the whereClause child is the predicate. Setting the alias lets "p.age" and
        // "age" map to the same extractor.
        return builder.makeFilter((NodeTerm) parse("select * from people p where " + where)
                .findChild("whereClause").termAt(1), env, bindings);
    }

    private static Filter filter(String where) {
        // An empty env and an empty bindings map, so any bind variable in the clause has no value.
        return filter(where, new Object[0], new HashMap());
    }

    /** The names of the persons the filter passes. */
    private static String passes(Filter f) {
        StringBuilder sb = new StringBuilder();
        for (Person p : new Person[] {ANN, BOB, CARL}) {
            if (f.evaluate(p)) {
                // A comma goes before every name except the first, giving output such as
                // "Ann,Carl".
                sb.append(sb.length() == 0 ? "" : ",").append(p.getName());
            }
        }
        return sb.toString();
    }

    @Test
    public void comparisonsTakeThePathToTheLeft() {
        assertEquals("GreaterFilter(getAge(), 30)", filter("age > 30").toString());
        // A constant on the left is moved to the right and the operator is mirrored: 30 < age
        // becomes age > 30, and 31 >= p.age becomes age <= 31.
        assertEquals("GreaterFilter(getAge(), 30)", filter("30 < age").toString());
        assertEquals("LessEqualsFilter(getAge(), 31)", filter("31 >= p.age").toString());
        assertEquals("Ann,Carl", passes(filter("age > 30")));
        assertEquals("Ann,Bob", passes(filter("age <= 31")));
        // Only Bob's 25 is below 30.
        assertEquals("Bob", passes(filter("age < 30L")));   // an int compared with a long
        assertTrue(filter("name = 'Ann'") instanceof EqualsFilter);
        assertEquals("Ann", passes(filter("name == 'Ann'")));
        assertTrue(filter("name <> 'Ann'") instanceof NotEqualsFilter);
        assertEquals("Bob,Carl", passes(filter("name != 'Ann'")));
        // 20 * 2 is folded to 40, so only Carl, aged 40, passes.
        assertEquals("Carl", passes(filter("age >= 20 * 2")));   // a constant expression
    }

    @Test
    public void logicLikeInAndBetween() {
        // Ann passes through '%n%', and Carl passes because 40 lies between 39 and 41.
        assertEquals("Ann,Carl", passes(filter("name like '%n%' or age between 39 and 41")));
        // Ann and Bob live in Oslo; 'A_n' matches Ann, so the negation leaves Bob.
        assertEquals("Bob", passes(filter("city = 'Oslo' and not name like 'A_n'")));
        assertEquals("Ann,Carl", passes(filter("age in (31, 40, 50)")));
        // Ann 31 and Carl 40 lie within 30..45, so only Bob passes.
        assertEquals("Bob", passes(filter("age not between 30 and 45")));
        assertEquals("Carl", passes(filter("name not in ('Ann', 'Bob')")));
    }

    @Test
    public void pathsBecomeExtractors() {
        ValueExtractor chained = new ChainedExtractor(new ValueExtractor[] {
                new ReflectionExtractor("getAddress"), new ReflectionExtractor("getCity")});
        // A dotted path becomes a ChainedExtractor of getter calls, here getAddress then getCity,
        // with the alias dropped.
        assertEquals(chained, ((EqualsFilter) filter("p.address.city = 'Rome'")).getValueExtractor());
        assertEquals("Carl", passes(filter("p.address.city = 'Rome'")));
        assertEquals("Ann,Bob", passes(filter("getCity() = 'Oslo'")));
        // key() wraps the extractor for the rest of the path in a KeyExtractor. An explicit call
        // keeps its name as written, "length", without a get prefix.
        assertEquals(new KeyExtractor(new ReflectionExtractor("length")),
                ((EqualsFilter) filter("key().length() = 3")).getValueExtractor());
    }

    @Test
    public void bindVariables() {
        Map bindings = Collections.singletonMap("city", "Oslo");
        // ?1 is numbered from 1 and takes env[0] = 30, while :city comes from the map. Only Ann is
        // both over 30 and in Oslo.
        assertEquals("Ann", passes(filter("age > ?1 and city = :city", new Object[] {30}, bindings)));
        try {
            // ?2 would need a second element in the one-element env, so makeFilter throws instead.
            filter("age > ?2", new Object[] {30}, bindings);
            fail("?2 has no value");
        } catch (IllegalArgumentException e) {
            assertEquals("no value for bind variable ?2", e.getMessage());
        }
        try {
            filter("name = :who");
            fail(":who has no value");
        } catch (IllegalArgumentException e) {
            assertEquals("no value for bind variable :who", e.getMessage());
        }
    }

    @Test
    public void selectListsBecomeAggregators() {
        SelectListMaker maker = new SelectListMaker(new Object[0]);
        maker.makeSelects(parse("select city, count(), avg(age), max(name) from people group by city")
                .findChild("fieldList"));
        assertTrue(maker.hasCalls());
        // With group by and calls in the list, the result is a GroupAggregator keyed by city,
        // whose value is the list of aggregate results.
        InvocableMap.EntryAggregator aggregator = maker.getResultsAsEntryAggregator();
        assertTrue(aggregator instanceof GroupAggregator);

        Set entries = new LinkedHashSet();
        entries.add(new AbstractMap.SimpleEntry("a", ANN));
        entries.add(new AbstractMap.SimpleEntry("b", BOB));
        entries.add(new AbstractMap.SimpleEntry("c", CARL));
        // Oslo holds Ann and Bob: count 2, average (31 + 25) / 2 = 28.0, and the greatest name is
        // "Bob". Rome holds only Carl.
        Map result = (Map) aggregator.aggregate(entries);
        assertEquals(Arrays.asList(2, 28.0, "Bob"), result.get("Oslo"));
        assertEquals(Arrays.asList(1, 40.0, "Carl"), result.get("Rome"));

        maker = new SelectListMaker(new Object[0]);
        maker.makeSelects(parse("select distinct city from people").findChild("fieldList"));
        assertFalse(maker.hasCalls());
        // The same entries are used again: the distinct select yields the set of cities.
        assertEquals(new HashSet(Arrays.asList("Oslo", "Rome")), maker.getDistinctValues().aggregate(entries));
        // The reduction maps each key to its selected value, so key "a" maps to Ann's city.
        assertEquals("Oslo", ((Map) maker.getResultsAsReduction().aggregate(entries)).get("a"));
    }

    @Test
    public void setListsBecomeUpdaters() {
        // env supplies "Paris" for ?1 in the set list.
        UpdateSetListMaker maker = new UpdateSetListMaker(new Object[] {"Paris"});
        maker.setAlias("p");
        NodeTerm setList = parse("update people p set p.age = 32, city = ?1").findChild("setList");
        // The alias is set on the maker so that "p.age" and "city" both resolve to updaters on the
        // person.
        InvocableMap.EntryProcessor processor = maker.makeSetList(setList);
        Person person = new Person("Dan", 20, "Oslo");
        // The processor returns one true per set item and changes the person in place, which is
        // why the original object shows the new values.
        assertEquals(Arrays.asList(true, true), processor.process(new TestEntry(person)));
        assertEquals(new Person("Dan", 32, "Paris"), person);
    }

    @Test
    public void objectsAreMadeOnlyInTheExtendedLanguage() {
        // The value is a call of the fully qualified constructor, which only the extended language
        // may evaluate.
        NodeTerm value = (NodeTerm) parse("insert into people value com.tangosol.coherence.dslquery.Person('Eve', 50, 'Rome')")
                .findAttribute("value");
        UpdateSetListMaker maker = new UpdateSetListMaker(new Object[0]);
        try {
            maker.makeObject(value);
            fail("the plain language makes no objects");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("making objects needs the extended language"));
        }
        maker.setExtendedLanguage(true);
        Object eve = maker.makeObject(value);
        assertEquals(new Person("Eve", 50, "Rome"), eve);
        // makeObjectForKey applies getName() to the made value, so the key becomes "Eve".
        assertEquals("Eve", maker.makeObjectForKey((NodeTerm) parse("insert into people key getName() value 1").findAttribute("key"), eve));
    }

    /** An entry of a map, enough for an updater. */
    private static class TestEntry extends AbstractMap.SimpleEntry implements InvocableMap.Entry {
        TestEntry(Object value) { super("k", value); }
        /**
         * Extraction is applied to the value, never the key.
         */
        public Object extract(ValueExtractor extractor) { return extractor.extract(getValue()); }
        public void setValue(Object value, boolean synthetic) { setValue(value); }
        public void update(ValueUpdater updater, Object value) {
            Object target = getValue();
            // The updater changes the value object itself, and the same object is then stored back
            // with setValue.
            updater.update(target, value);
            setValue(target);
        }
        public boolean isPresent() { return true; }
        /**
         * Removal is not needed by any processor here, so it throws.
         */
        public void remove(boolean synthetic) { throw new UnsupportedOperationException(); }
    }
}
