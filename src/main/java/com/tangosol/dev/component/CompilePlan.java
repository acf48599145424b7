package com.tangosol.dev.component;

import com.tangosol.util.Base;
import com.tangosol.util.StringTable;

/**
* A CompilePlan records the super-Component names of a Component's children
* and which of those children participate in deltas.
*/

public class CompilePlan
        extends Base
        implements Constants
    {
    // ---- constructors -------------------------------------------
   
    /**
    * Construct a CompilePlan given the Component's global (fully qualified)
    * name, a table of super-Component names indexed by child local names,
    * and a table of the local names of the children which participate in
    * deltas.
    */
    public CompilePlan(String sName, StringTable tblSuper, StringTable tblDelta)
        {
        // The tables are held as passed, so later changes made through the caller's references
        // show through this plan.
        m_sName   = sName;
        m_tblSuper = tblSuper;
        m_tblDelta = tblDelta;
        }


    // ---- methods ------------------------------------------------

   /**
    * Return the global deployment Component name
    */
    public String getGlobalName()
        {
        return m_sName;
        }

   /**
    * Return true if the Component identified by the passed global name
    * should be discarded (not saved into the deployment Component).
    */
    public boolean isDiscardable(String sName)
        {
        // if the Component does not have a local name, ignore the request
        String sLocalName = Component.getLocalName(sName);
        if (sLocalName == null)
            {
            // A name with no local part is never discardable, so global Components are always
            // kept.
            return false;
            }

        // if the Component is not an immediate child, throw an exception
        if (!m_tblSuper.contains(sLocalName))
            {
            // Any local name absent from the super table is rejected, so a plan must list every
            // immediate child it will be asked about.
            throw new IllegalArgumentException("No such child:  " + sName);
            }

        // discard all super-children except those which participate in deltas
        return !m_tblDelta.contains(sLocalName);
        }

   /**
    * Return the name of the super-Component for the Component identified
    * by the passed global name.
    */
    public String getSuperName(String sName)
        {
        String sSuper;

        // names without a '$' are global Components
        if (sName.indexOf('$') < 0)
            {
            // the Component is global; its super is the name up to the last dot
            int ofDot = sName.lastIndexOf('.');
            if (ofDot < 0)
                {
                // A global name with no dot has no super, reported as the empty string rather than
                // null.
                sSuper = "";
                }
            else
                {
                // For example, "a.b.c" yields "a.b".
                sSuper = sName.substring(0, ofDot);
                }
            }
        else
            {
            // the Component is a local child; look up the super name
            String sLocalName = Component.getLocalName(sName);
            if (!m_tblSuper.contains(sLocalName))
                {
                // Local children are resolved only through the super table, never by parsing the
                // name.
                throw new IllegalArgumentException("No such child:  " + sName);
                }

            // Only reached after the contains check, so a child mapped in the table yields its
            // stored super name; a name whose local part is null falls through to the contains
            // check rather than returning early.
            sSuper = (String) m_tblSuper.get(sLocalName);
            }

        return sSuper;
        }


    // ---- data members -------------------------------------------
   
    /**
    * The global deployment Component name
    */
    private String  m_sName;
    
    /**
    * A table of super-Component names, indexed by the local names of the
    * children for which they provide super-Classes.
    */
    private StringTable m_tblSuper;
    
    /**
    * A table of those children which participate in deltas, and therefore
    * should not be discarded.
    */
    private StringTable m_tblDelta;
    }
