/*
 * Checks the partitioned service's placement rules without a running cluster. The tests use
 * getKeyPartition on a PartitionedCache with 257 partitions, and the static calculateAssignment.
 * That method takes the previous assignment, with one row of primary and backup member ids per
 * partition, all zero before the first call. It also takes the live member ids and the backup
 * count, and returns the new rows. Tests chain its calls to model members joining and dying.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache;
import com.tangosol.util.Binary;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the partitioned cache rests on: the partition of a key, and how the senior assigns
 * partitions and backups (split, promotion of backups, moves to a new member only).
 */
public class PartitionedServiceTest
    {
    @Test
    public void partitionOfAKey()
        {
        PartitionedCache service = new PartitionedCache();
        service.setPartitionCount(257);

        Set setPartitions = new HashSet();
        for (int i = 0; i < 2000; i++)
            {
            byte[] ab = ("key" + i).getBytes();
            int    p  = service.getKeyPartition(new Binary(ab));
            assertTrue(p >= 0 && p < 257);
            // A copy of the same bytes must map to the same partition, so the partition depends on
            // the key's content, not on the array's identity.
            assertEquals(p, service.getKeyPartition(new Binary(ab.clone())));
            setPartitions.add(Integer.valueOf(p));
            }
        // 2000 keys must land in more than 200 of the 257 partitions.
        assertTrue("keys spread over the partitions: " + setPartitions.size(), setPartitions.size() > 200);
        }

    @Test
    public void partitionsAreSplitWithBackupsOnTheOtherMember()
        {
        // A zeroed table means no owners yet, and ac[0] stays 0 only if every partition got a
        // primary.
        int[][] aan = PartitionedService.calculateAssignment(new int[257][2], new int[] {1, 2}, 1);
        int[]   ac  = new int[3];
        for (int p = 0; p < 257; p++)
            {
            ac[aan[p][0]]++;
            assertTrue(aan[p][1] == 1 || aan[p][1] == 2);
            assertNotEquals(aan[p][0], aan[p][1]);
            }
        assertEquals(0, ac[0]);
        // 257 is odd, so an even split gives 128 and 129.
        assertTrue(Math.abs(ac[1] - ac[2]) <= 1);
        }

    @Test
    public void backupOwnerTakesOverADeadPrimary()
        {
        // Members 1 and 2 share the partitions, then member 3 joins; the next call drops member 2.
        int[][] aanOld = PartitionedService.calculateAssignment(
            PartitionedService.calculateAssignment(new int[257][2], new int[] {1, 2}, 1), new int[] {1, 2, 3}, 1);
        int[][] aanNew = PartitionedService.calculateAssignment(aanOld, new int[] {1, 3}, 1);
        for (int p = 0; p < 257; p++)
            {
            if (aanOld[p][0] == 2)
                {
                // Each partition whose primary was member 2 must go to its old backup owner.
                assertEquals("primary of partition " + p, aanOld[p][1], aanNew[p][0]);
                }
            else
                {
                assertTrue(aanNew[p][0] == 1 || aanNew[p][0] == 3);
                }
            assertNotEquals(2, aanNew[p][1]);
            assertNotEquals(aanNew[p][0], aanNew[p][1]);
            }
        }

    @Test
    public void onlyTheNewMemberGetsPartitions()
        {
        int[][] aanOld = PartitionedService.calculateAssignment(new int[257][2], new int[] {1, 2}, 1);
        int[][] aanNew = PartitionedService.calculateAssignment(aanOld, new int[] {1, 2, 3}, 1);
        int     cMoved = 0;
        int[]   acBackup = new int[4];
        for (int p = 0; p < 257; p++)
            {
            acBackup[aanNew[p][1]]++;
            if (aanNew[p][0] != aanOld[p][0])
                {
                // Every primary that changed owner must have moved to member 3, the only new
                // member.
                assertEquals(3, aanNew[p][0]);
                cMoved++;
                }
            }
        // 257 / 3 is about 85.7, so a fair share for member 3 is 85 or 86 partitions. The backups
        // are checked the same way, since 85 + 86 + 86 = 257.
        assertTrue("moved " + cMoved, cMoved >= 85 && cMoved <= 86);
        for (int i = 1; i <= 3; i++)
            {
            assertTrue("backups of " + i + ": " + acBackup[i], acBackup[i] >= 85 && acBackup[i] <= 86);
            }
        }
    }
