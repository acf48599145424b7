/*
 * Stand-in for WebSphere's security service, which can't be had: just enough for
 * com.tangosol.engarde.websphere.SecurityHelper to run. It is on the compile classpath and on the
 * test run that exercises that helper, never among the program's own classes.
 */
package com.ibm.IExtendedSecurity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.omg.Security.Attribute;
import org.omg.Security.AttributeType;
import org.omg.Security.ExtensibleFamily;
import org.omg.Security.OpaqueHolder;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.CredentialsHolder;

/**
 * Logs users in, without a user registry: every login succeeds, with credentials whose
 * attribute of type 1 is the login's token, user@realm.
 */
public class _LoginHelper
    {
    public Credentials request_login(String sUser, String sRealm, String sPassword,
            CredentialsHolder holderCreds, OpaqueHolder holderName)
        {
        LoginCredentials creds = new LoginCredentials();
        byte[] abToken = (sUser + "@" + sRealm).getBytes(StandardCharsets.UTF_8);
        creds.set_attributes(new Attribute[] {new Attribute(
                new AttributeType(new ExtensibleFamily((short) 0, (short) 1), 1), null, abToken)});
        holderCreds.value = creds;
        holderName.value  = sUser.getBytes(StandardCharsets.UTF_8);
        return creds;
        }

    /** Credentials holding attributes by their type. */
    public static class LoginCredentials
            implements Credentials
        {
        public Attribute[] get_attributes(AttributeType[] aTypes)
            {
            Attribute[] aAttrs = new Attribute[aTypes.length];
            for (int i = 0; i < aTypes.length; i++)
                {
                aAttrs[i] = m_map.get(aTypes[i].attribute_type);
                }
            return aAttrs;
            }

        public void set_attributes(Attribute[] aAttrs)
            {
            for (Attribute attr : aAttrs)
                {
                m_map.put(attr.attribute_type.attribute_type, attr);
                }
            }

        private final Map<Integer, Attribute> m_map = new HashMap<>();
        }
    }
