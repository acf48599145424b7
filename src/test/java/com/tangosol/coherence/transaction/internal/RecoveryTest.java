package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.JobProcess;

import org.junit.Test;

import java.util.List;

import static com.tangosol.coherence.transaction.JobProcess.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
* A node killed in the middle of a transaction: the survivor's RecoveryManager rolls it back when the versions table
* has none of its commits, and commits the rest when it has (TxRecoveryJob, run as a process).
*/
public class RecoveryTest
    {
    @Test
    public void recoveryCommitsOrRollsBackAsTheVersionsTableSays()
            throws Exception
        {
        List<String> list = JobProcess.run(TxRecoveryJob.class, "RECOVERY ", 240);

        // killed before its commit: its writes are rolled back and their locks released
        assertTrue(line(list, "rollback before the kill: ").matches("values \\{(rollback\\d+=old, ){3}rollback\\d+=old}, locked \\[.+, .+, .+, .+]"));
        assertTrue(line(list, "rollback after recovery: ").matches("values \\{(rollback\\d+=old, ){3}rollback\\d+=old}, locked \\[]"));

        // killed in the middle of its commit: the keys it didn't commit yet are committed
        String sBefore = line(list, "commit before the kill: ");
        assertTrue(sBefore, sBefore.contains("=old") && !sBefore.endsWith("locked []"));
        assertTrue(line(list, "commit after recovery: ").matches("values \\{(commit\\d+=victim, ){3}commit\\d+=victim}, locked \\[]"));
        }
    }
