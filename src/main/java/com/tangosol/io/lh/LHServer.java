package com.tangosol.io.lh;

import java.util.Properties;

/**
 * Interface to the server.
 */
public interface LHServer
        {
    /**
     * Number of active sessions.
     */
    int GetActiveSessionsCount();

    /**
     * Connect to the LH session.  The Properties are implementation
     * specific.
     */
    LHSession NewSession(Properties sessParms)
            throws LHMaximumUsersException;

    /**
     * Shut down the server.
     */
    void Shutdown(int iSeconds, boolean fDisableNewSessions);
        }
