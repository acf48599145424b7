package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.component.application.console.Node;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;
import static com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.ClusterServiceMembershipTest.member;

/**
 * Without the TcpRing a node killed with SIGKILL is found dead by the packet timeout: a
 * survivor's packet to it goes unacknowledged for the configured timeout, the survivor asks
 * the other member to witness (a MemberLeft request), and both remove it in that time.
 */
public class ClusterServicePacketTimeoutTest
    {
    @Test
    public void killedNodeFoundDeadByPacketTimeoutAndWitness()
            throws Exception
        {
        String sCluster = "timeout-" + ProcessHandle.current().pid();
        File fileConfig = Node.config(sCluster,
            "<join-timeout-milliseconds>3000<=<join-timeout-milliseconds>1000<",
            "<tcp-ring-listener>\n      <enabled>true<=<tcp-ring-listener>\n      <enabled>false<",
            "<timeout-milliseconds>300000<=<timeout-milliseconds>" + TIMEOUT + "<");

        // startAfter holds back each start until the previous node has joined, so the ids are 1, 2
        // and 3 in order.
        try (Node node1 = new Node(fileConfig);
             Node node2 = startAfter(node1, fileConfig, 1);
             Node node3 = startAfter(node2, fileConfig, 2))
            {
            node1.await("TcpRing has been explicitly disabled", 1000);
            node1.await(member(3) + " joined Cluster", 20000);
            node2.await(member(3) + " joined Cluster", 5000);

            // the youngest dies: the other two are joined whatever its own state
            long ldtKill = System.currentTimeMillis();
            node3.process().destroyForcibly();

            try
                {
                // The waits allow 3 * TIMEOUT = 12000 ms, while the assertion below demands
                // between 4000 and 8000 ms.
                node1.await(member(3) + " left Cluster with senior member 1", 3 * TIMEOUT);
                node2.await(member(3) + " left Cluster with senior member 1", 3 * TIMEOUT);
                }
            catch (AssertionError e)
                {
                // Adds member 2's log, which the failing await does not show.
                throw new AssertionError(e.getMessage() + "\nand member 2:\n" + node2.log());
                }
            long cMillis = System.currentTimeMillis() - ldtKill;
            assertTrue("removed after " + cMillis + " ms", cMillis >= TIMEOUT && cMillis < 2 * TIMEOUT);

            String sConfirm = "Timeout while delivering a packet; requesting time-out confirmation for " + member(3);
            assertTrue(node1.log() + "\n" + node2.log(),
                java.util.regex.Pattern.compile(sConfirm).matcher(node1.log() + node2.log()).find());
            assertTrue(node1.process().isAlive() && node2.process().isAlive());
            }
        }

    // start a node once the previous one has joined as that member
    private static Node startAfter(Node nodePrev, File fileConfig, int nIdPrev)
            throws Exception
        {
        if (nIdPrev == 1)
            {
            nodePrev.await("Created a new cluster", 20000);
            }
        else
            {
            nodePrev.await(member(1) + " joined Cluster", 20000);
            }
        return new Node(fileConfig);
        }

    // the packet timeout (the start waits as long for the join)
    private static final int TIMEOUT = 4000;
    }
