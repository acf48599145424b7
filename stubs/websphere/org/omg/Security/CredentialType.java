/*
 * Stand-in for WebSphere's security service, which can't be had: just enough for
 * com.tangosol.engarde.websphere.SecurityHelper to run. It is on the compile classpath and on the
 * test run that exercises that helper, never among the program's own classes.
 */
package org.omg.Security;

/** A kind of credentials. */
public final class CredentialType
    {
    public static final CredentialType SecInvocationCredentials = new CredentialType();
    }
