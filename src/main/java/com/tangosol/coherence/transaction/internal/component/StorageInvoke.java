package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Endpoint;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.util.BinaryEntry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * StorageInvoke is a strategy component unique to an Endpoint and thus not
 * pluggable itself.  It wraps an entrySet converted from synthetic key and a
 * wrapped value.  Above it is an invoke Processor applied to the resulting
 * set producing the initial results of the invocation.  This component
 * retrieves the uncommitted value and saves to the backing store as the new
 * uncommitted value.
 */
public class StorageInvoke
    extends AbstractStorageInvoke
    {
    // implements AbstractStorageInvoke.obtainEntrySet
    protected Set obtainEntrySet(Message msg)
        {
        Set                  entries         = (Set) msg.getContext();
        Set                  setProxyEntries = new HashSet();
        ServiceContext       context = ServiceContext.getContext(msg.getOperation().getServiceName());
        Endpoint             ep      = context.getCompositionManager().getEndpoint("storage.fetch");

        for (Iterator iter = entries.iterator(); iter.hasNext();)
            {
            BinaryEntry entry         = (BinaryEntry) iter.next();
            Object oNaturalKey  = entry.getKey();
            Object oCurrentValue = null;

            // Absent entries skip the storage read and start with a null value.
            boolean fFound   = entry.isPresent();
            if (fFound)
                {
                Results readResults = readFromStorage(msg, entry, ep);
                oCurrentValue = readResults.get(oNaturalKey);
                // After the read, presence depends on whether fetch returned the key; a NIL stored
                // value comes back absent.
                fFound = readResults.containsKey(oNaturalKey);
                }
            BinaryEntry      proxyEntry = createEntryProxy(entry, null, oCurrentValue,
                entry.getSerializer(), entry.getContext(),
                fFound, msg);

            setProxyEntries.add(proxyEntry);
            }

        return setProxyEntries;
        }
        
    /**
     * Temporarily use the specified Results container and synthetic key/value
     * entries to invoke the specified Endpoint.
     *
     * @param message    message to dispatch the Operation, Results and Synthetic Entry
     * @param entry      the entry from which the returned Results container can
     *                   interpret the result
     * @param ep         Fetch, EntryAggregator, or Query Endpoint
     *
     * @return the Results container resulting from the Endpoint invocation
     */
    private Results readFromStorage(Message message, BinaryEntry entry,
                                          Endpoint ep)
        {
        // The message's Results and context are borrowed for the fetch dispatch and always
        // restored, even if the dispatch throws.
        Results    resultsPrev = message.getResults();
        Object       ctxPrevious = message.getContext();
        try
            {
            message.setResults(new Results());
            // The fetch endpoint reads its entries from the context, so a singleton restricts it
            // to this one entry.
            message.setContext(Collections.singleton(entry));

            Message msgReply = ep.dispatch(message);
            return msgReply.getResults();
            }
        finally
            {
            message.setResults(resultsPrev);
            message.setContext(ctxPrevious);
            }
        }
    }
