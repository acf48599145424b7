package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.net.Message;

/**
 * The Poll of a backup request: once it closes (the backup owner answered or left) and it is
 * the last of the request's backups, the response to the request that made the change goes out,
 * unless this member's service is stopping.
 */
public class PartitionedCache$BackupRequest$Poll
        extends com.tangosol.coherence.component.net.Poll
    {
    // ---- Fields declarations ----

    // the response that waits for the backups
    private Message __m_Response;

    // the count of the backups still open, shared by the backup requests of one change
    private int[] __m_Remaining;

    // Default constructor
    public PartitionedCache$BackupRequest$Poll()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$BackupRequest$Poll(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public void setResponse(Message msgResponse, int[] acRemaining)
        {
        __m_Response  = msgResponse;
        __m_Remaining = acRemaining;
        }

    public void close()
        {
        // A second close returns here, so the shared count is decremented at most once per poll.
        if (isClosed())
            {
            return;
            }
        super.close();

        Message msg = __m_Response;
        // A poll without a response closes without counting or posting.
        if (msg != null)
            {
            // The count is shared by the polls of one change, which may close on different
            // threads, so the array itself is locked.
            synchronized (__m_Remaining)
                {
                // Only the poll that brings the count to 0 goes on to post; e.g. with 2 backups
                // the count goes 2 to 1 (return), then 1 to 0 (post).
                if (--__m_Remaining[0] > 0)
                    {
                    return;
                    }
                }
            // a stopping service closes its polls unanswered: the backups are not confirmed
            if (getService().getServiceState() < PartitionedCache.SERVICE_STOPPING)
                {
                getService().post(msg);
                }
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$BackupRequest$Poll.class;
        }
    //-- Java CLASS
    }
