/*
 * Forwards the read-only parts of CacheService (info, cluster, serializer, running state, cache
 * names, backing map manager) to the transactional service held by the ServiceContext. Every call
 * that would configure, start or stop that service, create a cache or replace its backing map
 * manager throws UnsupportedOperationException. The service is read from the context on each call
 * rather than kept here.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.CacheService;
import com.tangosol.net.Cluster;
import com.tangosol.net.NamedCache;
import com.tangosol.net.ServiceInfo;
import com.tangosol.run.xml.XmlElement;

import java.util.Enumeration;

/**
* The service a transactional cache reports: the transactional service, whose own caches and lifecycle stay with it.
*/
public class ServiceWrapper
        implements CacheService
    {
    public ServiceWrapper(ServiceContext context)
        {
        m_context = context;
        }

    /**
     * The cast runs on each call and throws ClassCastException if the context's service is not a
     * CacheService.
     */
    protected CacheService getService()
        {
        return (CacheService) m_context.getService();
        }

    public ServiceInfo getInfo()
        {
        return getService().getInfo();
        }

    public Cluster getCluster()
        {
        return getService().getCluster();
        }

    public Serializer getSerializer()
        {
        return getService().getSerializer();
        }

    public boolean isRunning()
        {
        return getService().isRunning();
        }

    public NamedCache ensureCache(String sName, ClassLoader loader)
        {
        // Throws for every name and loader, so no cache is ever created through this wrapper.
        throw new UnsupportedOperationException("Transactional caches are obtained from a Connection");
        }

    public void releaseCache(NamedCache cache)
        {
        // Release and destroy act on the given cache alone and never reach the wrapped service.
        cache.release();
        }

    public void destroyCache(NamedCache cache)
        {
        cache.destroy();
        }

    public Enumeration getCacheNames()
        {
        return getService().getCacheNames();
        }

    public BackingMapManager getBackingMapManager()
        {
        return getService().getBackingMapManager();
        }

    public void setBackingMapManager(BackingMapManager manager)
        {
        throw new UnsupportedOperationException();
        }

    public void configure(XmlElement xml)
        {
        throw new UnsupportedOperationException();
        }

    public void start()
        {
        throw new UnsupportedOperationException();
        }

    public void shutdown()
        {
        throw new UnsupportedOperationException();
        }

    private final ServiceContext m_context;
    }
