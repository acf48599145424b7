/*
 * Transactions register here when they are opened. Each doSessionManagement pass walks the set,
 * forgets those in a final status and rolls back active or rollback-only ones whose timeout has
 * passed. The set is a concurrent key set, so a register call during a pass does not break the
 * iteration.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.net.CacheFactory;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
* Keeps the open transactions of this member and rolls back those past their timeout.
*/
public class SessionManager
    {
    public void register(Transaction tx)
        {
        m_setTx.add(tx);
        }

    /**
    * Forget the completed transactions and roll back the timed out ones; the version manager calls it on each pass.
    */
    public void doSessionManagement()
        {
        for (Iterator<Transaction> iter = m_setTx.iterator(); iter.hasNext(); )
            {
            Transaction tx = iter.next();
            switch (tx.getStatus())
                {
                case COMMITTED:
                case ROLLEDBACK:
                case ERROR:
                    iter.remove();
                    break;
                case ACTIVE:
                case RB_ONLY:
                    // A timeout of zero or less means no timeout. Only TransactionImpl instances
                    // are checked, so any other Transaction stays in the set until it reaches a
                    // final status.
                    if (tx instanceof TransactionImpl && ((TransactionImpl) tx).getTimeout() > 0
                        && ((TransactionImpl) tx).isTimedOut())
                        {
                        // Removed before the rollback, so a rollback that throws is not retried on
                        // later passes; the exception is logged and the loop goes on.
                        iter.remove();
                        CacheFactory.log("Rolling back timed out transaction " + tx.getXid(), CacheFactory.LOG_INFO);
                        try
                            {
                            tx.rollback();
                            }
                        catch (RuntimeException e)
                            {
                            CacheFactory.log(e);
                            }
                        }
                    break;
                // Any other status keeps the transaction in the set for a later pass.
                default:
                    break;
                }
            }
        }

    private final Set<Transaction> m_setTx = ConcurrentHashMap.newKeySet();
    }
