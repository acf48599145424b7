package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A node with a cache client, for the tests across processes: it joins the cluster, starts the
 * distributed cache service (CacheFactory.getCache) and runs the commands read from its input:
 * "put N" (k0..k(N-1) -> v0..), "check N" (how many of them it reads back), "owned" (the
 * partitions it owns). It ends with its input.
 */
public class CacheNodeMain
    {
    public static void main(String[] asArg)
            throws Exception
        {
        NamedCache       cache   = CacheFactory.getCache("nodes");
        PartitionedCache service = (PartitionedCache) cache.getCacheService();
        System.out.println("READY " + service.getThisMember().getId());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String sLine; (sLine = in.readLine()) != null; )
            {
            String[] asWord = sLine.trim().split(" ");
            int      c      = asWord.length > 1 ? Integer.parseInt(asWord[1]) : 0;
            switch (asWord[0])
                {
                case "put":
                    {
                    Map map = new HashMap();
                    for (int i = 0; i < c; i++)
                        {
                        map.put("k" + i, "v" + i);
                        }
                    cache.putAll(map);
                    System.out.println("PUT " + c);
                    break;
                    }

                case "check":
                    {
                    int cFound = 0;
                    for (int i = 0; i < c; i++)
                        {
                        if (("v" + i).equals(cache.get("k" + i)))
                            {
                            cFound++;
                            }
                        }
                    System.out.println("CHECK " + cFound + " SIZE " + cache.size());
                    break;
                    }

                case "owned":
                    System.out.println("OWNED " + service.collectOwnedPartitions(true).cardinality()
                        + " BACKUP " + service.collectOwnedPartitions(false).cardinality()
                        + " MEMBERS " + service.getServiceMemberSet().size());
                    break;
                }
            }
        CacheFactory.getCluster().shutdown();
        }
    }
