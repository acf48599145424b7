package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.util.Base;

/**
 * A {@link Component} to fetch the local per-member write version and
 * bind it to the {@link Message} instance as "write-version".
 */
public class MemberVersionFetch
        implements Component {

    // ---- constructors --------------------------------------------------


    public MemberVersionFetch() {
    }

    // ---- Component interface -------------------------------------------

    public Message invoke(final Message msg) {
        Operation         op = msg.getOperation();
        LocalMemberState  lms =
                LocalMemberState.getMemberState(op.getServiceName());

        // every write or read since the last commit should have the
        // version from the last commit...which will either be zero
        // or something in the version manager table
         long lVersion = lms.getCurrentWriteVersion();
        // A value of -1 means no version is cached for this member yet. The version manager table
        // is then read once, and the result is cached.
        if (lVersion == -1) {
            Schema schema = op.getSchema();
            long[] alVersions =
                    (long[]) schema.getVersionManagerTable().get("KEY");

            if (alVersions == null) {
                // first time access
                lVersion = 0;
            } else {
                // The write version is taken from index 1 of the stored array.
                lVersion = alVersions[1];
            }
            lms.setCurrentWriteVersion(lVersion);
        }
        // Read by AbstractStorageInvoke, which sets it as the member's current write version.
        msg.bind("write-version", Base.makeLong(lVersion));
        return msg;
    }
}
