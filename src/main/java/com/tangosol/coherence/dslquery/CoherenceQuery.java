package com.tangosol.coherence.dslquery;

import com.tangosol.coherence.dsltools.precedence.TokenTable;
import com.tangosol.coherence.dsltools.termtrees.AtomicTerm;
import com.tangosol.coherence.dsltools.termtrees.NodeTerm;
import com.tangosol.coherence.dsltools.termtrees.Term;
import com.tangosol.coherence.dsltools.termtrees.Terms;
import com.tangosol.io.Serializer;
import com.tangosol.io.WrapperBufferInput;
import com.tangosol.io.WrapperBufferOutput;
import com.tangosol.io.pof.PofBufferReader;
import com.tangosol.io.pof.PofBufferWriter;
import com.tangosol.io.pof.PofContext;
import com.tangosol.io.pof.PofInputStream;
import com.tangosol.io.pof.PofOutputStream;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Cluster;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.net.Service;
import com.tangosol.util.Base;
import com.tangosol.util.ClassHelper;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.aggregator.CompositeAggregator;
import com.tangosol.util.aggregator.GroupAggregator;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.processor.ConditionalRemove;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
* A build()/execute() implementation for SQL-like statements using ValueExtractors
* and dot syntax for path extraction.<br>
* <br>
* This wrapper will execute pre-built Coherence filter and aggregate calls. It is<br>
* intended to be used to run Coherence queries and related functions such as<br>
* create cache and cache maintenance. Maintenance and reflection are performed<br>
* via normal Coherence API calls.<br>
* 
* <br>
* Supported statements -<br>
* <br>
*       Query - <br>
*       select [distinct] &lt;fieldlist|*&gt; | count() | sum(f) | max(f) | min(f) | average(f) <br>
*       from &lt;cache name&gt; where &lt;predicate&gt<br>
* <br>
*               extended query -<br>
*               select &lt;fieldlist&gt; | count() | sum(f) | max(f) | min(f) | average(f) <br>
*               from &lt;cache name&gt; where &lt;predicate&gt group by &lt;fieldlist&lt<br>
*<br>
*       Update -  <br>
*       update &lt;cache name&gt; set &lt;name-=value|keyword&gt, ... | init class(constructor parms) where &lt;predicate&gt<br>
*<br>
*        extended model classes can have complex properites<br>
*               e.g. address.city = 'Austin'<br>
*<br>
*       Insert -  <br>
*       insert into &lt;cache&gt ( [key],value) values ( [keyValue], newValue)<br>
*<br>
*               if no key is given, the key is taken from the value's getKey() method<br>
*<br>
*       Delete -  <br>
*       delete from &lt;cache&gt; where &lt;predicate&gt;<br>
* <br>
*       Create Index -  <br>
*       create index for &lt;cache&gt; ( &lt;fieldlist&gt)<br>
*<br>
*       Drop Index -  <br>
*       drop index for &lt;cache&gt; ( &lt;fieldlist&gt)<br>
*<br>
*       Drop Cache -  <br>
*       drop cache &lt;cache&gt;<br>
*<br>
*       Create Cache -  <br>
*       create cache &lt;cache&gt;<br>
*<br>
*       Backup Cache -  <br>
*       backup cache &lt;cache&gt; into &lt;literal filename&gt;<br>
*<br>
*       Restore Cache -  <br>
*       restore cache &lt;cache&gt; from &lt;literal filename&gt;<br>
*<br>
*       source commands from a file -  <br>
*       source &lt;literal filename&gt;<br>
*<br>
* <br>
**/
public class CoherenceQuery

    {
    /**
    * Normal select star query.
    */    
    public static final int FUNCTION_SELECT_STAR = 0;
    /**
    * Select distinct form of query.
    */
    public static final int FUNCTION_SELECT_DISTINCT = 1;
    /**
    * Coherence Reduction based select projection (field list).
    */
    public static final int FUNCTION_SELECT_PROJECTION = 2;
    /**
    * Coherence EntryAggregator based select projection .
    */
    public static final int FUNCTION_SELECT_AGGREGATION = 3;
    /**
    * Update statement.
    */
    public static final int FUNCTION_UPDATE = 4;
    /**
    * Delete statement.
    */
    public static final int FUNCTION_DELETE = 5;
    /**
    * Create an index.
    */
    public static final int FUNCTION_CREATE_INDEX = 6;
    /**
    * Drop an index.
    */
    public static final int FUNCTION_DROP_INDEX = 7;
    /**
    * Drop a cache
    */
    public static final int FUNCTION_DROP_CACHE = 8;
    /**
    * Insert statement.
    */
    public static final int FUNCTION_INSERT = 9;
    /**
    * Create a cache.
    */
    public static final int FUNCTION_CREATE_CACHE = 10;
    /**
    * Backup a cache into a file.
    */
    public static final int FUNCTION_BACKUP_CACHE = 11;
    /**
    * Restore a cache from a file.
    */
    public static final int FUNCTION_RESTORE_CACHE = 12;
    /**
    * Source a File containing commands.
    */
    public static final int FUNCTION_SOURCE_FILE = 13;
    
    /**
    * Default constructor, doesn't validate cache names.
    */
    public  CoherenceQuery()
        {
        // Cache names are not checked, so sanityCheck accepts any name.
        this(false);
        }
    
    /**
    * Make a query engine.
    * 
    * @param fValidateCache true to check cache names
    */
    public CoherenceQuery( boolean fValidateCache)
        {
        // When set, sanityCheck contacts the cluster to confirm that the named cache exists.
        m_fValidateCache = fValidateCache;
        }
    
    /**
    * Build an executable form from an operation tree.
    * 
    * @param sn the sqlNODE
    * 
    * @return true on success
    */
    public boolean build(NodeTerm sn)
        {
        // This delegates with no positional parameters and an empty binding map.
        return build( sn,new Object[0]);
        }

    /**
    * Build an executable form from an operation tree.
    * 
    * @param sn the Operation Tree
    * @param env the substitution parameters
    * 
    * @return true on success
    */
    public boolean build(NodeTerm sn, Object[] env )
        {
        return build(sn,env,new HashMap());
        }
    

    /**
    * Build an executable form from an operation tree and a variable environment.
    * 
    * @param sn the sqlNode
    * @param mapBinding the variable substitution map
    * 
    * @return true on success
    */
    public boolean build(NodeTerm sn, Map mapBinding )
        {
        return build(sn,new Object[0],mapBinding);
        }
    

    /**
    * Build an executable form from an operation tree and a variable environment.
    * 
    * @param sn the sqlNode
    * @param env the substitution parameters
    * @param mapBinding the variable substitution map
    * 
    * @return true on success
    */
    public boolean build(NodeTerm sn, Object[] env, Map mapBinding)
        {
        // The parameters and bindings are stored before any branch runs, so every later builder in
        // this call sees the same environment.
        m_env               = env;
        m_bindingEnv        = mapBinding;

        // These are cleared on each build so a reused engine never carries a filter, where clause
        // or extractor over from an earlier statement.
        m_filter            = null;
        m_where             = null;
        m_extractor         = null;

        if( sn.getFunctor().equals("sqlSelectNode"))
            {
            m_table= getTable(sn);
            m_alias = getAlias(sn);
            m_where = getWhere(sn);
            if (m_where != null)
                {
                FilterBuilder fm = new FilterBuilder();
                fm.setAlias(m_alias);
                // The select, update and delete branches each pass the binding map.
                m_filter = fm.makeFilter(m_where,env,mapBinding);
                }
            else
                m_filter                = new AlwaysFilter();
            m_fields = getFields(sn);
            // group by is in pattern form 
            m_groupBy = getGroupBy(sn);        
            m_isDistinct = getIsDestinct(sn);
           
            if( m_groupBy != null)
                {
                // A group by with no field list is rejected before the heads are compared, because
                // the casts below assume both terms are present.
                if( m_fields == null)
                    {
                    m_error = "must have fields for group by to make sense";
                    return(false);
                    }
                
                // Group by needs the leading select fields to equal the group-by fields in order.
                // For example, "select a, b, sum(c) ... group by a, b" matches, but "group by b,
                // a" does not.
                if( !headsMatch((NodeTerm)m_fields,(NodeTerm)m_groupBy))
                    {
                    m_error = "group by fields must match head of select list";
                    return(false);
                    }
                }
            
            // use shortcut if star or the alias alone is selected
            if( m_fields.termEqual( Terms. newTerm("fieldList",AtomicTerm.createString("*"))) 
                || m_alias != null && m_fields.termEqual( Terms. newTerm("fieldList",AtomicTerm.createString(m_alias))) )
                {
                m_execution = FUNCTION_SELECT_STAR;
                }
            else
                {       
                SelectListMaker transformer = new SelectListMaker(env);
                transformer.setAlias(m_alias);

                transformer.makeSelects((NodeTerm)m_fields);
                // If the select list has no function calls, it becomes a distinct-values
                // aggregator or a reduction projection. Any call such as count() or sum(f)
                // switches the whole list to an entry aggregator.
                if( transformer.hasCalls() == false )
                    {
                    if( m_isDistinct)
                        {
                        m_aggregator = transformer.getDistinctValues();
                        m_execution = FUNCTION_SELECT_DISTINCT;
                        }
                    else
                        {
                        m_aggregator = transformer.getResultsAsReduction();
                        m_execution = FUNCTION_SELECT_PROJECTION;
                        }
                    }
                else
                    {
                    m_aggregator = transformer.getResultsAsEntryAggregator();
                    m_execution = FUNCTION_SELECT_AGGREGATION;
                    }
                }
            return(true);
            }
        else if( sn.getFunctor().equals("sqlUpdateNode"))
            {
            m_table= getTable(sn);
            m_alias = getAlias(sn);

            m_where = getWhere(sn);
            if (m_where != null)
                {
                FilterBuilder fm = new FilterBuilder();
                fm.setAlias(m_alias);
                m_filter = fm.makeFilter(m_where,env,mapBinding);
                }
            else
                m_filter                = new AlwaysFilter();
            m_setList = getSetList(sn);

            UpdateSetListMaker transformer = new UpdateSetListMaker(env);
            // The set list is turned into one entry processor. Any exception while building it
            // becomes the error text and makes build fail, not throw.
            transformer.setExtendedLanguage(m_fExtendedLanguage);
            transformer.setAlias(m_alias);            
            try
                {
                m_entryProcessor = transformer.makeSetList((NodeTerm)m_setList);
                }
            catch (Exception e)
                {
                m_error = e.getMessage();
                return(false);
                }
            
            m_execution = FUNCTION_UPDATE;
            return(true);
            }
        else if( sn.getFunctor().equals("sqlDeleteNode"))
            {
            m_table= getTable(sn);
            m_alias = getAlias(sn);
            m_where = getWhere(sn);
            if (m_where != null)
                {
                FilterBuilder fm = new FilterBuilder();
                fm.setAlias(m_alias);
                m_filter = fm.makeFilter(m_where,env,mapBinding);
                }
            else
                m_filter                = new AlwaysFilter();
            // The where filter is already applied by invokeAll in execute. The processor itself
            // therefore removes every entry it is handed unconditionally.
            m_entryProcessor = new ConditionalRemove(AlwaysFilter.INSTANCE);
            m_execution = FUNCTION_DELETE;
            return(true);
            }
        else if( sn.getFunctor().equals("sqlCreateIndexNode"))
            {
            m_table= getTable(sn);
            m_extractor = getExtractor(sn);

            if( m_extractor !=null)
                {
                SelectListMaker transformer = new SelectListMaker(env);

                transformer.makeSelects((NodeTerm)m_extractor);
                // All extractors in the list are combined into a single ValueExtractor, which is
                // used as the index key.
                m_valueExtractor = transformer.getResultsAsValueExtractor();
                m_execution = FUNCTION_CREATE_INDEX;
                return(true);
                }
            else
                {
                m_error = "ValueExtractor(s) needed for create index";
                }
            return(false);
            }
        else if( sn.getFunctor().equals("sqlDropIndexNode"))
            {
            m_table= getTable(sn);
            m_extractor = getExtractor(sn);

            if( m_extractor !=null)
                {
                SelectListMaker transformer = new SelectListMaker(env);

                transformer.makeSelects((NodeTerm)m_extractor);
                // Dropping an index must produce an extractor equal to the one used to create it,
                // otherwise removeIndex finds nothing to remove.
                m_valueExtractor = transformer.getResultsAsValueExtractor();
                m_execution = FUNCTION_DROP_INDEX;
                return(true);
                }
            else
                {
                m_error = "ValueExtractor(s) needed for droping index";
                }
            return(false);
            }
        else if( sn.getFunctor().equals("sqlDropCacheNode"))
            {
            m_table= getTable(sn);
            // Drop cache fails to build only when no cache name was parsed.
            if( m_table !=null)
                {
                m_execution = FUNCTION_DROP_CACHE;
                return(true);
                }
            else
                {
                m_error = "Cache name needed for droping cache";
                }
            return(false);
            }
        else if( sn.getFunctor().equals("sqlInsertNode"))
            {
            m_table= getTable(sn);
            m_alias = getAlias(sn);
            Term key = getInsertKey(sn);
            Term value = getInsertValue(sn);

            if( m_table !=null )
                {
                // An insert with no value clause stores a null literal. In that case the key must
                // be given explicitly, because getKey cannot be invoked on null.
                if( value == null)
                    {
                    // no value given, insert a null literal
                    value =  Terms.newTerm("literal",AtomicTerm.createNull());
                    }
                
                // pass off to update analyzer
                UpdateSetListMaker transformer = new UpdateSetListMaker(env);
                // The insert transformer gets the extended-language flag but no alias, unlike the
                // update transformer.
                transformer.setExtendedLanguage(m_fExtendedLanguage);
                try
                    {
                    m_insertValue = transformer.makeObject((NodeTerm)value);
                    }
                catch (Exception ex)
                    {
                    m_error = "Error creating object: " + ex.getMessage();
                    return(false);
                    }
                // make the key
                if (key == null)
                    {
                    try
                        {
                        // With no explicit key, the key comes from the value's public getKey
                        // method, called reflectively with no arguments.
                        m_insertKey = ClassHelper.invoke(m_insertValue,"getKey",new Object[0]);
                        }
                    catch(NoSuchMethodException exc)
                        {
                        // A missing getKey method and a null value report different messages, so
                        // the user can tell which case applied.
                        if( m_insertValue != null)
                            {
                            m_error = "No key specified and Missing or inaccessible method: "
                                      +m_insertValue.getClass().getName() + ".getKey()!";
                            }
                        else
                            m_error = "No key specified!";
                        return(false);
                        }
                    catch(Exception ex)
                        {
                        m_error = ex.getMessage();
                        return(false);
                        }
                    }
                else
                    {
                    try
                        {
                        // The key expression is built with the already-created value available, so
                        // the key may be derived from that value.
                        m_insertKey = transformer.makeObjectForKey((NodeTerm)key,m_insertValue);
                        }
                    catch (Exception ex)
                        {
                        m_error = ex.getMessage();
                        return(false);
                        }
                    }
                m_execution = FUNCTION_INSERT;
                return(true);                
                }
            else
                {
                m_error = "Malformed insert statment!";
                return(false);
                }
            }
        else if( sn.getFunctor().equals("sqlCreateCacheNode"))
            {
            m_table= getTable(sn);
            if( m_table !=null)
                {
                m_execution = FUNCTION_CREATE_CACHE;
                return(true);
                }
            else
                {
                m_error = "Cache name needed for creating cache";
                }
            return(false);
            }
        else if( sn.getFunctor().equals("sqlBackupCacheNode"))
            {
            m_table= getTable(sn);
            if( m_table ==null)
                {
                m_error = "Cache name needed for backing up cache";
                return(false);
                }
            // The file name is checked only after the cache name, so a statement missing both
            // reports the cache error.
            m_file = getFile(sn);
            if( m_file !=null)
                {
                m_execution = FUNCTION_BACKUP_CACHE;
                return(true);
                }
            else
                {
                m_error = "File name needed for backing up cache";
                }
            return(false);
            }
        else if( sn.getFunctor().equals("sqlRestoreCacheNode"))
            {
            m_table= getTable(sn);
            if( m_table ==null)
                {
                m_error = "Cache name needed for restoring  cache";
                return(false);
                }
            m_file = getFile(sn);
            if( m_file !=null)
                {
                m_execution = FUNCTION_RESTORE_CACHE;
                return(true);
                }
            else
                {
                m_error = "File name needed for restoring cache";
                }
            return(false);
            }
        else if( sn.getFunctor().equals("sqlSourceNode"))
            {
            // Sourcing needs no cache name; only the file attribute is read.
            m_file = getFile(sn);
            if( m_file !=null)
                {
                m_execution = FUNCTION_SOURCE_FILE;
                return(true);
                }
            else
                {
                m_error = "File name needed for sourcing";
                }
            return(false);
            }

        // Any functor not listed above leaves the execution type unchanged and reports this error.
        m_error = "unknown translation tree";
        return(false);
        }

    /**
    * Execute a query.
    */
    public Object execute()
        {
        return execute( null,false);
        }

    /**
    * Execute a query.
    */
    public Object execute( PrintWriter out,boolean fTrace)
        {
        Map results;
        Object rc;


        // The error is reset so that a message from build or an earlier execute is not reported
        // for this run.
        m_error = null;
        RandomAccessFile fos = null;
        switch(m_execution)
            {
            case FUNCTION_SELECT_STAR:
                {                   
                // use plain Coherence     
  
                Base.getContextClassLoader();

                // The context class loader is fetched before the cache lookup. Its return value is
                // not used.
                rc = CacheFactory.getCache(m_table).entrySet(m_filter);
                }
                break;

            case FUNCTION_SELECT_DISTINCT:
                rc = CacheFactory.getCache(m_table).aggregate(m_filter,m_aggregator); 
                break;

            // needs list of fields
            case FUNCTION_SELECT_PROJECTION:
                // use Coherence Reduction aggregator   
                rc = CacheFactory.getCache(m_table).aggregate(m_filter,m_aggregator);
                break;

            case FUNCTION_SELECT_AGGREGATION:
                rc = CacheFactory.getCache(m_table).aggregate(m_filter,m_aggregator); 
                break;

            case FUNCTION_UPDATE:
                results =  CacheFactory.getCache(m_table).invokeAll(m_filter,m_entryProcessor);
                rc = results;
                break;

            case FUNCTION_DELETE:
                results =  CacheFactory.getCache(m_table).invokeAll(m_filter,m_entryProcessor);
                // Delete returns the entry set of the invokeAll result map, while update returns
                // the map itself. Callers must handle both shapes.
                rc = results.entrySet();
                break;

            case FUNCTION_CREATE_INDEX:
                // The index is created as ordered (true) with no comparator, so natural ordering
                // applies. showPlan prints the same arguments.
                CacheFactory.getCache(m_table).addIndex(m_valueExtractor,true,null);
                rc = null;
                break;

            case FUNCTION_DROP_INDEX:
                CacheFactory.getCache(m_table).removeIndex(m_valueExtractor);
                rc = null;
                break;

            case FUNCTION_DROP_CACHE:
                // destroy removes the cache across the cluster, not just this local reference.
                CacheFactory.getCache(m_table).destroy();
                rc = null;
                break;

            case FUNCTION_INSERT:
                // put returns the value previously mapped to the key, or null if there was none.
                Object old = CacheFactory.getCache(m_table).put(m_insertKey,m_insertValue);
                // return the previous value of the entry
                rc = old;
                break;

            case FUNCTION_CREATE_CACHE:
                // Looking the cache up is what creates it. No other action is needed, and the
                // result is null.
                CacheFactory.getCache(m_table);
                rc = null;
                break;

            case FUNCTION_BACKUP_CACHE:
                try
                    {
                    fos = null;
                    DataOutput outstream;
                    fos = new RandomAccessFile( new File(m_file),"rw");
                    outstream = fos;
                    NamedCache cache= CacheFactory.getCache(m_table);

                    Serializer ser = cache.getCacheService().getSerializer();
                    // Under POF serialization, the raw file stream is wrapped in a POF writer so
                    // the map is written with the cache service's own serializer. Restore must
                    // wrap its stream the same way to read the file back.
                    if( ser instanceof PofContext)
                        outstream = new PofOutputStream(new PofBufferWriter(new WrapperBufferOutput(outstream),(PofContext)ser));
                    // The whole cache, as seen through the NamedCache map view, is written in one
                    // call.
                    ExternalizableHelper.writeMap(outstream,cache);
                    }
                catch (IOException ex)
                    {
                    m_error = "IOException";
                    System.err.println("\n"+ ex);
                    // The error text is set and printed first, then the exception is rethrown
                    // wrapped. The finally block still closes the file.
                    throw new RuntimeException("Error in BACKUP",ex);
                    }
                finally
                    {
                    // The stream is closed here even if writing failed. A failure while closing is
                    // only recorded and printed, and does not hide the outcome of the write.
                    if( fos != null)
                        try
                            {
                            fos.close();
                            }
                        catch (IOException ex)
                            {
                            m_error = "IOException";
                            System.err.println("\n"+ ex);
                            }
                    }
                rc = null;
                break;

            case FUNCTION_RESTORE_CACHE:
                try
                    {
                    fos = null;
                    DataInput in;
                    // The backup file is opened read-only (a missing file is an error, not a new
                    // empty file), then read from its start.
                    fos = new RandomAccessFile( new File(m_file),"r");
                    in = fos;
                    NamedCache cache= CacheFactory.getCache(m_table);
                    Serializer ser = cache.getCacheService().getSerializer();
                    if( ser instanceof PofContext)
                        in = new PofInputStream(new PofBufferReader(new WrapperBufferInput(in),(PofContext)ser));
                    // no class loader specified!
                    ExternalizableHelper.readMap(in,cache,null);
                    }
                catch (IOException ex)
                    {
                    m_error = "IOException";
                    System.err.println("\n"+ ex);
                    throw new RuntimeException("Error in RESTORE",ex);
                    }
                finally
                    {
                    if( fos != null)
                        try
                            {
                            fos.close();
                            }
                        catch (IOException ex)
                            {
                            m_error = "IOException";
                            System.err.println("\n"+ ex);
                            }
                    }
                rc = null;
                break;
            case FUNCTION_SOURCE_FILE:
                rc = source(m_file,out,fTrace);
                break;
            // An engine that was never built, or whose build failed before an execution type was
            // set, does nothing and returns null.
            default:
                rc = null;
                break;
            }            
        return rc;
        }
    
    
    /**
    * Sanity checking for query.
    * 
    * @return true on success
    */
    public boolean sanityCheck()
        {    
        boolean rc = false;
        switch(m_execution)
            {
            case FUNCTION_SELECT_STAR:
            case FUNCTION_SELECT_DISTINCT:
            case FUNCTION_SELECT_PROJECTION:
            case FUNCTION_SELECT_AGGREGATION: 
            case FUNCTION_UPDATE:
            case FUNCTION_DELETE:
            case FUNCTION_CREATE_INDEX:
            case FUNCTION_DROP_INDEX:
            case FUNCTION_INSERT:
            case FUNCTION_DROP_CACHE:
            case FUNCTION_BACKUP_CACHE:
            case FUNCTION_RESTORE_CACHE:
                // All commands that name an existing cache are checked against the cluster's cache
                // names. Create cache and source are always allowed, because their target need not
                // exist yet.
                rc = testCacheName(m_table);
                break;
            case FUNCTION_CREATE_CACHE:
            case FUNCTION_SOURCE_FILE:
                rc = true;
                break;
            default:
                // The -1 initial state, meaning no successful build, reaches this branch.
                m_error = "unknown execution state!";
                rc = false;
            }
        return rc;
        }

    /**
    * Show the compiled query plan.
    * 
    */
    public void showPlan(PrintWriter out)
        {
        // A null writer means no plan is printed. An unbuilt engine prints nothing either, since
        // no case matches.
        if( out != null)
            {
            switch(m_execution)
                {       
                case FUNCTION_SELECT_STAR:
                    out.println("CacheFactory.getCache(\""+m_table+"\").entrySet("+m_filter+")");
                    break;
                case FUNCTION_SELECT_DISTINCT:
                    out.println("CacheFactory.getCache(\""+m_table+"\").aggregate("+m_filter+", "+ m_aggregator+")");
                    break;
                case FUNCTION_SELECT_PROJECTION:
                    out.println("CacheFactory.getCache(\""+m_table+"\").aggregate("+m_filter+", "+ m_aggregator+")");
                    break;
                case FUNCTION_SELECT_AGGREGATION:
                    String cn = "";
                    // The aggregator class name is prefixed in the plan only for group and
                    // composite aggregators, so the printed plan shows which one was built.
                    if( m_aggregator instanceof GroupAggregator)
                        cn="GroupAggregator.";
                    else if( m_aggregator instanceof CompositeAggregator)
                        cn="CompositeAggregator.";
                    out.println("CacheFactory.getCache(\""+m_table+"\").aggregate("+m_filter+", "+ cn+m_aggregator+")");
                    break;
                case FUNCTION_UPDATE:
                    out.println("CacheFactory.getCache(\""+m_table+"\").invokeAll("+m_filter+",\n"+ m_entryProcessor +")");
                    break;
                case FUNCTION_DELETE:
                    out.println("CacheFactory.getCache(\""+m_table+"\").invokeAll("+m_filter+", "+ m_entryProcessor +")");
                    break;
                case FUNCTION_CREATE_INDEX:
                    out.println("CacheFactory.getCache(\""+m_table+"\").addIndex("+m_valueExtractor+", true, null)");
                    break;
                case FUNCTION_DROP_INDEX:
                    out.println("CacheFactory.getCache(\""+m_table+"\").removeIndex("+m_valueExtractor+")");
                    break;
                case FUNCTION_DROP_CACHE:
                    out.println("CacheFactory.getCache(\""+m_table+"\").destroy()");
                    break;
                case FUNCTION_INSERT:
                    out.println("CacheFactory.getCache(\""+m_table+"\").put("+m_insertKey +", "+m_insertValue +")");
                    break;
                case FUNCTION_CREATE_CACHE:
                    out.println("CacheFactory.getCache(\""+m_table+"\")");
                    break;
                case FUNCTION_BACKUP_CACHE:
                    // The plan text shows the call shape that execute uses. The POF wrapping is
                    // not shown in it.
                    out.println("ExternalizableHelper.writeMap(new RandomAccessFile(new File(\""+
                            m_file+"\"),\"rw\"),CacheFactory.getCache(\""+m_table+"\"))");
                    break;
                case FUNCTION_RESTORE_CACHE:
                    out.println("ExternalizableHelper.readMap(new RandomAccessFile(new File(\""+
                            m_file+"\"),\"r\"),CacheFactory.getCache(\""+m_table+"\"),null)");
                    break;
                 case FUNCTION_SOURCE_FILE:
                    out.println("source(\""+m_file+"\")");
                    break;
                }
            }
        }

    /**
    * Return the error string.
    * 
    * @return the error string
    */
    public String getErrorString()
        {
        return m_error;
        }

    /**
    * Return the execution function.
    * 
    * @return the execution function
    */
    public int getFunction()
        {
        return m_execution;
        }

    /**
    * Return the terms string value or null non string.
    * 
    * @param t the term to test
    * 
    * @return null or the string value of a string atomic term
    */
    protected String atomicStringValueOf(Term t)
        {
        // Only atomic terms yield a string. A node term or a missing attribute gives null, and the
        // branches in build treat that as "not supplied".
        return t==null?null:
               t.isAtom()?((AtomicTerm)t).getValue():null;
        }

    
    /**
    * Return a table constant term.
    * 
    * @param sn the parse output tree
    * 
    * @return a table constant term
    */
    protected String getTable(NodeTerm sn)
        {
        return atomicStringValueOf(sn.findAttribute("from"));
        }

    /**
    * Return the cache name alias.
    * 
    * @param sn the parse output tree
    * 
    * @return the alias or null
    */
    protected String getAlias(NodeTerm sn)
        {
        return atomicStringValueOf(sn.findAttribute("alias"));
        }
    /**
    * Return the file name.
    * 
    * @param sn the parse output tree
    * 
    * @return the file name as a string
    */
    protected String getFile(NodeTerm sn)
        {
        return atomicStringValueOf(sn.findAttribute("file"));
        }
    /**
    * Return the distinct attribute from a select.
    * 
    * @param sn the parse output tree
    * 
    * @return the distinct attribute from a select
    */
    protected boolean getIsDestinct(NodeTerm sn)
        {
        String dist = atomicStringValueOf(sn.findAttribute("isDistinct"));
        // Distinct is on only when the attribute is the exact string "true". If it is missing or
        // has any other text, it is off.
        return dist!=null&&dist.equals("true");
        }
    
    /**
    * Return the where clause predicate or null if there is none.
    * 
    * @param sn the parse output tree
    */
    protected NodeTerm getWhere(NodeTerm sn)
        {
        Term t= sn.findChild("whereClause");
        // A where clause holds exactly one predicate term. Any other child count is treated as
        // having no where clause, which leads to an AlwaysFilter.
        return t==null?null:t.length()==1?(NodeTerm)t.termAt(1):null;
        }
    
    /**
    * Return a fieldList.
    * 
    * @param sn the parse output tree
    */
    protected Term getFields(NodeTerm sn)
        {
        return sn.findChild("fieldList");
        }

    /**
    * Return the key for inserts.
    * 
    * @param sn the parse output tree
    */
    protected Term getInsertKey(NodeTerm sn)
        {
        return sn.findAttribute("key");
        }

    /**
    * Return the value object for inserts.
    * 
    * @param sn the parse output tree
    */
    protected Term getInsertValue(NodeTerm sn)
        {
        return sn.findAttribute("value");
        }

    /**
    * Return a groupBy or null.
    * 
    * @param sn the parse output tree
    */
    protected Term getGroupBy(NodeTerm sn)
        {
        Term t = sn.findChild("groupBy");
        // An empty groupBy child counts the same as having none, so plain selects are not checked
        // against the group-by rule.
        return t==null?null:t.length()==0?null:t;
        }
    
    /**
    * Return a setList.
    * 
    * @param sn the parse output tree
    */
    protected Term getSetList(NodeTerm sn)
        {
        return sn.findChild("setList");
        }

    /**
    * Return the extractor term for index statements.
    * 
    * @param sn the parse output tree
    */
    protected Term getExtractor(NodeTerm sn)
        {
        return sn.findChild("extractor");
        }
    
    /**
    * A convenience function to make sure return field match group by clause.
    * 
    * @param fieldList the field list terms
    * @param groupBy the group by terms
    * 
    * @return true if the fields match the group by
    */
    protected boolean headsMatch( NodeTerm fieldList, NodeTerm groupBy)
        {
        // The comparison runs on the group-by term, checking that its children equal the leading
        // children of the field list.
        return (groupBy.headChildrenTermEqual(fieldList));
        }

    public void setExtendedLanguage(boolean extendedLanguage)
        {
        // This must be set before build or source to take effect, because the transformers and
        // token table read it then.
        m_fExtendedLanguage = extendedLanguage;
        }
    
    /**
    * Test a cache name for legality and error out if required.
    * 
    * @param name the name to test
    * 
    * @return true if the cache is defined, false if it does not exist
    */
    protected boolean testCacheName(String name)
        {
        // With validation off, every name passes without contacting the cluster.
        if( m_fValidateCache)
            {
            // Only distributed cache services are searched. A cache that exists only in a
            // replicated or local service is reported as missing.
            Cluster cluster = CacheFactory.ensureCluster();
            Enumeration enumSvcName = cluster.getServiceNames();
            while( enumSvcName.hasMoreElements())
                {
                String svcName = (String) enumSvcName.nextElement();
                Service svc = cluster.getService(svcName);
                if( svc instanceof DistributedCacheService)
                    {
                    DistributedCacheService dcs =     (DistributedCacheService) svc;

                    Enumeration enumCacheName = dcs.getCacheNames();
                    while( enumCacheName.hasMoreElements())
                        {
                        String cacheName = (String) enumCacheName.nextElement();
                        // The match is exact and case-sensitive. The first distributed service
                        // that knows the name ends the search.
                        if( cacheName.equals(name))
                            return true;
                        }
                    }
                }
            m_error = "cache "+name+" does not exist!";
            return false;
            }
        return true;
        }
    
    /**
    * Output a line of text with possible tracing.
    * 
    * @param line the line to trace
    * @param out the output stream or null
    * @param fTrace true to output a line of text
    */
    protected void  traceout( String line, PrintWriter out, boolean fTrace)
        {
        // A line is printed only when tracing is on and a writer was supplied.
        if( fTrace && out != null)
            out.println(line);
        }
    /**
    * Source a file by parsing and executing the file.
    * 
    * @param fn the file name
    * @param out the output stream
    * @param fTrace true to output a line of text to the output stream
    * 
    * @return the result of the last successfully built command
    */
    protected Object source( String fn,PrintWriter out,boolean fTrace)
        {
         Object results = null;
         // A null or empty file name is not an error here. It simply yields a null result with no
         // error set.
         if(fn == null || fn.length() == 0)
          results = null;
         else
           {
            Reader reader;
            try
              {
                reader = new BufferedReader(new FileReader(fn));
              }
                catch(FileNotFoundException ex)
                {
                // A missing file records the error and returns null without raising an exception.
                m_error = "file not found " + fn;
                traceout(m_error, out, fTrace);
                return null;
                }
              TokenTable tokens;
              // The extended token table must match the flag used by this engine. Otherwise a file
              // would be parsed with a different grammar than statements typed directly.
              if(m_fExtendedLanguage)
                  tokens = CoherenceQueryLanguage.getSqlTokenTable(true);
              else
                  tokens = CoherenceQueryLanguage.sqlTokenTable();
              SQLOPParser parser = new SQLOPParser(reader, tokens);
	      do
                {
                Term parsed = parser.parse();
                traceout("\nParsed: " + parsed, out, fTrace);
                // Each sourced statement is built by a fresh engine with cache validation off. Its
                // filter, processor and error state therefore never mix with this engine's fields.
                // Only the extended-language flag is carried over.
                CoherenceQuery query = new CoherenceQuery(false);
                query.setExtendedLanguage(m_fExtendedLanguage);
                if(query.build((NodeTerm)parsed))
                  {
                  if(fTrace)
                      query.showPlan(out);
                  // The value returned for the whole file is the result of the last statement that
                  // built. A statement that fails to build records its error but does not stop the
                  // following statements from running.
                  results = query.execute(out, fTrace);
                  }
                else
                  {
                  // The error recorded here is overwritten by each later failing statement, so
                  // after sourcing only the last build error is visible through getErrorString.
                  m_error = "Error: " + query.getErrorString();
                  traceout(m_error, out, fTrace);
                  }
                // Each statement in a sourced file ends with an optional semicolon. Skipping it
                // here keeps the scanner on the next statement, and the loop ends only when the
                // scanner reports the end of input.
                parser.getScanner().advanceWhenMatching(";");
              } while(!parser.getScanner().isEnd());
         
          }
        return results;
        }
    
    /**
    * The execution type.
    */
    private int m_execution = -1;   // which execution state 
    /**
    * The error string.
    */
    private String m_error = null;
    /**
    * true to validate cache names.
    */
    private boolean m_fValidateCache   = false;
    /**
    * The table cache name.
    */
    private String m_table;
    /**
    * The cache name alias if any.
    */
    private String m_alias;
    /**
    * A Coherence filter (targets the query!).
    */
    private Filter m_filter;
    /**
    * The entry processor (if any).
    */
    private InvocableMap.EntryProcessor m_entryProcessor;

    /**
    * The entry aggregator (if any).
    */
    private InvocableMap.EntryAggregator m_aggregator;
    /**
    * The environment as an array.
    */
    private Object[] m_env             = new Object[0];

    /**
    * The binding environment as a map.
    */
    private Map m_bindingEnv           = new HashMap();
    /**
    * The insert key (if any).
    */
    private Object m_insertKey;

    /**
    * The insert value (if any).
    */
    private Object m_insertValue;
    
    /**
    * The where statement as parsed.
    */
    private NodeTerm m_where;

    /**
    * The set list statement as parsed.
    */
    private Term m_setList;

    /**
    * The extractor statement as parsed.
    */
    private Term m_extractor;
    
    /**
    * The group by statement as parsed.
    */
    private Term m_groupBy;

    /**
    * The field list as parsed.
    */
    private Term m_fields;
    
    /**
    * The valueExtractor (if any).
    */
    private ValueExtractor m_valueExtractor;

    /**
    * The file used for backup, restore or source.
    */
    private String m_file;
    /**
    * The distinct (if any).
    */
    private boolean m_isDistinct;

    /**
    * True to use the extended language.
    */
    private boolean m_fExtendedLanguage = false;
    }
