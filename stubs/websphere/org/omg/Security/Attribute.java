/*
 * Stand-in for WebSphere's security service, which can't be had: just enough for
 * com.tangosol.engarde.websphere.SecurityHelper to run. It is on the compile classpath and on the
 * test run that exercises that helper, never among the program's own classes.
 */
package org.omg.Security;

/** A security attribute: its type, who defined it, and its value. */
public final class Attribute
    {
    public Attribute(AttributeType attribute_type, byte[] defining_authority, byte[] value)
        {
        this.attribute_type     = attribute_type;
        this.defining_authority = defining_authority;
        this.value              = value;
        }

    public AttributeType attribute_type;
    public byte[] defining_authority;
    public byte[] value;
    }
