package com.tangosol.engarde;

import com.tangosol.run.xml.SimpleParser;
import com.tangosol.util.Base;
import com.tangosol.util.SimpleEnumerator;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * StubManager administers stub routers and provides the biggest part of the
 * EnGarde API.
 *
 */
public final class StubManager
        extends Base
    {
    // ----- constructor ----------------------------------------------------

    /**
     * Ensure that exactly one StubManager singleton instance exists.
     */
    private StubManager()
        {
        // Creating a second instance is an assertion failure; getInstance is the only caller.
        azzert(s_manager == null);

        // The hookup is created and told about this manager before the instance is published to
        // s_manager.
        m_hookup = createHookup();
        m_hookup.registerManager(this);
        }

    /**
     * Return the StubManager singleton instance.
     *
     * @return the StubManager
     */
    static synchronized StubManager getInstance()
        {
        // The method is synchronized, so only one thread can reach the constructor on first use.
        StubManager manager = s_manager;

        if (manager == null)
            {
            manager   = new StubManager();
            s_manager = manager;
            }

        return manager;
        }

    /**
     * Return a new instance of the hookup specified in the EnGarde descriptor.
     * If no hookup was specified, or the hookup could not be instantiated,
     * return a new instance of DebugStubManagerHookup.
     *
     * @return a StubManagerHookup instance
     */
    private StubManagerHookup createHookup()
        {
        // example of the descriptor file:
        //   <stub-manager>
        //     <hookup-class>com.tangosol.engarde.websphere.StubManagerHookup</hookup-class>
        //   </stub-manager>

        StubManagerHookup hookup = null;
        try
            {
            InputStream stream = this.getClass().getResourceAsStream("/tangosol-engarde.xml");
            // A missing resource, or a missing hookup-class element, surfaces as the
            // NullPointerException handled below.
            String sClz = new SimpleParser().parseXml(stream)
                .findElement("stub-manager/hookup-class").getString();

            // Any load, instantiate or cast failure is only logged. Every failure path ends in the
            // debug hookup, so a hookup is always returned.
            hookup = (StubManagerHookup) Class.forName(sClz).newInstance();
            }
        catch (NullPointerException e)
            {
            out("StubManager: Missing or invalid descriptor \"tangosol-engarde.xml\"");
            }
        catch (Throwable e)
            {
            out("StubManager: Failed to instantiate the specified hookup: " + e);
            out(this.getClass());
            }

        if (hookup == null)
            {
            hookup = new DebugStubManagerHookup();
            }

        return hookup;
        }


    // ----- EnGarde API ------------------------------------------------------

    /**
     * Register a resource as being at risk for a security vulnerability.
     *
     * @param sResourceType the type of the resource; for example,
     *                      "EJB", "JSP", "Struts:Action"
     * @param sResourceId   the unique id of the individual resource; for example,
     *                      "com.company.dept.AccountsBean#A",
     *                      "/index.jsp",
     *                      "contact"
     *
     * @return the StubRouter that routes execution starting with this resource
     */
    public static StubRouter register(String sResourceType, String sResourceId)
        {
        return getInstance().ensureStubRouter(sResourceType, sResourceId);
        }

    /**
     * Get an Iterator over the immutable Strings that contain unique
     * resource identity values.
     *
     * @return an Iterator of resource identity String values
     */
    public Iterator iterateResources()
        {
        Map map = m_mapRouter;
        synchronized (map)
            {
            // The keys are copied while holding the lock, so the iterator reflects a snapshot and
            // later registrations do not affect it.
            String[] asId = (String[]) map.keySet()
                .toArray(new String[map.size()]);

            return new SimpleEnumerator(asId);
            }
        }

    /**
     * Get an Iterator over the StubRouter objects that are registered in
     * this StubManager.
     *
     * @return an Iterator of StubRouter objects
     */
    public Iterator iterateRouters()
        {
        Map map = m_mapRouter;
        synchronized (map)
            {
            StubRouter[] arouter = (StubRouter[]) map.values()
                .toArray(new StubRouter[map.size()]);

            return new SimpleEnumerator(arouter);
            }
        }

    /**
     * Return the StubRouter for the given resource identity.
     *
     * @param sResourceId  the resource identity value
     *
     * @return the StubRouter for the specified resource identity, or null
     *         if that resource identity has not been registered
     */
    public StubRouter getStubRouter(String sResourceId)
        {
        Map map = m_mapRouter;
        synchronized (map)
            {
            StubRouter router = (StubRouter) map.get(sResourceId);

            return router;
            }
        }

    /**
     * Ensure that a StubRouter for the given resource identity exists and
     * return it.
     *
     * @param sResourceType  the resource type value
     * @param sResourceId    the resource identity value
     *
     * @return the StubRouter for the specified resource identity
     */
    public StubRouter ensureStubRouter(String sResourceType, String sResourceId)
        {
        StubRouter           router;
        boolean              fRegister = false;
        StubManagerHookup hookup    = m_hookup;
        Map                  map       = m_mapRouter;

        // Lookup and insertion happen under the same lock, so each resource id gets exactly one
        // router even when threads race.
        synchronized (map)
            {
            router = (StubRouter) map.get(sResourceId);

            if (router == null)
                {
                // The hookup must return a router that is either new or already carries this same
                // type and id, or the setter assertions fail.
                router = hookup.instantiateRouter(sResourceType);
                router.setResourceType(sResourceType);
                router.setResourceId(sResourceId);
                map.put(sResourceId, router);
                fRegister = true;
                }
            else
                {
                // error: the resource identity was previously used as a different resource type
                if (!sResourceType.equals(router.getResourceType()))
                    {
                    throw new IllegalStateException("StubManager: "
                        + "Unable to register resource identity \"" + sResourceId
                        + "\" as type \"" + sResourceType
                        + "\" because it is already registered as type \"" + router.getResourceType() + "\"");
                    }
                }
            }

        // track newly created resources for this hookup
        if (fRegister)
            {
            // registerRouter is called outside the lock and only for a newly created router, so
            // the hookup callback never runs while map is held.
            hookup.registerRouter(router);
            }

        return router;
        }

    /**
     * Activate (enforce) the specified StubRouter.
     *
     * @param router  the StubRouter
     * @param fActive true to activate the StubRouter and engage enforcement
     */
    public void setActive(StubRouter router, boolean fActive)
        {
        router.setActive(fActive);
        }

    /**
     * Indicate whether runtime entered values provided when a resource is
     * accessed should be used by the StubRouter.
     *
     * @param router   the StubRouter
     * @param fExtra   true to indicate that runtime entered values should
     *                 be used by the router
     */
    public void setUsesExtra(StubRouter router, boolean fExtra)
        {
        router.setUsesExtra(fExtra);
        }


    // ----- data members ---------------------------------------------------

    /**
     * Singleton StubManager instance.
     */
    private static StubManager s_manager;

    /**
     * A map of resource identity values (String) to the StubRouter objects which
     * control their security.
     */
    private Map m_mapRouter = new HashMap();

    /**
     * Implementation hookup for connecting StubRouter objects to their corresponding
     * resources.
     */
    private StubManagerHookup m_hookup;
    }
