package com.tangosol.coherence.component.net.memberSet.actualMemberSet;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.ClusterService;
import com.tangosol.util.UUID;

import java.net.InetAddress;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * induct hands out the lowest id that is neither in use, nor reserved by an earlier induct,
 * nor held by a member that left within RecycleMillis; a repeated request gets its id again.
 * It rejects a member of another edition (1 and 5 go together) or licence mode.
 */
public class MasterMemberSetTest
    {
    @Test
    public void inductSkipsReservedAndRecycledIds()
            throws Exception
        {
        MasterMemberSet set     = new MasterMemberSet();
        ClusterService  service = new ClusterService();
        // 60000 ms keeps a departed member's id held for the whole test.
        set.setRecycleMillis(60000);

        // The port tells members apart: it feeds both the address and the uid.
        Member memberThis = newMember(1);
        memberThis.setId(1);
        set.add(memberThis);
        set.setThisMember(memberThis);

        Member memberA = newMember(2);
        // 0 means accepted. The new id is set on the member itself.
        assertEquals(0, set.induct(memberA, service));
        assertEquals(2, memberA.getId());

        // the same member asking again (a copy read from a repeated request) keeps its id
        Member memberACopy = newMember(2);
        // The same uid makes this copy the same member as A.
        memberACopy.setUid32(memberA.getUid32());
        assertEquals(0, set.induct(memberACopy, service));
        assertEquals(2, memberACopy.getId());

        // id 2 is reserved until member A is added
        Member memberB = newMember(3);
        // Ids 1 and 2 are taken, by this member and by A's reservation.
        assertEquals(0, set.induct(memberB, service));
        assertEquals(3, memberB.getId());

        // Adding A and B ends their reservations.
        set.add(memberA);
        set.add(memberB);
        // remove marks A dead and puts it in the recycle set under its id.
        assertTrue(set.remove(memberA));
        assertTrue(memberA.isDead());
        assertSame(memberA, set.getRecycleSet().getMember(2));
        assertSame(memberA, set.findDeadMember(memberACopy));

        // id 2 belongs to a member that just left: the next id is 4
        Member memberC = newMember(4);
        assertEquals(0, set.induct(memberC, service));
        // Id 2 is held and 3 is in use, so the next is 4.
        assertEquals(4, memberC.getId());
        }

    @Test
    public void inductRejectsAnotherEditionOrLicenceMode()
            throws Exception
        {
        // RecycleMillis is left as it is, because this test inducts no member after a removal.
        MasterMemberSet set     = new MasterMemberSet();
        ClusterService  service = new ClusterService();

        Member memberThis = newMember(1);
        memberThis.setId(1);
        memberThis.setEdition(5);
        set.add(memberThis);
        set.setThisMember(memberThis);

        Member memberEdition = newMember(2);
        memberEdition.setEdition(4);
        // A rejection returns MAX_MEMBERS plus the reason code, while acceptance returns 0.
        assertEquals(MasterMemberSet.MAX_MEMBERS + ClusterService.REJECT_EDITION, set.induct(memberEdition, service));

        Member memberMode = newMember(3);
        memberMode.setEdition(5);
        // The edition matches, so only the mode differs.
        memberMode.setMode(2);
        assertEquals(MasterMemberSet.MAX_MEMBERS + ClusterService.REJECT_LICENSE_TYPE, set.induct(memberMode, service));

        // editions 1 and 5 go together
        Member memberMatching = newMember(4);
        memberMatching.setEdition(1);
        // The mode is left as it is, the same as this member's.
        assertEquals(0, set.induct(memberMatching, service));
        }

    private static Member newMember(int nPort)
            throws Exception
        {
        InetAddress addr   = InetAddress.getByName("127.0.0.1");
        Member      member = new Member();
        member.setAddress(addr);
        member.setPort(nPort);
        member.setTimestamp(System.currentTimeMillis());
        // Members made in the same millisecond still get different uids through the port.
        member.setUid32(new UUID(System.currentTimeMillis(), addr, nPort, 0));
        return member;
        }
    }
