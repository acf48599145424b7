package com.tangosol.engarde;

import com.tangosol.util.Base;

/**
 * The hookup that StubManager falls back to when no descriptor names one. It makes an EjbRouter
 * for an "EJB" resource and a ServletRouter for any other (web) resource, and activates every
 * router it is told of, so that each check is logged.
 */
public class DebugStubManagerHookup
        extends Base
        implements StubManagerHookup
    {
    public void registerManager(StubManager manager)
        {
        m_manager = manager;
        }

    public StubRouter instantiateRouter(String sResourceType)
        {
        // The type is compared exactly and case-sensitively; null and every other type get a
        // ServletRouter.
        return "EJB".equals(sResourceType) ? new EjbRouter() : new ServletRouter();
        }

    public void registerRouter(StubRouter router)
        {
        // registerManager must have been called before this.
        m_manager.setActive(router, true);
        out("DebugStubManagerHookup: registered " + router);
        }

    private StubManager m_manager;
    }
