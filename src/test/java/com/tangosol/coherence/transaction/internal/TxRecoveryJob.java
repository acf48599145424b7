package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService;
import com.tangosol.coherence.transaction.Connection;
import com.tangosol.coherence.transaction.ConnectionFactory;
import com.tangosol.coherence.transaction.DefaultConnectionFactory;
import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.internal.operation.CommitOperation;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.net.CacheFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
* The victim of RecoveryTest, a client process that is killed in the middle of two transactions: it joins the survivor
* (a console node), waits for the partitions to be split, and writes on keys the survivor owns, in tx-rb without a
* commit, in tx-cm with a commit that only got through half of its keys (the other half stays locked). Prints "RECOVERY"
* lines: the keys, then what another connection sees before the kill, then "DONE".
*/
public class TxRecoveryJob
    {
    public static void main(String[] asArg)
            throws Exception
        {
        ConnectionFactory factory = new DefaultConnectionFactory();
        Connection conRb    = connect(factory);
        Connection conCm    = connect(factory);
        // conCheck only observes; every read it makes is rolled back.
        Connection conCheck = connect(factory);

        PartitionedService service = (PartitionedService) CacheFactory.getCluster().getService("TransactionalCache");
        int c = service.getPartitionCount();
        // Waits until this member owns half the partitions, within one. With 257 partitions, 128
        // or 129 pass.
        while (Math.abs(c - 2 * service.collectOwnedPartitions(true).cardinality()) > 1)
            {
            Thread.sleep(200);
            }
        // Keys on the survivor's partitions. The loop in survivorKeys ends only if the survivor
        // owns some.
        List<String> listRb = survivorKeys(service, "rollback");
        List<String> listCm = survivorKeys(service, "commit");
        print("keys " + String.join(" ", listRb) + " " + String.join(" ", listCm));

        OptimisticNamedCache checkRb = conCheck.getNamedCache("tx-rb");
        OptimisticNamedCache checkCm = conCheck.getNamedCache("tx-cm");
        // Seeds both caches with old values under a committed transaction.
        for (int i = 0; i < 4; i++)
            {
            checkRb.put(listRb.get(i), "old");
            checkCm.put(listCm.get(i), "old");
            }
        conCheck.commit();

        OptimisticNamedCache cacheRb = conRb.getNamedCache("tx-rb");
        OptimisticNamedCache cacheCm = conCm.getNamedCache("tx-cm");
        // These puts stay uncommitted, and with eager connections each key is locked now.
        for (int i = 0; i < 4; i++)
            {
            cacheRb.put(listRb.get(i), "victim");
            cacheCm.put(listCm.get(i), "victim");
            }

        // commit tx-cm on half of its keys only, as a member dying in the middle of its commit
        TransactionImpl      tx      = (TransactionImpl) ((ServiceConnection) conCm).getTransaction();
        Set<XidSyntheticKey> setKeys = tx.getSession().getSyntheticKeyMap().get("tx-cm");
        Iterator<XidSyntheticKey> iter = setKeys.iterator();
        // With 4 keys, cHalf = 2: the first two in iteration order are dropped before the commit
        // is dispatched.
        for (int i = 0, cHalf = setKeys.size() / 2; i < cHalf; i++)
            {
            iter.next();
            iter.remove();
            }
        tx.dispatchOpertation(new CommitOperation(tx.getContext().getServiceName()), "tx-cm");

        print("rollback before the kill: values " + values(checkRb, listRb, conCheck) + ", locked " + locked(checkRb, listRb, conCheck));
        print("commit before the kill: values " + values(checkCm, listCm, conCheck) + ", locked " + locked(checkCm, listCm, conCheck));
        // A plain line, not a RECOVERY one, which awaitDone waits for.
        System.out.println("DONE");
        // killed here; it ends by itself only when the test's end closes its input
        while (System.in.read() >= 0)
            {
            }
        System.exit(0);
        }

    static Connection connect(ConnectionFactory factory)
        {
        Connection con = factory.createConnection();
        con.setAutoCommit(false);
        con.setEager(true);
        return con;
        }

    /**
    * Four keys with the prefix whose partitions the other member owns.
    */
    private static List<String> survivorKeys(PartitionedService service, String sPrefix)
        {
        List<String> list = new ArrayList<>();
        for (int i = 0; list.size() < 4; i++)
            {
            if (!service.getThisMember().equals(service.getKeyOwner(sPrefix + i)))
                {
                list.add(sPrefix + i);
                }
            }
        return list;
        }

    static String values(OptimisticNamedCache cache, List<String> listKeys, Connection con)
        {
        // The TreeMap sorts by key, so the text reads "{commit0=old, commit1=old, …}" in a stable
        // order. The rollback ends the read.
        String s = new TreeMap(cache.getAll(listKeys)).toString();
        con.rollback();
        return s;
        }

    /**
    * The keys another transaction holds the write lock of.
    */
    static List<String> locked(OptimisticNamedCache cache, List<String> listKeys, Connection con)
        {
        List<String> list = new ArrayList<>();
        for (String sKey : listKeys)
            {
            try
                {
                // Any RuntimeException counts as locked. The rollback drops a put that did
                // succeed, so "survivor" never lands.
                cache.put(sKey, "survivor");
                }
            catch (RuntimeException e)
                {
                list.add(sKey);
                }
            con.rollback();
            }
        return list;
        }

    private static void print(String s)
        {
        System.out.println("RECOVERY " + s);
        }
    }
