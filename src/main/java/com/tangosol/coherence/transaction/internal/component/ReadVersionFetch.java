/*
 * Chooses the version a read runs against, based on the transaction's isolation level, and binds
 * it as "version". READ_COMMITTED returns without binding anything. Transaction-scoped levels
 * cache the chosen version in the session, with -1 meaning not yet chosen, unless the transaction
 * is auto-commit. Monotonic levels poll the member's consistent-read version every 5 ms until it
 * reaches the session's minimum monotonic read version, and throw ReadTimedOutException once the
 * wait exceeds the timeout.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.exception.ReadTimedOutException;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.net.CacheFactory;

/**
 * A {@link Component} to determine the version used for reading based
 * on the {@link com.tangosol.coherence.transaction.Isolation} level of
 * the provided {@link Transaction}.
 */
public class ReadVersionFetch
        implements Component {

    // ---- constants -----------------------------------------------------

    private static final long MONOTONIC_READ_TIMEOUT = 15000L;

    public ReadVersionFetch() {
    }

    // ---- Component interface -------------------------------------------

    /**
     * {@inheritDoc}
     */
    public Message invoke(final Message msg) {
        Transaction   tx = (Transaction) msg.getContext();
        Operation     op = msg.getOperation();
        String        sService = op.getServiceName();
        long          lVersion;
        Isolation     isolation = tx.getIsolation();

        switch (isolation) {
            // No "version" binding is added for this level, so later stages see none.
            case READ_COMMITTED:
                return msg;
            case TX_CONSISTENT_READ:
                // An auto-commit transaction runs a single operation, so caching its read version
                // would gain nothing.
                if (tx.isAutoCommit()) {
                    // let's not cache the read version here anyway as autocommit
                    // implies a single operation for this tx ran and a
                    // completion
                    lVersion = getCRVersion(sService);
                } else {
                    // we cache the version (See: getTxConsistentReadVesion)
                    // to ensure that we're getting values as of the current
                    // version
                    lVersion = getTxConsistentReadVesion(tx, sService);
                }
                break;
            // The statement level reads the current consistent-read version on every call and
            // never caches it.
            case STMT_CONSISTENT_READ:
                lVersion = getCRVersion(sService);
                break;
            case TX_MONOTONIC_CONSISTENT_READ:
                if (tx.isAutoCommit()) {
                    // let's not cache the read version here anyway as autocommit
                    // implies a single operation for this tx ran and a
                    // completion
                    lVersion = getStmtMonotonicConsistentReadVersion(tx, sService);
                } else {
                    // we cache the version (See: getTxMonotonicConsistentReadVersion)
                    // to ensure that we're getting values as of the current
                    // version
                    lVersion = getTxMonotonicConsistentReadVersion(tx, sService);
                }
                break;
            case STMT_MONOTONIC_CONSISTENT_READ:
                lVersion = getStmtMonotonicConsistentReadVersion(tx, sService);
                break;
            // Any other value is logged at level 2 and rejected; a null isolation throws
            // NullPointerException at the switch before reaching this branch.
            default:
                String sMsg = "Invalid isolation level: " + isolation;
                CacheFactory.log(sMsg, 2);
                throw new IllegalArgumentException(sMsg);
        }
        msg.bind("version", lVersion);
        return msg;
    }

    // ---- helper methods ------------------------------------------------

    // ---- repeatable read support ---------------------------------------

    private long getTxConsistentReadVesion(final Transaction tx,
                                           final String      sService) {
        // A session read version of -1 means none is cached yet; the first read fixes it, and
        // every later read in the transaction reuses it.
        long lVersion = tx.getSession().getReadVersion();
        if (lVersion == -1) {
            lVersion = getCRVersion(sService);
            tx.getSession().setReadVersion(lVersion);
        }
        return lVersion;
    }

    // ---- consistent read support ---------------------------------------

    private long getStmtMonotonicConsistentReadVersion(final Transaction tx,
                                                       final String sService) {
        // Nothing is cached here, so each statement waits again for the current minimum.
        return blockUntilVersionIsMonotonic(
                sService, tx.getSession().getMinimumMonotonicReadVersion());
    }

    private long getTxMonotonicConsistentReadVersion(final Transaction tx,
                                                     final String      sService) {
        long lVersion = tx.getSession().getReadVersion();
        if (lVersion == -1) {
            lVersion = blockUntilVersionIsMonotonic(
                    sService, tx.getSession().getMinimumMonotonicReadVersion());
            tx.getSession().setReadVersion(lVersion);
        }
        return lVersion;
    }

    long getCRVersion(final String sService) {
        return LocalMemberState.getMemberState(sService).getConsistentReadVersion();
    }

    private long blockUntilVersionIsMonotonic(final String sService,
                                              final long   lMinVersion) {
        // If the current version already meets the minimum, the loop is skipped and no sleep
        // happens.
        long lVersion = getCRVersion(sService);
        long lStartMillis = System.currentTimeMillis();
        // Example: with a minimum of 10 and a current version of 8, the loop sleeps 5 ms and
        // re-reads until the version reaches 10 or the timeout check throws.
        while (lVersion < lMinVersion) {
            checkForReadTimeout(lStartMillis, lMinVersion, lVersion);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored instead of ending the wait, so the loop still
                // exits only on catching up or timing out.
                Thread.currentThread().interrupt();
            }
            lVersion = getCRVersion(sService);
        }
        return lVersion;
    }

    @SuppressWarnings({"SameParameterValue"})
    private void checkForReadTimeout(final long lStartMillis,
                                     final long lRequiredVersion,
                                     final long lActualVersion) {
        long lBlocked = System.currentTimeMillis() - lStartMillis;
        // Example: after 15001 ms blocked, with actual 8 below required 10, the exception reports
        // all three values.
        if ((lBlocked > getReadTimeout())
            && (lActualVersion < lRequiredVersion)) {
            throw new ReadTimedOutException(lBlocked,
                                            lRequiredVersion,
                                            lActualVersion);
        }
    }

    /**
     * This method is package-private and non-final, so code in the same package can override it to
     * change the 15000 ms limit.
     */
    long getReadTimeout() {
        return MONOTONIC_READ_TIMEOUT;
    }
}
