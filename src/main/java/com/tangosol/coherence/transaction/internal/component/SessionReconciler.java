package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.Status;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.storage.Session;

import java.util.HashMap;
import java.util.Map;

/**
* The SessionReconciler class provides the processing needed to apply the
* Results of a request to the Session.  This component ensures the Session is
* correct / complete with respect to the known state in the Results and
* registers the transaction once it first holds mutations.
*/

public class SessionReconciler
        implements Component
    {
    // implements method from Component
    public Message invoke(Message msg)
        {
        String       sService    = msg.getOperation().getServiceName();
        Results      results     = msg.getResults();
        Transaction  tx          = (Transaction) msg.getContext();
        Session      session     = tx.getSession();
        // Captured before the Results are applied, so registration happens only on the call that
        // first gives the Session mutations, not on every later call.
        boolean      fHadChanges = session.hasMutations();

        // apply the Results to the Session
        results.applyToSession(tx);

        // Invoke data is keyed in the client data under the operation's table name, where
        // SessionFetch looks for it.
        reconcileInvokeData(msg.getOperation().getTableName(), results, session);

        // if we added to Session after construction, register with
        // transaction manager
        if (!tx.isAutoCommit() && !fHadChanges && session.hasMutations())
            {
            // Auto-commit transactions are never registered, and neither is a transaction that
            // held mutations before this call.
            registerSession(tx, sService);
            }

        return msg;
        }

    /**
     * Store the invocation result data in the session.
     *
     * @param sTable   table name
     * @param results  the results object
     * @param session  session object
     */
    private void reconcileInvokeData(String sTable, Results results, Session session)
        {
        // Entries from the invoke data overwrite any earlier client data with the same key for
        // this table.
        Map invokeData = results.getInvokeData();
        if (!invokeData.isEmpty())
            {
            Map<String, Map<?,?>> clientData = session.getClientData();
            Map<?,?> cacheValues = clientData.get(sTable);
            if (cacheValues == null)
                {
                // The per-table map is created lazily and stored back so later calls add to the
                // same map.
                cacheValues = new HashMap<Object,Object>();
                clientData.put(sTable, cacheValues);
                }
            cacheValues.putAll(invokeData);
            }
        }

    // ---- helper methods --------------------------------------------------

    /**
    * Register the session with the service's SessionManager
    *
    * @param tx         the transaction to register
    * @param sService   the service name
    */
    private void registerSession(Transaction tx, String sService)
        {
        // Registration is skipped only for COMMITTING; every other status, including ones after
        // commit, still registers.
        Status status = tx.getStatus();

        // a transaction that is already committing is not registered
        if (status != Status.COMMITTING)
            {
            ServiceContext.getContext(sService).getSessionManager().register(tx);
            }
        }
    }
