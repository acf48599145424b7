package com.tangosol.coherence.component.application.console;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The start job: a node started from the console main forms its own cluster as member 1 and
 * leaves it when its standard input ends.
 */
public class CoherenceTest
    {
    @Test
    public void nodeFormsItsClusterAsMemberOneAndLeavesWhenItsInputEnds()
            throws Exception
        {
        // The pid in the cluster name keeps runs on one host apart.
        try (Node node = new Node(Node.config("start-" + ProcessHandle.current().pid())))
            {
            // \d+ stands for the pid, and the escaped quotes and bracket match the log text
            // exactly.
            node.await("Created a new cluster \"start-\\d+\" with Member\\(Id=1", 30000);
            // Exit code 0 means the node stopped normally at the end of its input.
            assertEquals(0, node.endInput(30000));
            node.await("Service Cluster left the cluster", 1000);
            }
        }
    }
