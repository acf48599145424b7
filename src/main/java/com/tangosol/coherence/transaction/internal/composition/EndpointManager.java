/*
 * Builds and holds a registry of Endpoint objects keyed by address string, so callers can look up
 * the component or router that handles a named step. initializeEndpoints creates one Endpoint for
 * each address constant declared here. Most endpoints wrap a single component, the local director
 * address gets a LocalDirector router, the plain storage address gets no component, and the
 * storage write address gets a composite with its own error component. registerEndpoint and
 * getEndpoint share the one map, so a lookup only finds endpoints registered before it, and
 * initializeEndpoints must run first for the built-in addresses to resolve.
 */
package com.tangosol.coherence.transaction.internal.composition;

import com.tangosol.coherence.transaction.internal.Endpoint;
import com.tangosol.coherence.transaction.internal.component.AddIndex;
import com.tangosol.coherence.transaction.internal.component.ClientAutoCommit;
import com.tangosol.coherence.transaction.internal.component.ClientErrorHandler;
import com.tangosol.coherence.transaction.internal.component.CommitVersionFetch;
import com.tangosol.coherence.transaction.internal.component.Component;
import com.tangosol.coherence.transaction.internal.component.CompositeComponent;
import com.tangosol.coherence.transaction.internal.component.JmxBegin;
import com.tangosol.coherence.transaction.internal.component.JmxGetEnd;
import com.tangosol.coherence.transaction.internal.component.JmxIncrementCommitCount;
import com.tangosol.coherence.transaction.internal.component.JmxIncrementRollbackCount;
import com.tangosol.coherence.transaction.internal.component.JmxPutEnd;
import com.tangosol.coherence.transaction.internal.component.MemberVersionFetch;
import com.tangosol.coherence.transaction.internal.component.MemberVersionWrite;
import com.tangosol.coherence.transaction.internal.component.OperationInitializer;
import com.tangosol.coherence.transaction.internal.component.ReadVersionFetch;
import com.tangosol.coherence.transaction.internal.component.RemoveIndex;
import com.tangosol.coherence.transaction.internal.component.SessionFetch;
import com.tangosol.coherence.transaction.internal.component.SessionReconciler;
import com.tangosol.coherence.transaction.internal.component.SessionWrite;
import com.tangosol.coherence.transaction.internal.component.StorageAggregate;
import com.tangosol.coherence.transaction.internal.component.StorageAutoCommit;
import com.tangosol.coherence.transaction.internal.component.StorageCommit;
import com.tangosol.coherence.transaction.internal.component.StorageEntrySet;
import com.tangosol.coherence.transaction.internal.component.StorageFetch;
import com.tangosol.coherence.transaction.internal.component.StorageInvoke;
import com.tangosol.coherence.transaction.internal.component.StorageInvokeFilter;
import com.tangosol.coherence.transaction.internal.component.StorageKeySet;
import com.tangosol.coherence.transaction.internal.component.StorageLock;
import com.tangosol.coherence.transaction.internal.component.StorageRollback;
import com.tangosol.coherence.transaction.internal.component.StorageSize;
import com.tangosol.coherence.transaction.internal.component.StorageUnlock;
import com.tangosol.coherence.transaction.internal.component.StorageWrite;
import com.tangosol.coherence.transaction.internal.component.SyncSyntheticKeys;
import com.tangosol.coherence.transaction.internal.component.UpdateVersionDependencies;
import com.tangosol.coherence.transaction.internal.router.LocalDirector;

import java.util.HashMap;
import java.util.Map;

public class EndpointManager
    {
    /**
     * These strings are the addresses handed to the Endpoint constructor in initializeEndpoints,
     * and callers pass the same strings to getEndpoint to find the matching endpoint.
     */
    public static final String STORAGE_FETCH          = "storage.fetch";
    public static final String STORAGE_WRITE          = "storage.write";
    public static final String STORAGE_COMMIT         = "storage.commit";
    public static final String STORAGE_COMMIT_AUTO    = "storage.commit.auto";
    public static final String STORAGE_ROLLBACK       = "storage.rollback";
    public static final String STORAGE_QUERY_KEY      = "storage.query.key";
    public static final String STORAGE_QUERY_ENTRY    = "storage.query.entry";
    public static final String STORAGE_AGGREGATE      = "storage.aggregate";
    public static final String STORAGE_INVOKE         = "storage.invoke";
    public static final String STORAGE_INVOKE_FILTER  = "storage.invoke.filter";
    public static final String STORAGE_SIZE           = "storage.size";
    public static final String STORAGE_INDEX_REMOVE   = "storage.index.remove";
    public static final String STORAGE_INDEX_ADD      = "storage.index.add";

    public static final String SESSION_FETCH          = "session.fetch";
    public static final String SESSION_WRITE          = "session.write";
    public static final String SESSION_RECONCILE      = "session.reconcile";

    /**
     * Bare storage address, registered without any component, unlike the storage.* addresses
     * above.
     */
    public static final String STORAGE                = "storage";

    public static final String VERSION_READ_BIND      = "version.read.bind";
    public static final String VERSION_MEMBER_BIND    = "version.member.bind";
    public static final String VERSION_MEMBER_WRITE   = "version.member.write";
    public static final String VERSION_COMMIT_BIND    = "version.commit.bind";
    public static final String VERSION_COMMIT_UPDATE  = "version.commit.update";

    public static final String CLIENT_COMMIT_AUTO     = "client.commit.auto";
    public static final String CLIENT_ERROR_HANDLER   = "client.error";
    public static final String CLIENT_INIT            = "client.init";
    public static final String CLIENT_KEYS_SYNC       = "client.keys.sync";

    public static final String JMX_REQUEST_BEGIN      = "jmx.request.begin";
    public static final String JMX_COMMIT_INCREMENT   = "jmx.commit.increment";
    public static final String JMX_ROLLBACK_INCREMENT = "jmx.rollback.increment";
    public static final String JMX_PUT_END            = "jmx.put.end";
    public static final String JMX_GET_END            = "jmx.get.end";

    /**
     * Uses a hyphen rather than dots, and its endpoint is the only one in initializeEndpoints that
     * is given a router.
     */
    public static final String LOCAL_DIRECTOR         = "local-director";

    /**
     * Address-to-endpoint registry; a later registration under the same address replaces the
     * earlier entry because HashMap.put overwrites it.
     */
    private Map<String,Endpoint> m_mapEndpoint;

    public EndpointManager()
        {
        // Starts empty, so getEndpoint returns null for every address until initializeEndpoints or
        // registerEndpoint fills it.
        m_mapEndpoint = new HashMap();
        }

    public void initializeEndpoints()
        {
        Endpoint localDirector = new Endpoint(LOCAL_DIRECTOR);
        // The endpoint is registered before its router is set. This still works because the map
        // holds a reference to this same Endpoint object, so later lookups see the router.
        registerEndpoint(localDirector);
        localDirector.setRouter(new LocalDirector());

        // Order of registration here does not affect lookups, since entries are keyed by address
        // rather than position.
        registerEndpoint(new Endpoint(SESSION_FETCH, new SessionFetch()));
        registerEndpoint(new Endpoint(SESSION_WRITE, new SessionWrite()));
        registerEndpoint(new Endpoint(SESSION_RECONCILE, new SessionReconciler()));

        // Created with the address-only constructor, so no component is attached.
        registerEndpoint(new Endpoint(STORAGE));
        registerEndpoint(new Endpoint(STORAGE_FETCH,    new StorageFetch()));

        // The only composite: createComposite treats its first argument as the error component, so
        // StorageUnlock becomes the error handler. StorageLock and StorageWrite are passed to
        // CompositeComponent as the component list, in that order.
        registerEndpoint(new Endpoint(STORAGE_WRITE,
                createComposite(new StorageUnlock(), new StorageLock(), new StorageWrite())));

        registerEndpoint(new Endpoint(STORAGE_COMMIT,       new StorageCommit()));
        registerEndpoint(new Endpoint(STORAGE_COMMIT_AUTO,  new StorageAutoCommit()));
        registerEndpoint(new Endpoint(STORAGE_ROLLBACK,     new StorageRollback()));
        registerEndpoint(new Endpoint(STORAGE_QUERY_KEY,    new StorageKeySet()));
        registerEndpoint(new Endpoint(STORAGE_QUERY_ENTRY,  new StorageEntrySet()));
        registerEndpoint(new Endpoint(STORAGE_AGGREGATE,    new StorageAggregate()));
        registerEndpoint(new Endpoint(STORAGE_INVOKE,       new StorageInvoke()));
        registerEndpoint(new Endpoint(STORAGE_INVOKE_FILTER,new StorageInvokeFilter()));
        registerEndpoint(new Endpoint(STORAGE_INDEX_ADD,    new AddIndex()));
        registerEndpoint(new Endpoint(STORAGE_INDEX_REMOVE, new RemoveIndex()));
        registerEndpoint(new Endpoint(STORAGE_SIZE,         new StorageSize()));

        // Version endpoints, each wrapping one component; the two member addresses split fetching
        // (bind) from writing.
        registerEndpoint(new Endpoint(VERSION_READ_BIND,    new ReadVersionFetch()));
        registerEndpoint(new Endpoint(VERSION_MEMBER_BIND,  new MemberVersionFetch()));
        registerEndpoint(new Endpoint(VERSION_COMMIT_BIND,  new CommitVersionFetch()));
        registerEndpoint(new Endpoint(VERSION_COMMIT_UPDATE,new UpdateVersionDependencies()));
        registerEndpoint(new Endpoint(VERSION_MEMBER_WRITE, new MemberVersionWrite()));

        registerEndpoint(new Endpoint(CLIENT_COMMIT_AUTO,   new ClientAutoCommit()));
        registerEndpoint(new Endpoint(CLIENT_ERROR_HANDLER, new ClientErrorHandler()));
        registerEndpoint(new Endpoint(CLIENT_INIT,          new OperationInitializer()));
        registerEndpoint(new Endpoint(CLIENT_KEYS_SYNC,     new SyncSyntheticKeys()));

        registerEndpoint(new Endpoint(JMX_COMMIT_INCREMENT,   new JmxIncrementCommitCount()));
        registerEndpoint(new Endpoint(JMX_ROLLBACK_INCREMENT, new JmxIncrementRollbackCount()));
        registerEndpoint(new Endpoint(JMX_REQUEST_BEGIN,      new JmxBegin()));
        registerEndpoint(new Endpoint(JMX_GET_END,            new JmxGetEnd()));
        registerEndpoint(new Endpoint(JMX_PUT_END,         new JmxPutEnd()));
        }

    /**
     * Stores e under whatever e.getAddress() returns. An existing entry with the same address is
     * silently overwritten, and HashMap also accepts a null address as a key.
     */
    public void registerEndpoint(Endpoint e)
        {
        m_mapEndpoint.put(e.getAddress(), e);
        }

    /**
     * Returns the endpoint registered under sAddress, or null when there is none, including every
     * address before initializeEndpoints has run.
     */
    public Endpoint getEndpoint(String sAddress)
        {
        return m_mapEndpoint.get(sAddress);
        }

    /**
     * Builds a CompositeComponent from the varargs array and sets c as its error component. For
     * example, createComposite(unlock, lock, write) yields a composite over [lock, write] with
     * unlock for errors, and with no varargs the composite receives an empty array.
     */
    private CompositeComponent createComposite(Component c, Component... components)
        {
        CompositeComponent componentWrite = new CompositeComponent(components);
        componentWrite.setErrorComponent(c);
        return componentWrite;
        }
    }
