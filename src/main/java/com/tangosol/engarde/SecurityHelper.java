package com.tangosol.engarde;

import com.tangosol.util.Base;
import com.tangosol.util.ClassHelper;

import javax.servlet.http.HttpSession;

/**
 * The SecurityHepler class is a low-level static utility class that does
 * various J2EE web application server specific things that are required
 * for EnGarde support.
 *
 */
public abstract class SecurityHelper
        extends Base
    {
    // ----- constants ------------------------------------------------------

    /**
    * Name of the credentials attribute.
    */
    public static final String CREDENTIALS = "com.tangosol.engarde.credentials";


    // ----- basic utilities ------------------------------------------------

    /**
    * Return true if it is possible to run EnGarde on this server.
    *
    * @return true iff this is a supported application server
    */
    public static boolean isServerSupported()
        {
        return isWebsphere();
        }

    /**
    * Return true if and only if this SecurityHelper instance is for the
    * Websphere application server.
    *
    * @return true iff this is the Websphere application server
    */
    public static boolean isWebsphere()
        {
        return s_clzHelperWebsphere != null;
        }


    // ----- HelperWebsphere functionality ----------------------------------

    /**
    * Establish a session for the specified HttpSession.
    *
    * @param session  establishes a session with this HttpSession
    * @param sUser    credentials for the user to log in as
    * @param abToken  optional serialized credentials from a previous login
    */
    public static void ensureSecurityToken(HttpSession session, String sUser, byte[] abToken)
        {
        // Every helper operation is rejected unless the static initializer found the
        // server-specific class.
        if (!isWebsphere())
            {
            throw new UnsupportedOperationException("SecurityHelper.ensureSecurityToken: unsupported application server type");
            }

        try
            {
            // Null user and token are replaced with an empty string and an empty array, so the
            // reflective call never receives null for them.
            if (sUser == null)
                {
                sUser = "";
                }
            if (abToken == null)
                {
                abToken = new byte[0];
                }

            // The call is made reflectively, so this class has no compile-time dependency on the
            // server-specific helper.
            ClassHelper.invokeStatic(s_clzHelperWebsphere, "ensureSecurityToken", new Object[] {session, sUser, abToken});
            }
        catch (Throwable e)
            {
            // Any failure, including a checked exception from the reflective call, reaches the
            // caller as an unchecked exception.
            throw ensureRuntimeException(e);
            }
        }

    /**
    * Retrieve a security token for the currently logged in user. This
    * implementation only works in the thread that executed ensureSecurityToken().
    *
    * @return a serialized set of credentials for the currently logged in user
    */
    public static byte[] getSecurityToken()
        {
        if (!isWebsphere())
            {
            throw new UnsupportedOperationException("SecurityHelper.getSecurityToken: unsupported application server type");
            }

        try
            {
            return (byte[]) ClassHelper.invokeStatic(s_clzHelperWebsphere, "getSecurityToken", ClassHelper.VOID);
            }
        catch (Throwable e)
            {
            throw ensureRuntimeException(e);
            }
        }


    // ----- data members ---------------------------------------------------

    /**
    * Implementation for a Websphere application server.
    */
    private static Class s_clzHelperWebsphere;


    // ----- initialization -------------------------------------------------
    
    /**
    * Initialize the SecurityHelper class.
    */
    static
        {
        try
            {
            // If loading fails for any reason, the field stays null and isWebsphere reports false;
            // the error is swallowed on purpose.
            s_clzHelperWebsphere = Class.forName("com.tangosol.engarde.websphere.SecurityHelper");
            }
        catch (Throwable e) {}
        }


    // ----- testing --------------------------------------------------------

    public static void main(String[] asArg)
        {
        trace(isServerSupported());
        trace(isWebsphere());
        }
    }
