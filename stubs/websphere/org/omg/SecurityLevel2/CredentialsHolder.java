/*
 * Stand-in for WebSphere's security service, which can't be had: just enough for
 * com.tangosol.engarde.websphere.SecurityHelper to run. It is on the compile classpath and on the
 * test run that exercises that helper, never among the program's own classes.
 */
package org.omg.SecurityLevel2;

/** Holds credentials handed back by a call. */
public final class CredentialsHolder
    {
    /**
     * Unlike an IDL-generated holder, this one is not Streamable.
     */
    public Credentials value;
    }
