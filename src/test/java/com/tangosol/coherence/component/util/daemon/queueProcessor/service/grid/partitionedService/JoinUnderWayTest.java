package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.application.console.Node;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A member that is stopped while a third one's join is under way: two console nodes hold
 * 3,000 entries that a client process put (its leave has moved its partitions back to them); a
 * third node joins and, 0.1 s after its service has joined (the second node sends its
 * partitions then), the second node is stopped (SIGTERM); a new client process reads every
 * entry back.
 */
public class JoinUnderWayTest
    {
    @Test(timeout = 240000L)
    public void aMemberStoppedAsAThirdJoinsLosesNoEntry()
            throws Exception
        {
        // The process id makes the name differ for each test process.
        File fileConfig = Node.config("underway-" + ProcessHandle.current().pid());
        try (Node node1 = new Node(fileConfig); Node node2 = new Node(fileConfig))
            {
            node1.await("Service DistributedCache joined", 60000L);
            node2.await("Service DistributedCache joined", 60000L);
            // The filler runs in a process of its own, so its leave moves its partitions back to
            // the two nodes before the third node joins.
            assertEquals("FILLED 3000", run(fileConfig, Filler.class));
            // Gives the filler's leave 3 s to finish moving its partitions back.
            Thread.sleep(3000L);
            try (Node node3 = new Node(fileConfig))
                {
                // This line is more specific than the two above. It marks the point from which the
                // 0.1 s below is measured.
                node3.await("Service DistributedCache joined the cluster", 60000L);
                // The pause places the stop while the second node is sending its partitions to the
                // new member.
                Thread.sleep(100L);
                // destroy() asks for a normal termination (SIGTERM on Unix), not destroyForcibly's
                // kill.
                node2.process().destroy();
                // A fresh process reads every entry through the remaining members. "3000 of 3000"
                // means none was lost.
                assertEquals("READ 3000 of 3000", run(fileConfig, Reader.class));
                }
            }
        }

    /**
    * A client process that puts the entries m0-m2999 of 1 KB and leaves.
    */
    public static class Filler
        {
        public static void main(String[] asArg)
            {
            NamedCache cache = CacheFactory.getCache("underway");
            for (int i = 0; i < 3000; i++)
                {
                cache.put("m" + i, new byte[1024]);
                }
            // run() picks out this "RESULT " line, so the prefix must stay in step with it.
            System.out.println("RESULT FILLED " + cache.size());
            // For the filler, this leave is what hands its partitions back to the nodes.
            CacheFactory.getCluster().shutdown();
            }
        }

    /**
    * A client process that reads every entry: "READ n of 3000".
    */
    public static class Reader
        {
        public static void main(String[] asArg)
            {
            NamedCache cache = CacheFactory.getCache("underway");
            int c = 0;
            for (int i = 0; i < 3000; i++)
                {
                c += cache.get("m" + i) == null ? 0 : 1;
                }
            // The count of non-null reads. "READ 3000 of 3000" is the only passing result.
            System.out.println("RESULT READ " + c + " of 3000");
            CacheFactory.getCluster().shutdown();
            }
        }

    // run the class's main in a process of its own; its RESULT line
    private static String run(File fileConfig, Class clz)
            throws Exception
        {
        String sJava   = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File   fileOut = File.createTempFile("underway", ".log");
        fileOut.deleteOnExit();
        Process process = new ProcessBuilder(sJava, "-Dtangosol.coherence.config=" + fileConfig, "-cp",
                System.getProperty("java.class.path"), clz.getName())
                .redirectErrorStream(true).redirectOutput(fileOut).start();
        // After 60 s the child is killed and waited for. Its log then has no RESULT line, and the
        // caller gets the whole log instead.
        if (!process.waitFor(60, TimeUnit.SECONDS))
            {
            process.destroyForcibly().waitFor();
            }
        for (String s : Files.readAllLines(fileOut.toPath(), StandardCharsets.UTF_8))
            {
            if (s.startsWith("RESULT "))
                {
                // Drops "RESULT " (7 characters), leaving for example "FILLED 3000".
                return s.substring(7);
                }
            }
        return "no result:\n" + new String(Files.readAllBytes(fileOut.toPath()), StandardCharsets.UTF_8);
        }
    }
