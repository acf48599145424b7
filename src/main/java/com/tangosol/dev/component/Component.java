package com.tangosol.dev.component;

/**
 * A Component of the Component model. A global Component is named by dotted names, such as
 * "a.b.c"; a child's global name adds '$' and its local name, such as "a.b.c$Child".
 */
public class Component
        implements Constants
    {
    /**
    * Return the local name of a child Component given its global name: the part after the first
    * '$', or null for a global Component.
    */
    public static String getLocalName(String sName)
        {
        // Only the first '$' splits the name, so "a.b$C$D" gives "C$D".
        int of = sName.indexOf('$');
        return of < 0 ? null : sName.substring(of + 1);
        }
    }
