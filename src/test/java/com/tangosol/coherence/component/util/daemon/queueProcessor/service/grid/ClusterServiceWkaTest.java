package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.component.application.console.Node;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A node configured with well-known addresses stays behind the edition check of
 * ClusterService.onEnter (the default edition allows none): its cluster service stops before
 * it announces, and the node's start fails. An edition that passes that check is still counted
 * against the licence data when it forms the cluster, and with none it forms no cluster.
 */
public class ClusterServiceWkaTest
    {
    @Test
    public void nodeWithWellKnownAddressesRefusedByEditionCheck()
            throws Exception
        {
        try (Node node = new Node(wkaConfig("")))
            {
            node.await("Terminating Cluster due to unhandled exception", 20000);
            node.await("at .*ClusterService\\.onEnter\\(ClusterService\\.java", 1000);
            node.await("Failed to start Service \"Cluster\"", 10000);
            assertNotEquals(0, node.waitFor(10000));
            assertFalse(node.log(), node.log().contains("Created a new cluster"));
            }
        }

    @Test
    public void gridEditionWithWellKnownAddressesFormsNoCluster()
            throws Exception
        {
        try (Node node = new Node(wkaConfig("<edition-name>Grid</edition-name>")))
            {
            node.await("Edition=5, .* is unable to join the cluster\\.", 20000);
            node.await("No cluster edition available\\.", 1000);
            node.await("Failed to start Service \"Cluster\"", 10000);
            assertNotEquals(0, node.waitFor(10000));
            assertFalse(node.log(), node.log().contains("Created a new cluster"));
            }
        }

    // a configuration whose own unicast address is the one well-known address, with that
    // text added to its cluster-config
    private static File wkaConfig(String sAdd)
            throws Exception
        {
        File fileBase = Node.config("wka-" + ProcessHandle.current().pid());

        // DOTALL with the lazy .*? takes the first port after <unicast-listener>, across lines. If
        // none is found, the test fails.
        Matcher matcher = Pattern.compile("<unicast-listener>.*?<port>(\\d+)<", Pattern.DOTALL)
            .matcher(new String(Files.readAllBytes(fileBase.toPath()), "UTF-8"));
        assertTrue(matcher.find());
        // The single well-known address is the node's own unicast port.
        return Node.config(fileBase, "</unicast-listener>="
            + "<well-known-addresses><socket-address id=\"1\"><address>127.0.0.1</address>"
            + "<port>" + matcher.group(1) + "</port></socket-address></well-known-addresses>"
            + "</unicast-listener>", "</cluster-config>=" + sAdd + "</cluster-config>");
        }
    }
