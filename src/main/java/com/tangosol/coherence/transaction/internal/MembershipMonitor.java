/*
 * Reacts to cluster membership changes through two managers it creates itself. A join goes to the
 * version manager. A departure goes to the version manager first and then starts recovery. The
 * leaving notice is ignored.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;

/**
 * Cluster membership monitor.
 *
 */
public class MembershipMonitor implements MemberListener {

    // ----- fields ---------------------------------------------------------

    RecoveryManager m_recoveryManager;
 
    VersionManager m_versionManager;

    // ----- constructors ---------------------------------------------------

    public MembershipMonitor() {
        m_recoveryManager = new RecoveryManager();
        m_versionManager = new VersionManager();
    }
    
    // ----- MemberListener interface ---------------------------------------

    public void memberJoined(MemberEvent event) {
        m_versionManager.memberJoined(event);
    }

    /**
     * No action is taken when a member is leaving.
     */
    public void memberLeaving(MemberEvent event) {
    }

    public void memberLeft(MemberEvent event) {
        m_versionManager.memberLeft(event);
        // Runs after the version manager has handled the same departure event.
        m_recoveryManager.initiateRecovery(event);
    }
}
