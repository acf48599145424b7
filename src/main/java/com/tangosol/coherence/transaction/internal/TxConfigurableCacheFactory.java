/*
 * Creates the cache factory for the transactional service, configured from the internal XML
 * resource or a given XML element and linked to a parent factory that holds the application's
 * scheme mappings. Every backing map manager it makes is a Manager, whose init also initializes
 * the ServiceContext for its cache service. When a backing map is created for a name that Schema
 * maps to a logical table, the Manager resolves that table's scheme in the parent once and caches
 * the values of the listed txn-scheme elements. resolveScheme later copies those values into the
 * CacheInfo attributes before normal resolution, and adds nothing for a table whose backing map
 * has not yet been created.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.DefaultConfigurableCacheFactory;
import com.tangosol.net.Service;
import com.tangosol.run.xml.XmlElement;

import java.util.HashMap;
import java.util.Map;

public class TxConfigurableCacheFactory
        extends DefaultConfigurableCacheFactory
    {

    // ----- constructors ---------------------------------------------------

    public TxConfigurableCacheFactory(DefaultConfigurableCacheFactory parent, ClassLoader loader)
        {
        super(INTERNAL_TXN_CACHE_CONFIG_XML, loader);
        m_parent = parent;
        }

    public TxConfigurableCacheFactory(DefaultConfigurableCacheFactory parent, XmlElement xmlConfig, ClassLoader loader)
        {
        super(xmlConfig, loader);
        m_parent = parent;
        }

    // ----- DefaultConfigurableCacheFactory implementation -----------------

    protected BackingMapManager instantiateManager()
        {
        return instantiateBackingMapManager(3, null);
        }


    @Override
    protected BackingMapManager instantiateBackingMapManager(int nSchemeType, XmlElement xmlScheme)
        {
        // Both arguments are ignored; every call returns a new Manager bound to this factory.
        return new Manager();
        }

    @Override
    public XmlElement resolveScheme(CacheInfo info)
        {
        // Names that Schema does not map to a logical table give null and pass through unchanged.
        String sTxnCache = Schema.extractLogicalTableName(info.getCacheName());

        if (sTxnCache != null)
            {
            Map mapAttributes = m_mapCacheAttributes.get(sTxnCache);

            if (mapAttributes != null)
                {
                // Cached values overwrite any attributes of the same name already on the
                // CacheInfo.
                info.getAttributes().putAll(mapAttributes);
                }
            }

        return super.resolveScheme(info);
        }

    protected void bootstrapTxService(Service service)
        {
        // initialize the transactional service context
        ServiceContext.initialize(service);
        }

    // ----- inner class Manager --------------------------------------------

    class Manager
            extends DefaultConfigurableCacheFactory.Manager
        {
        public Manager()
            {
            super();
            }

        @Override
        public void init(BackingMapManagerContext context)
            {
            super.init(context);

            bootstrapTxService(context.getCacheService());
            }

        @Override
        public Map instantiateBackingMap(String sName)
            {
            String sTxnCache = Schema.extractLogicalTableName(sName);

            // The parent lookup runs only the first time a table's backing map is created here;
            // afterwards the cached attributes are reused, so later changes in the parent's scheme
            // are not picked up.
            if (sTxnCache != null && (m_mapCacheAttributes.get(sTxnCache) == null))
                {
                // copy the txn-scheme attributes resolved by the parent factory
                CacheInfo infoCache = m_parent.findSchemeMapping(sTxnCache);
                XmlElement xmlScheme = m_parent.resolveScheme(infoCache);

                setTxnCacheAttributes(sTxnCache, xmlScheme);
                }

            return super.instantiateBackingMap(sName);
            }

        private void setTxnCacheAttributes(String sCache, XmlElement xmlScheme)
            {
            Map mapAttributes = m_mapCacheAttributes.get(sCache);

            if (mapAttributes == null)
                {
                mapAttributes = new HashMap();
                m_mapCacheAttributes.put(sCache, mapAttributes);
                }

            // Only elements listed in ConfigHelper.TXN_SCHEME_CACHE_ELEMENTS are copied, as
            // strings; elements missing from the scheme are left out of the map rather than stored
            // as null.
            for (int i = 0; i < ConfigHelper.TXN_SCHEME_CACHE_ELEMENTS.length; i++)
                {
                String element = ConfigHelper.TXN_SCHEME_CACHE_ELEMENTS[i];
                XmlElement xmlElement = xmlScheme.findElement(element);

                if (xmlElement != null)
                    {
                    mapAttributes.put(element, xmlElement.getString());
                    }
                }
            }
        }

    // ----- constants ------------------------------------------------------

    protected static final String INTERNAL_TXN_CACHE_CONFIG_XML = "internal-txn-cache-config.xml";

    // ----- data members ---------------------------------------------------

    /**
     * The parent factory, used to resolve schemes for txn-cache-mapping.
     */
    private final DefaultConfigurableCacheFactory m_parent;

    /**
     * The txn-scheme configuration attributes of the txn-caches that this
     * Tx-Cache-Factory manages.
     */
    protected final Map<String, Map> m_mapCacheAttributes = new HashMap<String, Map>();
    }
