package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.component.application.console.Node;

import java.io.File;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Three nodes, each a console process with its copy of the configuration, make one cluster:
 * the second and third join the first; one whose input ends leaves; a node with another
 * cluster name, edition or licence mode on the same group and port is rejected; a node killed
 * with SIGKILL is found dead through the TcpRing, also while another node waits for its
 * welcome. The cases run in order on the same senior; two nodes started together join a
 * cluster of their own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterServiceMembershipTest
    {
    @Test
    public void test1SecondAndThirdNodeJoin()
            throws Exception
        {
        s_fileConfig = Node.config(CLUSTER, "<join-timeout-milliseconds>3000<=<join-timeout-milliseconds>1000<");

        s_node1 = new Node(s_fileConfig);
        // await takes a regular expression, hence the escaped parentheses, and a limit in ms.
        s_node1.await("Created a new cluster \"" + CLUSTER + "\" with Member\\(Id=1,", 20000);

        s_node2 = new Node(s_fileConfig);
        s_node1.await(member(2) + " joined Cluster with senior member 1", 20000);
        s_node2.await(member(1) + " joined Cluster with senior member 1", 5000);

        s_node3 = new Node(s_fileConfig);
        s_node1.await(member(3) + " joined Cluster with senior member 1", 20000);
        // The thread= prefix pins the match to the line member 2's own Cluster thread wrote.
        s_node2.await("thread=Cluster\\|" + member(2) + "\\): " + member(3) + " joined Cluster with senior member 1", 5000);
        s_node3.await(member(1) + " joined Cluster with senior member 1", 5000);
        s_node3.await(member(2) + " joined Cluster with senior member 1", 5000);
        }

    @Test
    public void test2NodeWhoseInputEndsLeaves()
            throws Exception
        {
        // endInput returns the exit status, which is 0 for an orderly leave.
        assertEquals(0, s_node3.endInput(20000));
        s_node3.await("\\|STATE_LEFT\\|" + member(3) + "\\): Service Cluster left the cluster", 1000);

        s_node1.await(member(3) + " left Cluster with senior member 1", 10000);
        s_node2.await(member(3) + " left Cluster with senior member 1", 10000);
        assertTrue(s_node1.process().isAlive());
        assertTrue(s_node2.process().isAlive());
        }

    @Test
    public void test3OtherClusterNameRejected()
            throws Exception
        {
        File fileOther = Node.config(s_fileConfig,
            "<cluster-name>" + CLUSTER + "<=<cluster-name>" + CLUSTER + "-other<");
        try (Node node = new Node(fileOther))
            {
            node.await("This member could not join the cluster because of a configuration mismatch"
                + ".*This member specified a cluster name of \"" + CLUSTER + "-other\" which did not match"
                + " the name of the running cluster.*Rejected by " + member(1), 20000);
            assertNotEquals(0, node.waitFor(10000));
            }
        // the senior admitted no one else
        assertEquals(2, s_node1.log().split("joined Cluster with senior member", -1).length - 1);
        assertTrue(s_node1.process().isAlive());
        }

    @Test
    public void test3OtherEditionOrLicenceModeRejected()
            throws Exception
        {
        File fileEdition = Node.config(s_fileConfig, "</cluster-config>=<edition-name>Grid</edition-name></cluster-config>");
        File fileMode    = Node.config(s_fileConfig, "</cluster-config>=<license-mode>production</license-mode></cluster-config>");
        try (Node nodeEdition = new Node(fileEdition); Node nodeMode = new Node(fileMode))
            {
            nodeEdition.await("This member could not join the cluster because of a mismatch between"
                + " .* product editions.*Grid edition.*Rejected by " + member(1), 20000);
            nodeMode.await("This member could not join the cluster because of a mismatch between"
                + " .* license types.*production mode.*Rejected by " + member(1), 20000);
            assertNotEquals(0, nodeEdition.waitFor(10000));
            assertNotEquals(0, nodeMode.waitFor(10000));
            }
        }

    @Test
    public void test4KilledNodeFoundDead()
            throws Exception
        {
        // destroyForcibly kills without an orderly leave, so only the TcpRing can notice the
        // death.
        s_node2.process().destroyForcibly();
        s_node1.await("TcpRing disconnected from " + member(2), 10000);
        s_node1.await(member(2) + " left Cluster with senior member 1", 1000);
        assertTrue(s_node1.process().isAlive());
        }

    @Test
    public void test5JoinCompletesWhenAMemberDiesBeforeItsWelcome()
            throws Exception
        {
        // Ids 1 to 3 are taken, so this node becomes member 4, and the next one member 5.
        try (Node nodeStopped = new Node(s_fileConfig))
            {
            s_node1.await("\\): " + member(4) + " joined Cluster with senior member 1", 20000);
            nodeStopped.await(member(1) + " joined Cluster", 5000);

            // a stopped member welcomes no one; then it dies
            signal(nodeStopped, "STOP");
            try (Node node = new Node(s_fileConfig))
                {
                // it knows the stopped member from the senior's accept, and waits for its welcome
                node.await(member(4) + " joined Cluster with senior member 1", 20000);
                nodeStopped.process().destroyForcibly();
                node.await(member(4) + " left Cluster with senior member 1", 10000);

                // joined without member 4's welcome: the start returns and the input is read
                assertEquals(0, node.endInput(10000));
                node.await("\\|STATE_LEFT\\|" + member(5) + "\\): Service Cluster left the cluster", 1000);
                }
            }
        }

    @Test
    public void test6NodesStartedTogetherBothJoin()
            throws Exception
        {
        // A separate cluster name keeps the shared senior of the earlier cases out of it.
        File fileConfig = Node.config(CLUSTER + "-together");
        // A join timeout of 10000 ms outlasts the 2000 ms the senior stays stopped.
        File fileSlow   = Node.config(fileConfig, "<join-timeout-milliseconds>3000<=<join-timeout-milliseconds>10000<");
        try (Node node1 = new Node(fileConfig))
            {
            node1.await("Service DistributedCache joined the cluster", 20000);

            // the senior, stopped while both announce, admits them at the same moment
            signal(node1, "STOP");
            try (Node nodeA = new Node(fileSlow); Node nodeB = new Node(fileSlow))
                {
                nodeA.await("thread=main", 10000);
                nodeB.await("thread=main", 10000);
                Thread.sleep(2000);
                signal(node1, "CONT");

                nodeA.await("Service DistributedCache joined the cluster", 20000);
                nodeB.await("Service DistributedCache joined the cluster", 5000);
                node1.await("Member 2 joined Service DistributedCache", 5000);
                node1.await("Member 3 joined Service DistributedCache", 5000);
                }
            }
        }

    private static void signal(Node node, String sSignal)
            throws Exception
        {
        // This needs a kill command on the path and asserts that it exits 0.
        assertEquals(0, new ProcessBuilder("kill", "-" + sSignal, String.valueOf(node.process().pid()))
            .start().waitFor());
        }

    @AfterClass
    public static void stopNodes()
        {
        // Nodes killed or ended by the earlier cases are closed too; only null ones are skipped.
        for (Node node : new Node[] {s_node1, s_node2, s_node3})
            {
            if (node != null)
                {
                node.close();
                }
            }
        }

    // a Member of that id as a log line shows it
    static String member(int nId)
        {
        // For example, member(3) matches "Member(Id=3, ...)" up to the first closing parenthesis.
        return "Member\\(Id=" + nId + ", [^)]*\\)";
        }

    /**
     * The process id in the name keeps concurrent runs on the same group and port in separate
     * clusters.
     */
    private static final String CLUSTER = "members-" + ProcessHandle.current().pid();

    private static File s_fileConfig;
    private static Node s_node1;
    private static Node s_node2;
    private static Node s_node3;
    }
