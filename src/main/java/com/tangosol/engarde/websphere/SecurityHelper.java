package com.tangosol.engarde.websphere;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.IExtendedSecurity.Current;
import com.ibm.IExtendedSecurity._LoginHelper;
import com.ibm.ejs.oa.EJSORB;
import com.tangosol.util.Base;
import com.tangosol.util.ClassHelper;

import java.util.Arrays;

import javax.servlet.http.HttpSession;

import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.Security.Attribute;
import org.omg.Security.AttributeType;
import org.omg.Security.CredentialType;
import org.omg.Security.ExtensibleFamily;
import org.omg.Security.OpaqueHolder;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.CredentialsHolder;

/**
* A helper class for working with the WebSphere security credentials.
*/
public abstract class SecurityHelper
    extends Base
    {
    // ------ static methods ------------------------------------------------

    /**
    * Ensure that there is a valid security token available for the
    * specified user. This should be called before securing any access
    * to a user-specific service.
    *
    * @param session   an HttpSession
    * @param sUser     the user name
    * @param abToken   the security token, or null
    *
    * @throws RuntimeException if there is an issue with the security token
    */
    public static void ensureSecurityToken(HttpSession session,
            String sUser, byte[] abToken)
        {
        try
            {
            Object oCreds = session.getAttribute("com.tangosol.engarde.credentials");
            if (oCreds == null)
                {
                oCreds = createCredentials(sUser, System.getProperty("tangosol.engarde.password"),
                        System.getProperty("tangosol.engarde.realm", "engarde"), abToken);
                session.setAttribute("com.tangosol.engarde.credentials", oCreds);
                }
            setCurrentInvocationCredentials((Credentials) oCreds);
            }
        catch (Exception e)
            {
            throw ensureRuntimeException(e);
            }
        }

    /**
    * Obtain the security token (cookie) from the current invocation.
    *
    * @return an array of bytes for the token; null indicates no token
    */
    public static byte[] getSecurityToken()
        {
        try
            {
            Credentials creds = getCurrentInvocationCredentials();
            ExtensibleFamily family = new ExtensibleFamily((short) 0, (short) 1);

            // obtain the secondary credentials and compare to the primary
            AttributeType[] aAttrTypes =
                    new AttributeType[]
                        {
                        new AttributeType(family, 1),
                        new AttributeType(family, 2)
                        };
            Attribute[] aAttrs = creds.get_attributes(aAttrTypes);
            byte[]      abToken = aAttrs[0] == null ? null : aAttrs[0].value;
            byte[]      abCookie = aAttrs[1] == null ? null : aAttrs[1].value;

            return Arrays.equals(abToken, abCookie) ? null : abCookie;
            }
        catch (Exception e)
            {
            throw ensureRuntimeException(e);
            }
        }

    /**
    * Create the security credentials from a user name and password, then
    * add a custom data token to the credentials.
    *
    * @param sUser      the user name
    * @param sPassword  the password
    * @param sRealm     the user's realm
    * @param abToken    the custom security token
    *
    * @return the security credentials
    *
    * @throws RuntimeException if there is an issue creating the Credentials
    */
    public static Credentials createCredentials(String sUser,
            String sPassword, String sRealm, byte[] abToken)
        {
        if (sPassword == null)
            {
            sPassword = "";
            }

        try
            {
            if (sRealm == null)
                {
                sRealm = "";
                }

            // perform the login to obtain our credentials
            Current current = getSecurityCurrent();
            _LoginHelper helper = current.login_helper();
            CredentialsHolder holderCreds = new CredentialsHolder();
            OpaqueHolder holderName = new OpaqueHolder();
            Credentials creds = helper.request_login(sUser, sRealm, sPassword,
                    holderCreds, holderName);
            if (creds == null)
                {
                throw new RuntimeException("SecurityHelperWebsphere: Failed to create "
                        + "credentials: user=" + sUser + ", realm=" + sRealm);
                }

            // add the security (primary) token that was provided
            ExtensibleFamily family = new ExtensibleFamily((short) 0, (short) 1);
            Attribute[] aAttrs = new Attribute[]
                {
                new Attribute(new AttributeType(family, 2), null, abToken)
                };

            try
                {
                ClassHelper.invoke(creds, "set_attributes", new Object[] { aAttrs });
                }
            catch (Exception e)
                {
                throw new RuntimeException("SecurityHelperWebsphere: Unsupported credentials "
                        + "type: " + creds.getClass().getName() + "\nreason=" + e);
                }

            return creds;
            }
        catch (Exception e)
            {
            throw ensureRuntimeException(e);
            }
        }

    /**
    * Set the security credentials used by the current invocation.
    *
    * @param creds  a Credentials object
    *
    * @throws RuntimeException if the Credentials could not be set
    */
    public static void setCurrentInvocationCredentials(Credentials creds)
        {
        try
            {
            Current current = getSecurityCurrent();
            current.set_credentials(CredentialType.SecInvocationCredentials, creds);
            }
        catch (Exception e)
            {
            throw ensureRuntimeException(e);
            }
        }

    /**
    * Return the SecInvocationCredentials associated with the current
    * Websphere thread.
    *
    * @return a Credentials object
    *
    * @throws RuntimeException if the Credentials could not be obtained
    */
    public static Credentials getCurrentInvocationCredentials()
        {
        try
            {
            Current current = getSecurityCurrent();
            return current.get_credentials(CredentialType.SecInvocationCredentials);
            }
        catch (Exception e)
            {
            throw ensureRuntimeException(e);
            }
        }

    /**
    * Obtain the SecurityCurrent service.
    *
    * @return a SecurityCurrent instance
    */
    private static Current getSecurityCurrent()
        {
        ORB orb = EJSORB.getORBInstance();
        if (orb == null)
            {
            throw new RuntimeException("SecurityHelperWebsphere: Cannot get ORB instance");
            }

        Current current;
        try
            {
            current = (Current) orb.resolve_initial_references("SecurityCurrent");
            }
        catch (InvalidName e)
            {
            throw new RuntimeException(e + " - Failed to obtain \"SecurityCurrent\", make sure the global Websphere security is enabled");
            }

        if (current == null)
            {
            throw new RuntimeException("SecurityHelperWebsphere: Cannot get SecurityCurrent service");
            }

        return current;
        }
    }
