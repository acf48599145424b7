package com.tangosol.engarde;

import com.tangosol.util.WrapperException;

import javax.ejb.EJBContext;
import javax.ejb.EnterpriseBean;

/**
* StubRouter for a Enterprise Bean resource.
*/
public class EjbRouter
        extends StubRouter
    {
    /**
    * Check the specified resource and extra parameters for a group of runtime
    * values that were passed in by the caller.
    *
    * @param ejb     the EnterpriseBean at the bottom of the call stack
    * @param ctx     the EJBContext
    * @param aoParam the extra parameters passed by the caller
    *
    * @return true to allow the call to proceed; false to prevent it
    */
    public boolean check(EnterpriseBean ejb, EJBContext ctx, Object[] aoParam)
        {
        // Errors and SecurityExceptions pass through unchanged; any other throwable, including a
        // checked exception from checkInternal, is wrapped so that this method declares no checked
        // exceptions.
        try
            {
            // An inactive router always allows the call without running the check.
            return isActive() ? checkInternal(ejb, ctx, aoParam) : true;
            }
        catch (Error e) // warning: may be a ThreadDeath
            {
            throw e;
            }
        catch (SecurityException e)
            {
            throw e;
            }
        catch (Throwable e)
            {
            throw new WrapperException(e);
            }
        }

    /**
    * Check the specified resource and extra parameters for a group of runtime
    * values that were passed in by the caller.
    *
    * @param oResource the EnterpriseBean at the bottom of the call stack
    * @param aoExtra   the extra parameters passed by the caller
    *
    * @return true to allow the call to proceed; false to prevent it
    *
    * @throws any exception to prevent the call from proceeding immediately
    */
    protected boolean checkInternal(Object oResource, Object[] aoExtra)
            throws Exception
        {
        EnterpriseBean ejb    = (EnterpriseBean) oResource;
        EJBContext     ctx    = null;
        Object[]       aoParam = null;

        // A null aoExtra leaves both the context and the parameters null, so the three-argument
        // checkInternal fails its context assertion.
        if (aoExtra != null)
            {
            // Expected layout is [0] the EJBContext and [1] an Object[] of parameters; entries
            // past index 1 are ignored.
            switch (aoExtra.length)
                {
                case 0:
                    {
                    break;
                    }
                case 1:
                    ctx = (EJBContext) aoExtra[0];
                    break;

                default:
                    // Either cast throws ClassCastException if a slot holds the wrong type, and
                    // that exception propagates out of check.
                    aoParam = (Object[]) aoExtra[1];
                    ctx     = (EJBContext) aoExtra[0];
                    break;
                }
            }

        return checkInternal(ejb, ctx, aoParam);
        }

    /**
    * Check the specified resource and extra parameters for a group of runtime
    * values that were passed in by the caller.
    *
    * @param ejb     the EnterpriseBean at the bottom of the call stack
    * @param ctx     the EJBContext
    * @param aoParam the extra parameters passed by the caller
    *
    * @return true to allow the call to proceed; false to prevent it
    *
    * @throws any exception to prevent the call from proceeding immediately
    */
    protected boolean checkInternal(EnterpriseBean ejb, EJBContext ctx, Object[] aoParam)
            throws Exception
        {
        azzert(ejb != null);
        azzert(ctx != null);

        out("EjbRouter.checkInternal: caller="
            + ctx.getCallerPrincipal());

        // "* " marks an EJB call made while a servlet entry point is recorded on the current
        // thread.
        out((ServletRouter.getServlet() != null ? "* " : "  ") +
            getResourceType() + ":" + getResourceId());

        return true;
        }
    }
