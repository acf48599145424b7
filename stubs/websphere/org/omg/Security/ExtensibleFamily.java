/*
 * Stand-in for WebSphere's security service, which can't be had: just enough for
 * com.tangosol.engarde.websphere.SecurityHelper to run. It is on the compile classpath and on the
 * test run that exercises that helper, never among the program's own classes.
 */
package org.omg.Security;

/** A family of security attributes. */
public final class ExtensibleFamily
    {
    public ExtensibleFamily(short family_definer, short family)
        {
        this.family_definer = family_definer;
        this.family         = family;
        }

    public short family_definer;
    public short family;
    }
