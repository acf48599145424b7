/*
 * Makes every connection a new ServiceConnection, either on the named service or on the default
 * one. Each connection is built with the class loader that was fixed when the factory was made.
 */
package com.tangosol.coherence.transaction;

import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.util.Base;

/**
* Connections to a transactional service started through the cache configuration (a txn scheme).
*/
public class DefaultConnectionFactory
        implements ConnectionFactory
    {
    public DefaultConnectionFactory()
        {
        // The no-argument form takes the context class loader of the thread that constructs the
        // factory.
        this(Base.getContextClassLoader());
        }

    public DefaultConnectionFactory(ClassLoader loader)
        {
        m_loader = loader;
        }

    public Connection createConnection()
        {
        return createConnection(ServiceConnection.DEFAULT_SERVICE);
        }

    public Connection createConnection(String sServiceName)
        {
        return new ServiceConnection(sServiceName, m_loader);
        }

    private final ClassLoader m_loader;
    }
