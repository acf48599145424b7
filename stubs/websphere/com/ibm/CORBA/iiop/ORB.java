/*
 * Stand-in for WebSphere's security service, which can't be had: just enough for
 * com.tangosol.engarde.websphere.SecurityHelper to run. It is on the compile classpath and on the
 * test run that exercises that helper, never among the program's own classes.
 */
package com.ibm.CORBA.iiop;

import com.ibm.IExtendedSecurity.Current;

import org.omg.CORBA.ORBPackage.InvalidName;

/** The server's ORB: its one initial reference is the "SecurityCurrent". */
public class ORB
    {
    public Object resolve_initial_references(String sName)
            throws InvalidName
        {
        if (!sName.equals("SecurityCurrent"))
            {
            throw new InvalidName(sName);
            }
        return m_current;
        }

    private final Current m_current = new Current();
    }
