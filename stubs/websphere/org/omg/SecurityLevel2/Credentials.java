/*
 * Stand-in for WebSphere's security service, which can't be had: just enough for
 * com.tangosol.engarde.websphere.SecurityHelper to run. It is on the compile classpath and on the
 * test run that exercises that helper, never among the program's own classes.
 */
package org.omg.SecurityLevel2;

import org.omg.Security.Attribute;
import org.omg.Security.AttributeType;

/** A principal's credentials. */
public interface Credentials
    {
    /** The attributes of the types asked for, null where there is none. */
    Attribute[] get_attributes(AttributeType[] aTypes);
    }
