/*
 * Runs one console node as the survivor and TxRecoveryJob as a child JVM, waits for the job to
 * print DONE and checks its report of values and locks. It then kills the job and waits for the
 * survivor's recovery log lines. After that this JVM connects as a client, polls until none of the
 * eight keys is locked, and checks that the rollback keys still hold old and the commit keys hold
 * victim. The finally block kills the job and leaves the cluster whether or not the checks passed.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.component.application.console.Node;
import com.tangosol.coherence.transaction.Connection;
import com.tangosol.coherence.transaction.DefaultConnectionFactory;
import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.net.CacheFactory;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.tangosol.coherence.transaction.JobProcess.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
* A client killed in the middle of its transactions (TxRecoveryJob, a process of its own) beside a console node: the
* survivor's RecoveryManager rolls back the one the versions table has no commit of, and commits the rest of the one
* it has; this process then joins as a client and reads what the recovery left.
*/
public class RecoveryTest
    {
    @Test(timeout = 240000L)
    public void recoveryCommitsOrRollsBackAsTheVersionsTableSays()
            throws Exception
        {
        File fileConfig = Node.clientConfig("txrecovery-" + ProcessHandle.current().pid());
        File fileOut    = File.createTempFile("victim", ".log");
        fileOut.deleteOnExit();
        Process victim = null;
        try (Node survivor = new Node(fileConfig))
            {
            survivor.await("Started version manager", 60000L);
            String sJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            victim = new ProcessBuilder(sJava, "-Dtangosol.coherence.config=" + fileConfig, "-cp",
                    System.getProperty("java.class.path"), TxRecoveryJob.class.getName())
                    .redirectErrorStream(true).redirectOutput(fileOut).start();
            List<String> list = awaitDone(fileOut, victim);

            // before the kill: the old values, the victim's keys locked
            List<String> listKeys = Arrays.asList(line(list, "keys ").split(" "));
            List<String> listRb   = listKeys.subList(0, 4);
            List<String> listCm   = listKeys.subList(4, 8);
            // Before the kill, all four rollback keys read old and four keys are reported locked.
            assertTrue(line(list, "rollback before the kill: ").matches("values \\{(rollback\\d+=old, ){3}rollback\\d+=old}, locked \\[.+, .+, .+, .+]"));
            String sBefore = line(list, "commit before the kill: ");
            // The commit keys show some old value and a non-empty lock list.
            assertTrue(sBefore, sBefore.contains("=old") && !sBefore.endsWith("locked []"));

            // waitFor ensures the job has ended before the survivor's log is awaited; each of the
            // two recovery lines then gets 60s.
            victim.destroyForcibly().waitFor();
            System.out.println(survivor.await("Took recovery ownership of member", 60000L));
            System.out.println(survivor.await("Recovering member", 60000L));

            // this process joins as a client once the survivor has recovered the victim's transactions
            Connection           con     = TxRecoveryJob.connect(new DefaultConnectionFactory());
            OptimisticNamedCache cacheRb = con.getNamedCache("tx-rb");
            OptimisticNamedCache cacheCm = con.getNamedCache("tx-cm");
            long ldtEnd = System.currentTimeMillis() + 60000L;
            // Polls every 500ms for up to 60s until both key lists report no locks, failing with
            // the survivor's log once the deadline passes.
            while (!TxRecoveryJob.locked(cacheRb, listRb, con).isEmpty() || !TxRecoveryJob.locked(cacheCm, listCm, con).isEmpty())
                {
                assertTrue("the victim's locks were not released:\n" + survivor.log(), System.currentTimeMillis() < ldtEnd);
                Thread.sleep(500L);
                }
            String sRb = TxRecoveryJob.values(cacheRb, listRb, con);
            String sCm = TxRecoveryJob.values(cacheCm, listCm, con);
            System.out.println("rollback after recovery: " + sRb + "\ncommit after recovery: " + sCm);
            // Rolled back: all four keys keep old. Committed: all four show victim.
            assertTrue(sRb, sRb.matches("\\{(rollback\\d+=old, ){3}rollback\\d+=old}"));
            assertTrue(sCm, sCm.matches("\\{(commit\\d+=victim, ){3}commit\\d+=victim}"));
            con.close();
            CacheFactory.getCluster().shutdown();
            // Expects 0 from the survivor's endInput, which is given 30s.
            assertEquals(0, survivor.endInput(30000L));
            }
        finally
            {
            if (victim != null)
                {
                victim.destroyForcibly().waitFor();
                }
            CacheFactory.getCluster().shutdown();
            }
        }

    /**
    * The victim's "RECOVERY" lines, once it has printed DONE.
    */
    private static List<String> awaitDone(File fileOut, Process victim)
            throws Exception
        {
        // Rereads the whole file every 200ms until a line equal to DONE appears, then echoes and
        // returns the RECOVERY lines without their prefix. Fails, showing all output, if the job
        // exits first or 120s pass.
        long ldtEnd = System.currentTimeMillis() + 120000L;
        while (true)
            {
            List<String> listAll = Files.readAllLines(fileOut.toPath(), StandardCharsets.UTF_8);
            if (listAll.contains("DONE"))
                {
                List<String> list = new ArrayList<>();
                for (String s : listAll)
                    {
                    if (s.startsWith("RECOVERY "))
                        {
                        System.out.println(s);
                        list.add(s.substring("RECOVERY ".length()));
                        }
                    }
                return list;
                }
            assertTrue("the victim did not finish:\n" + String.join("\n", listAll),
                       victim.isAlive() && System.currentTimeMillis() < ldtEnd);
            Thread.sleep(200L);
            }
        }
    }
