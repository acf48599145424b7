package com.tangosol.engarde;

import com.tangosol.util.Base;
import com.tangosol.util.WrapperException;

/**
 * StubRouter controls the execution of resource that potentially pose some
 * security risk. The StubManager provides a globally accessible tree of
 * routers that define the execution logic for security aware resource.
 *
 */
public abstract class StubRouter
        extends Base
    {
    // ----- attributes -----------------------------------------------------

    /**
     * Return the resource type String value.
     *
     * @return the resource type String value
     */
    public String getResourceType()
        {
        return m_sResourceType;
        }

    /*
     * Set the resource type String value.
     *
     * @param sResourceType the resource type String value
     */
    void setResourceType(String sResourceType)
        {
        azzert(sResourceType != null);
        // Type and id may be set once; setting them again is allowed only with an equal value.
        azzert(m_sResourceType == null || m_sResourceType.equals(sResourceType));

        m_sResourceType = sResourceType;
        }

    /**
     * Return the resource identity String value.
     *
     * @return the resource identity String value
     */
    public String getResourceId()
        {
        return m_sResourceId;
        }

    /*
     * Set the resource identity String value.
     *
     * @param sResourceId the resource identity String value
     */
    void setResourceId(String sResourceId)
        {
        azzert(sResourceId != null);
        azzert(m_sResourceId == null || m_sResourceId.equals(sResourceId));

        m_sResourceId = sResourceId;
        }

    /**
     * Return the active (enforced) boolean flag.
     *
     * @return the active (enforced) boolean flag
     */
    public boolean isActive()
        {
        // This flag and the usesExtra flag are plain fields with no synchronization, so a change
        // on one thread has no visibility guarantee on another.
        return m_fActive;
        }

    /**
     * Set the active (enforced) boolean flag.
     *
     * @param fActive true to enable the router
     */
    protected void setActive(boolean fActive)
        {
        m_fActive = fActive;
        }

    /**
     * Return the extra runtime value boolean flag.
     *
     * @return the extra runtime value boolean flag
     */
    public boolean isUsesExtra()
        {
        return m_fUsesExtra;
        }

    /**
     * Set the extra runtime value boolean flag.
     *
     * @param fUsesExtra true to enable the usage of runtime values
     */
    protected void setUsesExtra(boolean fUsesExtra)
        {
        m_fUsesExtra = fUsesExtra;
        }


    // ----- EnGarde API ----------------------------------------------------

    /**
     * Check the specified resource and extra parameters for a group of runtime
     * values that were passed in by the caller.
     *
     * @param oResource the resource at the bottom of the call stack
     * @param aoExtra   the extra parameters passed by the caller
     *
     * @return true to allow the call to proceed; false to prevent it
     */
    public boolean check(Object oResource, Object[] aoExtra)
        {
        try
            {
            // A router that is not active performs no check and always permits the call.
            return isActive() ? checkInternal(oResource, aoExtra) : true;
            }
        catch (Error e)
            {
            throw e;
            }
        catch (RuntimeException e)
            {
            throw e;
            }
        catch (Throwable e)
            {
            throw new WrapperException(e);
            }
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "StubRouter[" +
               "ResourceType=\"" + m_sResourceType + "\", " +
               "ResourceId=\""   + m_sResourceId   + "\", " +
               "Active="         + m_fActive       + ", "   +
               "UsesExtra="      + m_fUsesExtra    +
               "]";
        }


    // ----- implementation -------------------------------------------------

    /**
     * Check the specified resource and extra parameters for a group of runtime
     * values that were passed in by the caller.
     *
     * @param oResource the resource at the bottom of the call stack
     * @param aoExtra   the extra parameters passed by the caller
     *
     * @return true to allow the call to proceed; false to prevent it
     *
     * @throws any exception to prevent the call from proceeding immediately
     */
    protected abstract boolean checkInternal(Object oResource, Object[] aoExtra)
            throws Exception;


    // ----- data members ---------------------------------------------------

    /**
     * The resource type String value.
     */
    private String m_sResourceType;

    /**
     * The resource identity String value.
     */
    private String m_sResourceId;

    /**
     * True indicates that this StubRouter is active (enforcing security).
     * False indicates that the StubRouter is in "observe and assume" mode.
     */
    private boolean m_fActive;

    /**
     * True indicates that this StubRouter should getting access to runtime
     * provided values that define the user, the session or other options.  False
     * indicates that the StubRouter should make security related decisions that
     * are "generally true".
     */
    private boolean m_fUsesExtra;
    }
