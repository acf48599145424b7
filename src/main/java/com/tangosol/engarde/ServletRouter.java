package com.tangosol.engarde;

import com.tangosol.util.WrapperException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* StubRouter for a Servlet resource. ServletRouter treats a call to any
* implementation of the Servlet interface's service method as an request to
* a unique servlet resource.
*/
public class ServletRouter
        extends StubRouter
    {
    /**
    * Check the specified resource and extra parameters for a group of runtime
    * values that were passed in by the caller.
    *
    * @param servlet  the servlet being invoked
    * @param request  the servlet request
    * @param response the servlet response
    *
    * @return true to allow the call to proceed; false to prevent it
    */
    public boolean check(Servlet servlet, ServletRequest request, ServletResponse response)
        {
        try
            {
            // The request and response are cast to their HTTP types, so a non-HTTP request fails
            // with ClassCastException, which is wrapped in a WrapperException.
            return isActive() ? checkInternal(servlet, (HttpServletRequest) request, (HttpServletResponse) response) : true;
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
    * Called to signal entry to a servlet.
    *
    * @param servlet  the servlet being invoked
    * @param request  the servlet request
    * @param response the servlet response
    *
    * @return the context to be passed to leave()
    */
    public Object enter(Servlet servlet, ServletRequest request, ServletResponse response)
        {
        // There is one reusable four-slot array per thread, created lazily on first entry and then
        // kept on that thread.
        Object[] aoCtx = (Object[]) s_tlo.get();
        if (aoCtx == null)
            {
            aoCtx = new Object[4];
            s_tlo.set(aoCtx);
            }

        // Only the outermost servlet call on a thread fills the slots. Nested calls get a null
        // context, so their leave() does not clear the outer entry.
        if (aoCtx[0] == null)
            {
            aoCtx[0] = servlet;
            aoCtx[1] = (HttpServletRequest) request;
            aoCtx[2] = (HttpServletResponse) response;
            aoCtx[3] = this;
            }
        else
            {
            // disregard all nested ServletRequests made on the same thread
            aoCtx = null;
            }

        return aoCtx;
        }

    /**
    * Called to signal exit from a servlet.
    *
    * @param servlet  the servlet being invoked
    * @param request  the servlet request
    * @param response the servlet response
    * @param oCtx     the context that was returned from the enter() call
    */
    public void leave(Servlet servlet, ServletRequest request, ServletResponse response, Object oCtx)
        {
        // Slots are cleared, not removed, so the array stays available to the thread. An empty
        // slot 0 lets the next top-level request record itself.
        if (oCtx != null)
            {
            Object[] aoCtx = (Object[]) s_tlo.get();

            if (aoCtx != null)
                {
                aoCtx[0] = null;
                aoCtx[1] = null;
                aoCtx[2] = null;
                aoCtx[3] = null;
                }
            }
        }

    /**
    * Return the most outter nested Servlet being invoked on the current thread.
    *
    * @return the entry point Servlet
    */
    public static Servlet getServlet()
        {
        Object[] aoCtx = (Object[]) s_tlo.get();
        // These getters return null when the thread has no array yet or when no servlet is in
        // progress.
        return aoCtx == null ? null : (Servlet) aoCtx[0];
        }

    /**
    * Return the most outter nested ServletRequest being made on the current thread.
    *
    * @return the entry point ServletRequest
    */
    public static HttpServletRequest getServletRequest()
        {
        Object[] aoCtx = (Object[]) s_tlo.get();
        return aoCtx == null ? null : (HttpServletRequest) aoCtx[1];
        }

    /**
    * Return the most outter nested ServletResponse being made on the current thread.
    *
    * @return the entry point ServletResponse
    */
    public static HttpServletResponse getServletResponse()
        {
        Object[] aoCtx = (Object[]) s_tlo.get();
        return aoCtx == null ? null : (HttpServletResponse) aoCtx[2];
        }

    /**
    * Return the most outter nested ServletRouter being made on the current thread.
    *
    * @return the entry point ServletRouter
    */
    public static ServletRouter getOutermostRouter()
        {
        Object[] aoCtx = (Object[]) s_tlo.get();
        return aoCtx == null ? null : (ServletRouter) aoCtx[3];
        }

    /**
    * Check the specified resource and extra parameters for a group of runtime
    * values that were passed in by the caller.
    *
    * @param oResource the servlet at the bottom of the call stack
    * @param aoExtra   the extra parameters passed by the caller
    *
    * @return true to allow the call to proceed; false to prevent it
    *
    * @throws any exception to prevent the call from proceeding immediately
    */
    protected boolean checkInternal(Object oResource, Object[] aoExtra)
            throws Exception
        {
        HttpServletRequest  request;
        HttpServletResponse response;

        // With fewer than two extras, null request and response are passed on, which the
        // three-argument checkInternal rejects by assertion.
        if (aoExtra == null || aoExtra.length < 2)
            {
            request  = null;
            response = null;
            }
        else
            {
            request  = (HttpServletRequest ) aoExtra[0];
            response = (HttpServletResponse) aoExtra[1];
            }

        return checkInternal((Servlet) oResource, request, response);
        }

    /**
    * Check the specified resource and extra parameters for a group of runtime
    * values that were passed in by the caller.
    *
    * @param servlet  the servlet being invoked
    * @param request  the servlet request
    * @param response the servlet response
    *
    * @return true to allow the call to proceed; false to prevent it
    */
    protected boolean checkInternal(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
            throws Exception
        {
        azzert(servlet != null);
        azzert(request != null && response != null);

        boolean fEntryPoint;
        // Identity comparison: the call is the entry point only if this servlet is the one enter()
        // recorded for the thread.
        if (getServlet() == servlet)
            {
            fEntryPoint = true;
            }
        else
            {
            // all nested calls to servlet() are disregarded
            fEntryPoint = false;
            }

        if (fEntryPoint)
            {
            out("ServletRouter.checkInternal: principal="
                + request.getUserPrincipal());
            }

        out((fEntryPoint ? "> " : "  ") +
            getResourceType() + ":" + getResourceId());

        return true;
        }


    // ----- data members ---------------------------------------------------
    /**
    * ThreadLocal used to store the context for the most outter invocation
    * made on a given thread.
    *
    * Object[] [0] - Servlet         - the Servlet that started the call tree
    *          [1] - HttpServletRequest  - the ServletRequest provided to the starting Servlet
    *          [2] - HttpServletResponse - the ServletResponse provided to the starting Servlet
    *          [3] - ServletRouter    - the StubRouter which routed the starting Servlet
    */
    private static ThreadLocal s_tlo = new ThreadLocal();
    }
