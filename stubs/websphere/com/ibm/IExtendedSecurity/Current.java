/*
 * Stand-in for WebSphere's security service, which can't be had: just enough for
 * com.tangosol.engarde.websphere.SecurityHelper to run. It is on the compile classpath and on the
 * test run that exercises that helper, never among the program's own classes.
 */
package com.ibm.IExtendedSecurity;

import org.omg.Security.CredentialType;
import org.omg.SecurityLevel2.Credentials;

/** The security current: the login helper, and each thread's credentials of each type. */
public class Current
    {
    public _LoginHelper login_helper()
        {
        return m_helper;
        }

    public void set_credentials(CredentialType type, Credentials creds)
        {
        m_tlCreds.get().put(type, creds);
        }

    public Credentials get_credentials(CredentialType type)
        {
        return m_tlCreds.get().get(type);
        }

    private final _LoginHelper m_helper = new _LoginHelper();
    private final ThreadLocal<java.util.Map<CredentialType, Credentials>> m_tlCreds =
            ThreadLocal.withInitial(java.util.HashMap::new);
    }
