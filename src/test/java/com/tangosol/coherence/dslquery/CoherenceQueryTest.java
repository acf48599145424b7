/*
 * Runs CoherenceQuery end to end against real caches on a cluster node in this process. startNode
 * joins that node before any test and stopNode shuts it down after all of them. Each statement is
 * parsed by SQLOPParser into a NodeTerm, then built, checked with sanityCheck and executed through
 * the run helper. Every test that writes data uses cache names of its own, so tests that share the
 * node do not see each other's entries. Two tests start a second JVM through newProcess, which
 * runs NewProcess.main and keeps only its "result: " and "error: " lines. Person.AGE_READS is
 * static and counts reads made in this JVM, including those the local storage makes.
 */
package com.tangosol.coherence.dslquery;

import static org.junit.Assert.*;

import com.tangosol.coherence.component.application.console.Node;
import com.tangosol.coherence.dsltools.precedence.OPException;
import com.tangosol.coherence.dsltools.termtrees.NodeTerm;
import com.tangosol.net.CacheFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * CoherenceQuery's jobs against caches of the distributed service on a node of this process.
 */
public class CoherenceQueryTest {

    @BeforeClass
    public static void startNode() throws Exception {
        // The name passed to Node.config carries System.nanoTime, so each run gets a different
        // one. The property is set before ensureCluster so that the node starts with this
        // configuration.
        System.setProperty("tangosol.coherence.config", Node.config("dsl-" + System.nanoTime()).getPath());
        CacheFactory.ensureCluster();
    }

    @AfterClass
    public static void stopNode() {
        // Stops the cluster services this process joined, once every test in the class has
        // finished.
        CacheFactory.getCluster().shutdown();
    }

    private static NodeTerm parse(String s) {
        // The extended token table (true) is used so that statements such as group by parse. The
        // cast relies on every statement's root being a NodeTerm.
        return (NodeTerm) new SQLOPParser(new StringReader(s), CoherenceQueryLanguage.getSqlTokenTable(true)).parse();
    }

    /** Build, check and run a statement; return what execute returns. */
    private static Object run(String s) {
        // Extended language is turned on because the inserts in people construct Person objects,
        // which the plain language refuses.
        CoherenceQuery query = new CoherenceQuery();
        query.setExtendedLanguage(true);
        // If build fails, the assertion message is the query's own error string, so a broken
        // statement shows why it was rejected.
        assertTrue(query.getErrorString(), query.build(parse(s)));
        // sanityCheck is where a statement naming a cache that does not exist is rejected, as
        // errors and createAndDropCache show.
        assertTrue(query.getErrorString(), query.sanityCheck());
        return query.execute();
    }

    /** Create the cache and insert Ann, Bob, Carl and Dora, keyed by name. */
    private static void people(String cache) {
        // Cache names are quoted as string literals, so names containing dashes parse.
        String c = "'" + cache + "'";
        run("create cache " + c);
        run("insert into " + c + " key 'Ann' value com.tangosol.coherence.dslquery.Person('Ann', 31, 'Oslo')");
        // Bob's key is computed by applying getName() to the new value, so it is stored under
        // "Bob", just like the others whose keys are given literally.
        run("insert into " + c + " key getName() value com.tangosol.coherence.dslquery.Person('Bob', 25, 'Oslo')");
        run("insert into " + c + " key 'Carl' value com.tangosol.coherence.dslquery.Person('Carl', 40, 'Rome')");
        run("insert into " + c + " key 'Dora' value com.tangosol.coherence.dslquery.Person('Dora', 52, 'Rome')");
    }

    private static Object keys(Object entrySetOrMap) {
        HashSet keys = new HashSet();
        // Accepts either a Map, whose entries are used, or a Collection of Map.Entry, so the same
        // helper reads whichever form execute returned.
        for (Object o : entrySetOrMap instanceof Map ? ((Map) entrySetOrMap).entrySet() : (Collection) entrySetOrMap) {
            keys.add(((Map.Entry) o).getKey());
        }
        return keys;
    }

    @Test
    public void insertAndSelect() {
        people("q-select");
        assertEquals(4, CacheFactory.getCache("q-select").size());
        // Traced: age > 30 keeps Ann 31, Carl 40 and Dora 52; all four live in Oslo or Rome; age <
        // 50 then drops Dora, leaving Ann and Carl.
        assertEquals(set("Ann", "Carl"), keys(run("select * from 'q-select' p where p.age > 30 and city in ('Oslo', 'Rome') and age < 50")));
        // A distinct select of one column returns the set of its values, not entries.
        assertEquals(set("Oslo", "Rome"), run("select distinct city from 'q-select'"));
        // '_o%' matches a name whose second letter is o, which is Bob and Dora. The projection
        // maps each key to the list of its selected columns.
        Map projection = (Map) run("select name, age from 'q-select' where name like '_o%'");
        assertEquals(Arrays.asList("Bob", 25), projection.get("Bob"));
        assertEquals(Arrays.asList("Dora", 52), projection.get("Dora"));
        assertEquals(2, projection.size());
        // Oslo holds Ann 31 and Bob 25, so the sum is 56.0 and the average 28.0. Rome holds Carl
        // 40 and Dora 52, so the sum is 92.0 and the average 46.0. Counts come back as ints, sums
        // and averages as doubles.
        Map groups = (Map) run("select city, count(), sum(age), avg(age) from 'q-select' group by city");
        assertEquals(Arrays.asList(2, 56.0, 28.0), groups.get("Oslo"));
        assertEquals(Arrays.asList(2, 92.0, 46.0), groups.get("Rome"));
        // Without group by, a lone count() returns the bare number rather than a map.
        assertEquals(4, run("select count() from 'q-select'"));
    }

    @Test
    public void keyBesideOtherColumns() {
        people("q-key");
        // key() yields each entry's key as a column, so Carl's row is ["Carl", 40].
        Map rows = (Map) run("select key(), age from 'q-key' where age >= 40");
        assertEquals(Arrays.asList("Carl", 40), rows.get("Carl"));
        assertEquals(Arrays.asList("Dora", 52), rows.get("Dora"));
        // Grouping by two values keys the result by the list of those values. The two Oslo persons
        // each form a group of one.
        Map groups = (Map) run("select city, key(), count() from 'q-key' where city = 'Oslo' group by city, key()");
        assertEquals(1, groups.get(Arrays.asList("Oslo", "Ann")));
        assertEquals(2, groups.size());
    }

    @Test
    public void updateAndDelete() {
        people("q-update");
        // Update returns a map keyed by the updated entries. Only Carl and Dora live in Rome.
        Map updated = (Map) run("update 'q-update' set age = 30, city = 'Paris' where city = 'Rome'");
        assertEquals(set("Carl", "Dora"), updated.keySet());
        assertEquals(new Person("Carl", 30, "Paris"), CacheFactory.getCache("q-update").get("Carl"));
        // A plain CoherenceQuery, built with a map of named bindings; sanityCheck is not called
        // before execute here.
        CoherenceQuery delete = new CoherenceQuery();   // a named bind variable in a delete's where
        assertTrue(delete.build(parse("delete from 'q-update' where city = :city"), Collections.singletonMap("city", "Oslo")));
        // The keys in the result are the two Oslo persons, and only the Rome entries stay in the
        // cache.
        assertEquals(set("Ann", "Bob"), keys(delete.execute()));
        assertEquals(set("Carl", "Dora"), CacheFactory.getCache("q-update").keySet());
    }

    @Test
    public void indexIsUsedUntilDropped() {
        people("q-index");
        run("create index on 'q-index' age");
        // The counter is reset after the index is made, so only reads made by the following select
        // are counted.
        Person.AGE_READS.set(0);
        assertEquals(set("Carl", "Dora"), keys(run("select * from 'q-index' where age >= 40")));
        // Storage lives in this JVM, so any getAge call made while evaluating the filter would
        // show up in this counter.
        assertEquals(0, Person.AGE_READS.get());   // the index settled the query
        run("drop index on 'q-index' age");
        assertEquals(set("Carl", "Dora"), keys(run("select * from 'q-index' where age >= 40")));
        // Without the index, the filter calls getAge on each of the four values at least once.
        assertTrue(Person.AGE_READS.get() >= 4);   // each value was read
    }

    @Test
    public void createAndDropCache() {
        // Build does not look at the caches, so this one query is built once and only sanityCheck
        // follows the cache as it is made and dropped.
        CoherenceQuery query = new CoherenceQuery(true);
        assertTrue(query.build(parse("select * from 'q-made'")));
        assertFalse(query.sanityCheck());
        run("create cache 'q-made'");
        assertTrue(query.sanityCheck());
        run("drop cache 'q-made'");
        assertFalse(query.sanityCheck());
        assertEquals("cache q-made does not exist!", query.getErrorString());
    }

    /**
     * The timeout bounds the time spent waiting on the child JVM.
     */
    @Test(timeout = 120000L)
    public void newProcessSelectsFromACacheThisOneFilled() throws Exception {
        people("q-filled");
        // The child joins the cluster and counts the four entries written by this process.
        assertTrue(newProcess("select count() from 'q-filled'").contains("result: 4"));
    }

    /** A member that is not the service senior drops a cache, and drops one and makes it again. */
    @Test(timeout = 120000L)
    public void dropsByAMemberThatIsNotTheSenior() throws Exception {
        // This process starts the distributed service first, so the child that runs the drops
        // joins it as a member that is not the senior.
        CacheFactory.getCache("q-fruit").put("apple", 1);
        CacheFactory.getCache("q-veg").put("kale", 1);
        List lines = newProcess("drop cache 'q-fruit'", "select * from 'q-fruit'", "drop cache 'q-veg'",
                                "create cache 'q-veg'", "insert into 'q-veg' key 'leek' value 2", "select * from 'q-veg'");
        // Index 1 is the select that runs after q-fruit is dropped. Index 5 is the select on the
        // recreated q-veg, which holds only leek.
        assertEquals(lines.toString(), "error: cache q-fruit does not exist!", lines.get(1));
        assertEquals(lines.toString(), "result: [leek=2]", lines.get(5));
    }

    // the lines that a new process prints for the statements
    private static List newProcess(String... asStatement) throws Exception {
        // Uses the same Java installation and classpath as this test, so NewProcess and Person
        // load in the child.
        String sJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> listCmd = new ArrayList<>(Arrays.asList(sJava, "-Dtangosol.coherence.config=" + Node.clientConfig("dsl"),
                "-cp", System.getProperty("java.class.path"), NewProcess.class.getName()));
        listCmd.addAll(Arrays.asList(asStatement));
        // Standard error is merged into standard output. The prefix filter below then drops the
        // log lines from both.
        Process process = new ProcessBuilder(listCmd).redirectErrorStream(true).start();
        try {
            List lines = new ArrayList();
            // readAllBytes returns only when the child closes its output, which in practice is
            // when it exits.
            for (String s : new String(process.getInputStream().readAllBytes()).split("\\R")) {
                if (s.startsWith("result: ") || s.startsWith("error: ")) {
                    lines.add(s);
                }
            }
            return lines;
        } finally {
            // Runs even if reading fails, so the child never outlives the test; waitFor lets it
            // finish dying first.
            process.destroyForcibly().waitFor();
        }
    }

    /** A new process: queries with the cache names checked, its distributed service started by a cache of its own. */
    public static class NewProcess {
        public static void main(String[] asArg) {
            // Getting a cache of its own makes this process join the cluster and start its
            // distributed service before the first statement runs.
            CacheFactory.getCache("q-own");
            for (String s : asArg) {
                CoherenceQuery query = new CoherenceQuery(true);
                // Short-circuit: when build fails, sanityCheck is skipped. Either failure prints
                // the error string, and only lines with these two prefixes reach the test.
                System.out.println(query.build(parse(s)) && query.sanityCheck()
                                   ? "result: " + query.execute() : "error: " + query.getErrorString());
            }
            // Leaving the cluster lets the JVM exit, which closes the output that newProcess is
            // reading.
            CacheFactory.getCluster().shutdown();
        }
    }

    @Test
    public void backupClearRestore() throws Exception {
        people("q-backup");
        File file = File.createTempFile("q-backup", ".bin");
        file.deleteOnExit();
        // The file path is embedded as a quoted string literal in the statement.
        run("backup cache 'q-backup' to '" + file + "'");
        // A delete without a where clause removes every entry.
        run("delete from 'q-backup'");
        assertEquals(0, CacheFactory.getCache("q-backup").size());
        run("restore cache 'q-backup' from '" + file + "'");
        assertEquals(4, CacheFactory.getCache("q-backup").size());
        assertEquals(new Person("Dora", 52, "Rome"), CacheFactory.getCache("q-backup").get("Dora"));
    }

    @Test
    public void sourceAFile() throws Exception {
        File file = File.createTempFile("q-source", ".cql");
        file.deleteOnExit();
        Files.write(file.toPath(), ("create cache 'q-source';\n"
                + "insert into 'q-source' key 1 value 'one';\n"
                + "insert into 'q-source' key 2 value 'two';\n"
                + "select count() from 'q-source'\n").getBytes());
        // The file holds four statements separated by ';'. run returns 2, the result of the last
        // statement, the count.
        assertEquals(2, run("source '" + file + "'"));
        assertEquals("two", CacheFactory.getCache("q-source").get(2));
    }

    @Test
    public void showPlan() {
        // showPlan only prints the plan, so the cache "people" need not exist and nothing is
        // executed.
        CoherenceQuery query = new CoherenceQuery();
        assertTrue(query.build(parse("select name from people p where p.age > 30 or not city = 'Oslo'")));
        StringWriter out = new StringWriter();
        query.showPlan(new PrintWriter(out, true));
        // The alias p is dropped from paths, "not" becomes a NotFilter around the equality, and
        // the single selected column becomes a ReducerAggregator over getName().
        assertEquals("CacheFactory.getCache(\"people\").aggregate(OrFilter(GreaterFilter(getAge(), 30), "
                + "NotFilter(EqualsFilter(getCity(), Oslo))), ReducerAggregator(getName()))", out.toString().trim());
    }

    @Test
    public void errors() {
        try {
            // Columns count from 1: "select * " fills columns 1 to 9, so the misspelt "fron"
            // starts at column 10.
            parse("select * fron people");
            fail("a syntax error must be reported");
        } catch (OPException e) {
            assertEquals(10, e.getColumn());
        }
        CoherenceQuery query = new CoherenceQuery(true);
        // Build accepts a missing cache; the check of the cache name happens only in sanityCheck.
        assertTrue(query.build(parse("select * from nosuch where age > 1")));
        assertFalse(query.sanityCheck());
        assertEquals("cache nosuch does not exist!", query.getErrorString());

        // The select list starts with age but the query groups by city, so build itself rejects
        // it.
        assertFalse(query.build(parse("select age, count() from people group by city")));
        assertEquals("group by fields must match head of select list", query.getErrorString());
    }

    private static HashSet set(Object... items) {
        return new HashSet(Arrays.asList(items));
    }
}
