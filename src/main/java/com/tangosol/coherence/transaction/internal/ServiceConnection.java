/*
 * The transactional service is started or joined on construction, and one TransactionImpl at a
 * time is kept in m_tx. getTransaction replaces it once it is neither active nor rollback-only. It
 * also replaces it when the autocommit, eager or isolation settings changed before it did any
 * work. The static part builds one TxConfigurableCacheFactory per service name, from the internal
 * configuration merged with the application's txn scheme.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Connection;
import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.Status;
import com.tangosol.coherence.transaction.exception.ConnectionClosedException;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.DefaultConfigurableCacheFactory;
import com.tangosol.net.Service;
import com.tangosol.run.xml.SimpleParser;
import com.tangosol.run.xml.XmlElement;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* A connection to a transactional service: its caches share one transaction at a time, which the connection replaces
* once it completes.
*/
public class ServiceConnection
        implements Connection
    {
    public ServiceConnection(String sService, ClassLoader loader)
        {
        m_loader  = loader;
        // The service must be started before ServiceContext is initialized from it; a null context
        // afterwards means the name is not a transactional service.
        m_service = ensureService(sService, loader);
        ServiceContext.initialize(m_service);
        m_context = ServiceContext.getContext(sService);
        if (m_context == null)
            {
            throw new IllegalStateException("Service " + sService + " is not a transactional service");
            }
        }

    // ----- Connection -----------------------------------------------------

    public synchronized OptimisticNamedCache getNamedCache(String sName)
        {
        checkOpen();
        // Synchronized, so that concurrent calls for one name share a single cache object per
        // connection.
        OptimisticNamedCache cache = m_mapCaches.get(sName);
        if (cache == null)
            {
            cache = new OptimisticNamedCacheImpl(this, sName);
            m_mapCaches.put(sName, cache);
            }
        return cache;
        }

    public void setAutoCommit(boolean fAutoCommit)
        {
        // The setters only record a value, which takes effect through getTransaction: on a new
        // transaction, or on the current one if it has done no work yet.
        m_fAutoCommit = fAutoCommit;
        }

    public void setIsolationLevel(Isolation isolation)
        {
        m_isolation = isolation;
        }

    public void setEager(boolean fEager)
        {
        m_fEager = fEager;
        }

    public boolean isEager()
        {
        return m_fEager;
        }

    public void commit()
        {
        checkOpen();
        // commit and rollback act on whatever getTransaction returns, so after a completed
        // transaction they start and then complete a fresh one.
        getTransaction().commit();
        }

    public void rollback()
        {
        checkOpen();
        getTransaction().rollback();
        }

    public void setRollbackOnly(String sReason)
        {
        // The cast holds because getTransaction only ever returns a TransactionImpl.
        checkOpen();
        ((TransactionImpl) getTransaction()).setRollbackOnly(sReason);
        }

    public synchronized void close()
        {
        if (!m_fClosed)
            {
            TransactionImpl tx = m_tx;
            // Only a transaction that is still open and has done work is rolled back; closing a
            // second time does nothing.
            if (tx != null && isOpen(tx) && tx.getSession().hasWorkBeenDone())
                {
                tx.rollback();
                }
            m_fClosed = true;
            }
        }

    public boolean isClosed()
        {
        return m_fClosed;
        }

    // ----- what the caches use --------------------------------------------

    public Service getService()
        {
        return m_service;
        }

    public ClassLoader getClassLoader()
        {
        return m_loader;
        }

    public Schema getSchema()
        {
        return m_context.getSchema();
        }

    /**
    * The current transaction: a new one when the last has completed, or when the settings changed before it did any
    * work. Its monotonic reads start at the version of the last commit on this connection.
    */
    public synchronized Transaction getTransaction()
        {
        TransactionImpl tx = m_tx;
        // Example: if autocommit is switched off while the current autocommit transaction is
        // untouched, that transaction is dropped and a new one is made with the new setting.
        if (tx == null || !isOpen(tx)
            || (!tx.getSession().hasWorkBeenDone() && (tx.isAutoCommit() != m_fAutoCommit
                || tx.isEager() != m_fEager || tx.getIsolation() != m_isolation)))
            {
            if (tx != null)
                {
                // The recorded commit version only grows, so the next transaction's monotonic
                // reads never start below the highest commit version of earlier transactions on
                // this connection.
                m_lLastCommitVersion = Math.max(m_lLastCommitVersion, tx.getSession().getCommitVersion());
                }
            Session session = new Session();
            session.setMinimumMonotonicReadVersion(m_lLastCommitVersion);
            // Each new transaction takes a fresh xid from the service's XidManager.
            tx = new TransactionImpl(m_context.getXidManager().nextXid(), session, m_fEager, m_fAutoCommit, m_context);
            tx.setIsolation(m_isolation);
            m_tx = tx;
            }
        return tx;
        }

    // ----- helpers --------------------------------------------------------

    private static boolean isOpen(Transaction tx)
        {
        Status status = tx.getStatus();
        // RB_ONLY counts as open, so a rollback-only transaction is not replaced by
        // getTransaction.
        return status == Status.ACTIVE || status == Status.RB_ONLY;
        }

    private void checkOpen()
        {
        if (m_fClosed)
            {
            throw new ConnectionClosedException("ServiceConnection is closed");
            }
        }

    /**
    * Start the transactional service on this member through a TxConfigurableCacheFactory, made for the txn scheme
    * (transactional-scheme) of that service-name in the application's cache configuration: the internal configuration
    * names the V$TXN-* caches; the txn scheme gives them their service's name and settings, and sizes each cache.
    */
    public static Service ensureService(String sService, ClassLoader loader)
        {
        // One lock over the map keeps two threads from building two factories for the same
        // service.
        synchronized (s_mapFactory)
            {
            TxConfigurableCacheFactory factory = s_mapFactory.get(sService);
            if (factory == null)
                {
                DefaultConfigurableCacheFactory parent = CacheFactory.getConfigurableCacheFactory();
                XmlElement xmlTxn = findTxnScheme(parent.getConfig(), sService);
                factory = new TxConfigurableCacheFactory(parent, loadInternalConfig(xmlTxn, sService, loader), loader);
                s_mapFactory.put(sService, factory);
                }
            // Ensuring the versions cache starts the service, and its cache service is what the
            // connection holds.
            return factory.ensureCache(Schema.VTABLE_VERSIONS, loader).getCacheService();
            }
        }

    /**
    * The transactional-scheme of the service (its service-name, TransactionalCache when it names none).
    */
    protected static XmlElement findTxnScheme(XmlElement xmlConfig, String sService)
        {
        for (Iterator iter = xmlConfig.getSafeElement("caching-schemes").getElements("transactional-scheme");
                iter.hasNext(); )
            {
            XmlElement xml = (XmlElement) iter.next();
            // A scheme without a service-name matches DEFAULT_SERVICE; the first match wins, and
            // no match at all throws IllegalArgumentException.
            if (xml.getSafeElement("service-name").getString(DEFAULT_SERVICE).equals(sService))
                {
                return xml;
                }
            }
        throw new IllegalArgumentException("The cache configuration has no transactional-scheme for service " + sService);
        }

    private static XmlElement loadInternalConfig(XmlElement xmlTxn, String sService, ClassLoader loader)
        {
        // A null loader falls back to the loader of this class.
        ClassLoader clz = loader == null ? ServiceConnection.class.getClassLoader() : loader;
        try (InputStream in = clz.getResourceAsStream(TxConfigurableCacheFactory.INTERNAL_TXN_CACHE_CONFIG_XML))
            {
            if (in == null)
                {
                throw new IllegalStateException("Missing " + TxConfigurableCacheFactory.INTERNAL_TXN_CACHE_CONFIG_XML);
                }
            XmlElement xml = new SimpleParser().parseXml(in);
            for (Iterator iter = xml.getSafeElement("caching-schemes").getElements("distributed-scheme"); iter.hasNext(); )
                {
                XmlElement xmlScheme = (XmlElement) iter.next();
                // Every distributed scheme of the internal configuration is put on the one named
                // service, so all the V$TXN caches share it.
                xmlScheme.ensureElement("service-name").setString(sService);
                // the service settings of the txn scheme (partition-count, thread-count ...)
                for (Iterator iterTxn = xmlTxn.getElementList().iterator(); iterTxn.hasNext(); )
                    {
                    XmlElement xmlSetting = (XmlElement) iterTxn.next();
                    String     sName      = xmlSetting.getName();
                    // A setting is copied only when the internal scheme lacks it, it is not
                    // scheme-name, and it is not a per-cache element such as high-units.
                    if (xmlScheme.getElement(sName) == null && !sName.equals("scheme-name")
                        && !Arrays.asList(ConfigHelper.TXN_SCHEME_CACHE_ELEMENTS).contains(sName))
                        {
                        // A clone is added, so the application's own configuration element stays
                        // where it is.
                        xmlScheme.getElementList().add(xmlSetting.clone());
                        }
                    }
                }
            return xml;
            }
        catch (RuntimeException e)
            {
            // Runtime exceptions pass through unchanged; checked ones, such as parse or I/O
            // failures, become IllegalStateException.
            throw e;
            }
        catch (Exception e)
            {
            throw new IllegalStateException(e);
            }
        }

    /**
    * The service name of a txn scheme that names none.
    */
    public static final String DEFAULT_SERVICE = "TransactionalCache";

    /**
     * Static and guarded by its own lock, so every connection reuses the one factory of its
     * service.
     */
    private static final Map<String, TxConfigurableCacheFactory> s_mapFactory = new HashMap<>();

    private final ClassLoader    m_loader;
    private final Service        m_service;
    private final ServiceContext m_context;
    private final Map<String, OptimisticNamedCache> m_mapCaches = new HashMap<>();

    /**
     * Volatile for readers outside the lock; it is written only inside the synchronized
     * getTransaction.
     */
    private volatile TransactionImpl m_tx;
    private volatile boolean m_fClosed;
    private boolean   m_fAutoCommit = true; // the defaults of ConnectionSpecImpl
    private boolean   m_fEager      = true;
    private Isolation m_isolation = Isolation.READ_COMMITTED;
    /**
     * -1 before any commit; afterwards, the highest commit version of the transactions that have
     * been replaced.
     */
    private long      m_lLastCommitVersion = -1L;
    }
