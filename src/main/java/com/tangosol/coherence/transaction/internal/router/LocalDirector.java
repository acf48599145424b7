/*
 * Router that queues each operation in the transaction's session. It only sends work through the
 * registered concerns when the transaction is eager, or the operation cannot be deferred, or it is
 * auto-commit. Then each operation of the flushed transcript is routed in list order, sharing the
 * original context. The first error found in a result is rethrown, which stops the remaining
 * operations.
 */
package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.exception.PredicateFailedException;
import com.tangosol.coherence.transaction.exception.RollbackException;
import com.tangosol.coherence.transaction.exception.UnableToAcquireLockException;
import com.tangosol.coherence.transaction.exception.VersionNotAvailableException;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.Transcript;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.Session;

import java.util.List;

public class LocalDirector
        extends OutboundRouterImpl {

    /**
     * {@inheritDoc}
     */
    public Message route(Message msg) {
        Operation op = msg.getOperation();
        // The context must be a Transaction; its session holds the queued operations.
        Transaction tx = (Transaction) msg.getContext();
        Session session = tx.getSession();
        session.queueOperation(op);
        Message msgResults;

        if (tx.isEager() || !op.isDeferrable() || op.isAutoCommit()) {
            Transcript transcript = session.flushPendingTranscript();
            List<Operation> listOps = transcript.getOperations();

            // A deferred operation, or an empty transcript, returns the incoming message
            // unchanged; otherwise the result of the last routed operation is returned.
            msgResults = msg;
            for (Operation operation : listOps) {
                Message message = new Message(operation);
                // share the context of the original message
                message.setContext(msg.getContext());
                msgResults = super.route(message);

                final Results r = msgResults.getResults();
                checkForException(r);
            }
        } else {
            msgResults = msg;
        }
        return (msgResults);
    }

    /**
     * Known transaction exception types are thrown again as new instances of the same type
     * wrapping the original, and any other exception is wrapped in a RuntimeException. Null or
     * error-free results throw nothing.
     */
    private void checkForException(final Results r) {
        if (r != null && r.hasError()) {
            // rethrow the exception from the results wrapped in its own type
            try {
                throw r.getException();
            } catch (PredicateFailedException e) {
                throw new PredicateFailedException(e);
            } catch (UnableToAcquireLockException e) {
                throw new UnableToAcquireLockException(e);
            } catch (VersionNotAvailableException e) {
                throw new VersionNotAvailableException(e);
            } catch (RollbackException e) {
                throw new RollbackException(e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }


}
