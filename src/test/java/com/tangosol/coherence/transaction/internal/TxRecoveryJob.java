package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.component.application.console.Node;
import com.tangosol.coherence.transaction.Connection;
import com.tangosol.coherence.transaction.DefaultConnectionFactory;
import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.internal.operation.CommitOperation;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.PartitionedService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
* The recovery job, run as a process: this node (the survivor) starts the transactional service, a second node (the
* victim, this class with "victim") joins it and writes in a transaction on keys the survivor owns, and is killed:
* once before it commits, once in the middle of its commit. Prints "RECOVERY ..." lines.
*/
public class TxRecoveryJob
    {
    public static void main(String[] asArg)
            throws Exception
        {
        if (asArg.length > 0 && asArg[0].equals("victim"))
            {
            victim();
            return;
            }
        File fileConfig = Node.config("txrecovery" + System.nanoTime());
        System.setProperty("tangosol.coherence.config", fileConfig.getPath());

        Connection con = new DefaultConnectionFactory().createConnection();
        con.setAutoCommit(false);
        con.setEager(true);
        OptimisticNamedCache cacheRb = con.getNamedCache("tx-rb");
        OptimisticNamedCache cacheCm = con.getNamedCache("tx-cm");

        for (String sCase : new String[] {"rollback", "commit"})
            {
            Process  process = start(fileConfig);
            PrintStream out  = new PrintStream(process.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            await(in, "READY");
            Thread.sleep(3000);   // the partitions settle between the two members

            // keys whose partitions stay here: the victim's writes and locks live on this member
            PartitionedService service = (PartitionedService) CacheFactory.getCluster().getService("TransactionalCache");
            List<String> listKeys = new ArrayList<>();
            for (int i = 0; listKeys.size() < 4; i++)
                {
                String sKey = sCase + i;
                if (CacheFactory.getCluster().getLocalMember().equals(service.getKeyOwner(sKey)))
                    {
                    listKeys.add(sKey);
                    }
                }
            OptimisticNamedCache cache = sCase.equals("rollback") ? cacheRb : cacheCm;
            for (String sKey : listKeys)
                {
                cache.put(sKey, "old");
                }
            con.commit();

            out.println(sCase + " " + String.join(" ", listKeys));
            await(in, "DONE");
            print(sCase + " before the kill: values " + values(cache, listKeys, con) + ", locked " + locked(cache, listKeys, con));
            process.destroyForcibly().waitFor();
            print(sCase + " victim killed");

            long ldtEnd = System.currentTimeMillis() + 60000;
            while (!locked(cache, listKeys, con).isEmpty() && System.currentTimeMillis() < ldtEnd)
                {
                Thread.sleep(500);
                }
            print(sCase + " after recovery: values " + values(cache, listKeys, con) + ", locked " + locked(cache, listKeys, con));
            }
        System.exit(0);
        }

    /**
    * The victim: joins, and on "rollback k..." writes the keys and stops there; on "commit k..." writes them and
    * commits only half of them (the other half stays locked), as a member dying in the middle of its commit.
    */
    private static void victim()
            throws Exception
        {
        Connection con = new DefaultConnectionFactory().createConnection();
        con.setAutoCommit(false);
        con.setEager(true);
        System.out.println("READY");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String[] asWord = in.readLine().split(" ");
        String   sTable = asWord[0].equals("rollback") ? "tx-rb" : "tx-cm";
        OptimisticNamedCache cache = con.getNamedCache(sTable);
        for (int i = 1; i < asWord.length; i++)
            {
            cache.put(asWord[i], "victim");
            }
        if (asWord[0].equals("commit"))
            {
            TransactionImpl tx   = (TransactionImpl) ((ServiceConnection) con).getTransaction();
            Set<XidSyntheticKey> setKeys = tx.getSession().getSyntheticKeyMap().get(sTable);
            Iterator<XidSyntheticKey> iter = setKeys.iterator();
            for (int i = 0; i < setKeys.size() / 2; i++)
                {
                iter.next();
                iter.remove();
                }
            tx.dispatchOpertation(new CommitOperation(tx.getContext().getServiceName()), sTable);
            }
        System.out.println("DONE");
        Thread.sleep(600000);
        }

    private static Process start(File fileConfig)
            throws Exception
        {
        String sJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(sJava, "-Dtangosol.coherence.config=" + fileConfig, "-cp",
                System.getProperty("java.class.path"), TxRecoveryJob.class.getName(), "victim")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        }

    private static void await(BufferedReader in, String sLine)
            throws Exception
        {
        for (String s; (s = in.readLine()) != null; )
            {
            if (s.equals(sLine))
                {
                return;
                }
            }
        throw new IllegalStateException("the victim ended before " + sLine);
        }

    private static String values(OptimisticNamedCache cache, List<String> listKeys, Connection con)
        {
        String s = new TreeMap(cache.getAll(listKeys)).toString();
        con.rollback();
        return s;
        }

    /**
    * The keys another transaction holds the write lock of.
    */
    private static List<String> locked(OptimisticNamedCache cache, List<String> listKeys, Connection con)
        {
        List<String> list = new ArrayList<>();
        for (String sKey : listKeys)
            {
            try
                {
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
