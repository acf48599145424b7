package com.tangosol.coherence.transaction.internal.composition;

import com.tangosol.coherence.transaction.internal.Endpoint;
import com.tangosol.coherence.transaction.internal.router.CoherenceDispatch;
import com.tangosol.coherence.transaction.internal.router.LocalDirector;
import com.tangosol.coherence.transaction.internal.router.OperationFilter;
import com.tangosol.coherence.transaction.internal.router.OutboundRouterImpl;
import com.tangosol.coherence.transaction.internal.router.Router;
import com.tangosol.coherence.transaction.internal.router.RouterConcern;
import com.tangosol.coherence.transaction.internal.router.SessionFetchConcern;
import com.tangosol.coherence.transaction.internal.router.StaticEndpointConcern;
import com.tangosol.coherence.transaction.internal.router.StorageAutoCommitConcern;

import static com.tangosol.coherence.transaction.internal.composition.EndpointManager.*;

/**
* Assembles the pipeline of one transactional service: the endpoints, the client side chain of the local director and
* the storage side chain behind the "storage" endpoint.
* <p>
* Operation ids (Operation.isA): 0 mutating, 11 fetch, 20 query (21 keys, 22 entries), 30 invoke (31 keys, 32 filter),
* 41 aggregate, 51/52 add/remove index, 53 size, 60 terminal (61 commit, 62 rollback), 101 commit version update.
*/
public class CompositionManager
    {
    /**
     * All endpoints exist before either chain is composed, because the chains look their endpoints
     * up by address.
     */
    public CompositionManager()
        {
        EndpointManager manager = new EndpointManager();
        manager.initializeEndpoints();
        m_manager = manager;

        // The local director keeps the router its endpoint already has. Storage gets a new router,
        // which is set on its endpoint only after it is filled.
        composeLocalDirector(manager.getEndpoint(LOCAL_DIRECTOR).getRouter());
        Router routerStorage = new OutboundRouterImpl();
        composeStorage(routerStorage);
        manager.getEndpoint(STORAGE).setRouter(routerStorage);
        }

    public Endpoint getEndpoint(String sAddress)
        {
        return m_manager.getEndpoint(sAddress);
        }

    /**
    * The client side: bind versions, initialise, dispatch to the storage members, then bring the results into the
    * session and finish auto-commit and errors.
    */
    protected void composeLocalDirector(Router router)
        {
        Endpoint epStorage = getEndpoint(STORAGE);

        // before the dispatch
        router.registerConcern(filter(60, stat(CLIENT_KEYS_SYNC)));
        // The read version is bound for fetch, query, invoke, aggregate and size.
        router.registerConcern(filter(new int[] {11, 20, 30, 41, 53}, stat(VERSION_READ_BIND)));
        // Every operation is initialised, whatever its id.
        router.registerConcern(stat(CLIENT_INIT));
        // The member version is bound only for mutating and invoke operations.
        router.registerConcern(filter(new int[] {0, 30}, stat(VERSION_MEMBER_BIND)));
        // The commit version is bound only for commits.
        router.registerConcern(filter(61, stat(VERSION_COMMIT_BIND)));
        // Timing starts only for mutating operations and fetches. JMX_PUT_END and JMX_GET_END read
        // the start time later.
        router.registerConcern(filter(new int[] {0, 11}, stat(JMX_REQUEST_BEGIN)));

        // a get is served from the transaction's own writes first, then from storage
        router.registerConcern(filter(11, stat(SESSION_FETCH)));
        // Fetch is not in the general dispatch list. A fetch reaches storage only through this
        // private dispatch endpoint.
        router.registerConcern(filter(11, new SessionFetchConcern(dispatchEndpoint(epStorage))));

        // indexes are added and removed on the values table as a whole
        router.registerConcern(filter(51, stat(STORAGE_INDEX_ADD)));
        router.registerConcern(filter(52, stat(STORAGE_INDEX_REMOVE)));

        // everything else goes to the members that own the keys
        router.registerConcern(filter(new int[] {0, 20, 30, 41, 53, 60, 101}, new CoherenceDispatch(epStorage)));

        // after the dispatch
        router.registerConcern(filter(0, stat(SESSION_WRITE)));
        // Both writes and invokes are reconciled into the session after the dispatch.
        router.registerConcern(filter(new int[] {0, 30}, stat(SESSION_RECONCILE)));
        router.registerConcern(filter(0, stat(JMX_PUT_END)));
        router.registerConcern(filter(11, stat(JMX_GET_END)));
        // Auto-commit and error handling apply to every operation id, after all other concerns.
        router.registerConcern(stat(CLIENT_COMMIT_AUTO));
        router.registerConcern(stat(CLIENT_ERROR_HANDLER));
        }

    /**
    * The storage side: the message context is the set of entries the processor was given on the owning member.
    */
    protected void composeStorage(Router router)
        {
        // put and remove return the value they replace
        router.registerConcern(filter(new int[] {4, 6}, stat(STORAGE_FETCH)));
        router.registerConcern(filter(0, stat(STORAGE_WRITE)));
        // A mutating operation is written first, then auto-committed on the storage member.
        router.registerConcern(filter(0, new StorageAutoCommitConcern(getEndpoint(STORAGE_COMMIT_AUTO))));
        router.registerConcern(filter(11, stat(STORAGE_FETCH)));
        router.registerConcern(filter(21, stat(STORAGE_QUERY_KEY)));
        router.registerConcern(filter(22, stat(STORAGE_QUERY_ENTRY)));
        router.registerConcern(filter(41, stat(STORAGE_AGGREGATE)));
        router.registerConcern(filter(53, stat(STORAGE_SIZE)));
        router.registerConcern(filter(31, stat(STORAGE_INVOKE)));
        router.registerConcern(filter(32, stat(STORAGE_INVOKE_FILTER)));
        router.registerConcern(filter(61, stat(STORAGE_COMMIT)));
        // A commit writes its values first and then records the member version.
        router.registerConcern(filter(61, stat(VERSION_MEMBER_WRITE)));
        router.registerConcern(filter(62, stat(STORAGE_ROLLBACK)));
        router.registerConcern(filter(101, stat(VERSION_COMMIT_UPDATE)));
        }

    /**
     * A separate endpoint that only dispatches to storage, so a session fetch can fall through to
     * storage without rerunning the local chain.
     */
    private Endpoint dispatchEndpoint(Endpoint epStorage)
        {
        Router router = new OutboundRouterImpl();
        router.registerConcern(new CoherenceDispatch(epStorage));
        Endpoint ep = new Endpoint(STORAGE + ".dispatch");
        ep.setRouter(router);
        return ep;
        }

    private RouterConcern stat(String sAddress)
        {
        return new StaticEndpointConcern(getEndpoint(sAddress));
        }

    /**
     * Wraps the concern so it applies only to operations of the given id or ids.
     */
    private static RouterConcern filter(int nId, RouterConcern concern)
        {
        return new OperationFilter(nId, concern);
        }

    private static RouterConcern filter(int[] anId, RouterConcern concern)
        {
        return new OperationFilter(anId, concern);
        }

    private final EndpointManager m_manager;
    }
