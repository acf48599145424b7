package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.application.console.Node;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The distributed cache across two nodes (two processes): the partitions are split between
 * them, each entry is readable from either, and after one is killed the other, promoting its
 * backups, still has every entry.
 */
public class TwoNodeTest
    {
    @Test
    public void entriesSurviveTheLossOfANode()
            throws Exception
        {
        File fileConfig = Node.config("pcache2-" + ProcessHandle.current().pid());
        try (Proc node1 = new Proc(fileConfig))
            {
            node1.await("READY 1", 60000L);
            try (Proc node2 = new Proc(fileConfig))
                {
                node2.await("READY 2", 60000L);

                // the senior hands half of the partitions to the new member
                node1.send("put 20");
                node1.await("PUT 20", 60000L);
                Matcher m1;
                Matcher m2;
                long    ldtEnd = System.currentTimeMillis() + 60000L;
                while (true)
                    {
                    m1 = node1.ask("owned", "OWNED (\\d+) BACKUP (\\d+) MEMBERS");
                    m2 = node2.ask("owned", "OWNED (\\d+) BACKUP (\\d+) MEMBERS");
                    if (!m1.group(1).equals("257") && !m2.group(1).equals("0"))
                        {
                        break;
                        }
                    assertTrue("the partitions were not split", System.currentTimeMillis() < ldtEnd);
                    Thread.sleep(200L);
                    }
                int c1 = Integer.parseInt(m1.group(1));
                int c2 = Integer.parseInt(m2.group(1));
                assertEquals(257, c1 + c2);
                assertTrue(Math.abs(c1 - c2) <= 1);
                assertEquals(c2, Integer.parseInt(m1.group(2)));
                assertEquals(c1, Integer.parseInt(m2.group(2)));

                assertEquals("20", node1.ask("check 20", "CHECK (\\d+) SIZE 20").group(1));
                assertEquals("20", node2.ask("check 20", "CHECK (\\d+) SIZE 20").group(1));

                // node 1 dies; node 2 takes over its partitions from the backups
                node1.process.destroyForcibly().waitFor();
                ldtEnd = System.currentTimeMillis() + 60000L;
                while (!node2.ask("owned", "OWNED (\\d+) BACKUP").group(1).equals("257"))
                    {
                    assertTrue("node 2 did not take over the partitions", System.currentTimeMillis() < ldtEnd);
                    Thread.sleep(500L);
                    }
                assertEquals("20", node2.ask("check 20", "CHECK (\\d+) SIZE 20").group(1));
                }
            }
        }

    /**
     * A CacheNodeMain process on the test class path.
     */
    static class Proc
            implements AutoCloseable
        {
        Proc(File fileConfig)
                throws Exception
            {
            String sJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(sJava, "-Dtangosol.coherence.config=" + fileConfig,
                    "-cp", System.getProperty("java.class.path"), CacheNodeMain.class.getName())
                    .redirectErrorStream(true).start();
            out = new PrintStream(process.getOutputStream(), true, "UTF-8");
            Thread thread = new Thread(() ->
                {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
                    {
                    for (String s; (s = in.readLine()) != null; )
                        {
                        synchronized (lines)
                            {
                            lines.add(s);
                            lines.notifyAll();
                            }
                        }
                    }
                catch (Exception e)
                    {
                    // the process is gone
                    }
                });
            thread.setDaemon(true);
            thread.start();
            }

        void send(String sCommand)
            {
            out.println(sCommand);
            }

        // send the command and wait for the first new line that matches
        Matcher ask(String sCommand, String sRegex)
                throws Exception
            {
            int cSeen;
            synchronized (lines)
                {
                cSeen = lines.size();
                }
            send(sCommand);
            return await(sRegex, cSeen, 60000L);
            }

        Matcher await(String sRegex, long cMillis)
                throws Exception
            {
            return await(sRegex, 0, cMillis);
            }

        Matcher await(String sRegex, int iFrom, long cMillis)
                throws Exception
            {
            Pattern pattern = Pattern.compile(sRegex);
            long    ldtEnd  = System.currentTimeMillis() + cMillis;
            synchronized (lines)
                {
                while (true)
                    {
                    for (int i = iFrom; i < lines.size(); i++)
                        {
                        Matcher m = pattern.matcher(lines.get(i));
                        if (m.find())
                            {
                            return m;
                            }
                        }
                    long cWait = ldtEnd - System.currentTimeMillis();
                    if (cWait <= 0)
                        {
                        throw new AssertionError("no line matched " + sRegex + " in:\n" + String.join("\n", lines));
                        }
                    lines.wait(cWait);
                    }
                }
            }

        public void close()
                throws Exception
            {
            out.close();
            if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS))
                {
                process.destroyForcibly().waitFor();
                }
            }

        final Process      process;
        final PrintStream  out;
        final List<String> lines = new ArrayList<>();
        }
    }
