/*
 * Stand-in for WebSphere's security service, which can't be had: just enough for
 * com.tangosol.engarde.websphere.SecurityHelper to run. It is on the compile classpath and on the
 * test run that exercises that helper, never among the program's own classes.
 */
package org.omg.Security;

/** The type of a security attribute within its family. */
public final class AttributeType
    {
    public AttributeType(ExtensibleFamily attribute_family, int attribute_type)
        {
        this.attribute_family = attribute_family;
        this.attribute_type   = attribute_type;
        }

    public ExtensibleFamily attribute_family;
    public int attribute_type;
    }
