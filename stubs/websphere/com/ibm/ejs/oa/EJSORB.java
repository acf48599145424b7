/*
 * Stand-in for WebSphere's security service, which can't be had: just enough for
 * com.tangosol.engarde.websphere.SecurityHelper to run. It is on the compile classpath and on the
 * test run that exercises that helper, never among the program's own classes.
 */
package com.ibm.ejs.oa;

import com.ibm.CORBA.iiop.ORB;

/** Hands out the server's ORB. */
public class EJSORB
    {
    public static ORB getORBInstance()
        {
        return ORB;
        }

    private static final ORB ORB = new ORB();
    }
