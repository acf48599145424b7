package com.tangosol.engarde;

/**
 * Hookup allows a StubRouter to be wired up with a StubManager implementation-
 * dependent resource. For each different runtime environment in which EnGarde
 * is deployed, there must be a custom hookup implementation implemented. For
 * example, the Websphere hookup is
 * <code>com.tangosol.engarde.websphere.StubManagerHookup</code>.
 *
 * In order to allow EnGarde application security at response to runtime values,
 * a hookup may provide specialized StubRouter objects that will be used in place
 * of the basic StubRouter objects created by the StubManagerHookup.
 *
 */
public interface StubManagerHookup
    {
    /**
     * Called when a StubManager is instantiated.
     *
     * @param manager  the StubManager
     */
    public void registerManager(StubManager manager);

    /**
     * Instantiate the StubRouter for the specified resource identity.
     *
     * @param sResourceType the resource type value
     *
     * @return a some-what initialized StubRouter for the specified resource type
     */
    public StubRouter instantiateRouter(String sResourceType);

    /**
     * Called when the StubManager creates a StubRouter, typically right after
     * a corresponding call to <tt>instantiateRouter</tt>.
     *
     * @param router   the StubRouter
     */
    public void registerRouter(StubRouter router);
    }
