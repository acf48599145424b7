package com.tangosol.net;

import com.tangosol.net.cache.LocalCache;
import com.tangosol.net.cache.ReadWriteBackingMap;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.SimpleParser;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Base;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Makes the caches that a cache configuration describes. The configuration maps cache names
 * (exactly, or by a prefix ending in '*') to schemes:
 * <ul>
 * <li>distributed-scheme: a cache of the DistributedCache service named by service-name; the
 *     scheme element is the service's configuration (partition-count, backup-count,
 *     thread-count, serializer, request-timeout ...), and its backing-map-scheme makes the maps
 *     that hold the data on each member;</li>
 * <li>local-scheme: a LocalCache (high-units, expiry-delay, unit-calculator FIXED or BINARY);</li>
 * <li>class-scheme: an instance of class-name, made with its init-params.</li>
 * </ul>
 * A scheme may take the elements of another through scheme-ref. In the resolved scheme, a text
 * "{name}" or "{name default}" is replaced by the cache mapping's init-param of that name (or
 * the cache name for "cache-name"; else the default); class-scheme parameters
 * "{manager-context}" and "{class-loader}" give the BackingMapManagerContext and ClassLoader.
 */
public class DefaultConfigurableCacheFactory
    {
    /**
    * Load the configuration that the system property names (a file or resource), else the
    * resource shipped with the library.
    */
    public DefaultConfigurableCacheFactory()
        {
        // Reads the configuration at once, so a missing or unreadable file throws from the
        // constructor.
        this(getConfigPath(), null);
        }

    /**
    * @param sPath  a file or class path resource holding the cache configuration
    */
    public DefaultConfigurableCacheFactory(String sPath)
        {
        this(sPath, null);
        }

    public DefaultConfigurableCacheFactory(String sPath, ClassLoader loader)
        {
        this(loadConfig(sPath, loader), loader);
        }

    public DefaultConfigurableCacheFactory(XmlElement xmlConfig, ClassLoader loader)
        {
        // A null configuration is refused here instead of failing at the first cache lookup.
        if (xmlConfig == null)
            {
            throw new IllegalArgumentException("no cache configuration");
            }
        m_xmlConfig = xmlConfig;
        m_loader    = loader;
        }

    public XmlElement getConfig()
        {
        return m_xmlConfig;
        }

    public ClassLoader getConfigClassLoader()
        {
        // Looked up on each call, so a factory made without a loader follows Base's context loader
        // as it changes.
        ClassLoader loader = m_loader;
        return loader == null ? Base.getContextClassLoader() : loader;
        }

    // ----- caches --------------------------------------------------------

    /**
    * Return the cache of that name, starting the cluster and its service first when needed.
    */
    public NamedCache ensureCache(String sCacheName, ClassLoader loader)
        {
        // Null and empty names are refused before the mapping search. An empty name would
        // otherwise match a bare "*" pattern.
        if (sCacheName == null || sCacheName.length() == 0)
            {
            throw new IllegalArgumentException("no cache name");
            }
        if (loader == null)
            {
            loader = getConfigClassLoader();
            }

        // The mapping is found first, then the scheme with its refs and macros resolved, then the
        // type is checked. Only a distributed-scheme runs caches here. Local and class schemes
        // only serve as backing maps.
        CacheInfo  info      = findSchemeMapping(sCacheName);
        XmlElement xmlScheme = resolveScheme(info);
        int        nType     = translateSchemeType(xmlScheme.getName());
        if (nType != SCHEME_DISTRIBUTED)
            {
            throw new IllegalArgumentException("cache \"" + sCacheName + "\" maps to a "
                + xmlScheme.getName() + ", which is not a cache service scheme");
            }
        // The service gets the cache by its own name. The service's Manager maps that name again
        // when it makes the backing map.
        return ensureService(xmlScheme).ensureCache(sCacheName, loader);
        }

    /**
    * Return the running cache service of a service scheme: the cluster is started, the
    * service made (Cluster.ensureService), given a backing map manager, configured with the
    * operational configuration's settings for its type overlaid with the scheme's, and
    * started.
    */
    public CacheService ensureService(XmlElement xmlScheme)
        {
        // Checked again because this method is public and may be given any scheme.
        int nType = translateSchemeType(xmlScheme.getName());
        if (nType != SCHEME_DISTRIBUTED)
            {
            throw new IllegalArgumentException("not a service scheme: " + xmlScheme.getName());
            }

        String sType    = SERVICE_TYPE_DISTRIBUTED;
        String sService = xmlScheme.getSafeElement("service-name").getString(sType);
        // A service-name that is present but empty also falls back to the type name.
        if (sService.length() == 0)
            {
            sService = sType;
            }

        // The cluster is started before the factory lock is taken. So this thread never holds the
        // factory lock while it waits for CacheFactory's class lock.
        Cluster cluster = CacheFactory.ensureCluster();
        // Makes check, configure and start one step per factory, so two callers cannot configure
        // and start the same service twice.
        synchronized (this)
            {
            CacheService service = (CacheService) cluster.ensureService(sService, sType);
            if (!service.isRunning())
                {
                // A manager that is already set, by this factory or another, is kept.
                if (service.getBackingMapManager() == null)
                    {
                    service.setBackingMapManager(instantiateBackingMapManager(nType, xmlScheme));
                    }
                // Configure and start happen only while the service is not running. A running
                // service keeps the configuration it started with, even if a later scheme with the
                // same service-name differs.
                service.configure(mergeServiceConfig(cluster, sType, xmlScheme));
                service.start();
                }
            return service;
            }
        }

    /**
    * The operational configuration's init-params of the service type, overlaid by the
    * scheme's elements.
    */
    protected XmlElement mergeServiceConfig(Cluster cluster, String sType, XmlElement xmlScheme)
        {
        // Works on a clone, so the scheme's own elements win and the caller's element is left as
        // it was.
        XmlElement xmlMerged = (XmlElement) xmlScheme.clone();
        // The operational defaults can only be reached through the component cluster. Any other
        // Cluster gets the scheme's elements alone.
        if (cluster instanceof com.tangosol.coherence.component.net.Cluster)
            {
            XmlElement xmlDefault = (XmlElement) ((com.tangosol.coherence.component.net.Cluster) cluster)
                .getConfig().getServiceConfigMap().get(sType);
            if (xmlDefault != null)
                {
                for (Iterator iter = xmlDefault.getElementList().iterator(); iter.hasNext(); )
                    {
                    XmlElement xmlParam = (XmlElement) iter.next();
                    // Only top-level names the scheme lacks are added. Example: defaults
                    // thread-count 4 and request-timeout 30s with a scheme giving thread-count 8
                    // yield thread-count 8 and request-timeout 30s.
                    if (xmlMerged.getElement(xmlParam.getName()) == null)
                        {
                        xmlMerged.getElementList().add(xmlParam.clone());
                        }
                    }
                }
            }
        return xmlMerged;
        }

    // ----- the configuration ---------------------------------------------

    /**
    * Return the mapping of the cache name: the cache-mapping of that exact name, else the one
    * whose pattern "prefix*" has the longest prefix of the name.
    *
    * @throws IllegalArgumentException if no mapping matches
    */
    public CacheInfo findSchemeMapping(String sCacheName)
        {
        XmlElement xmlMatch = null;
        // Starts below 0 so that a bare "*" pattern, with a prefix of length 0, can still match.
        int        cchMatch = -1;
        for (Iterator iter = m_xmlConfig.getSafeElement("caching-scheme-mapping")
                .getElements("cache-mapping"); iter.hasNext(); )
            {
            XmlElement xmlMapping = (XmlElement) iter.next();
            String     sPattern   = xmlMapping.getSafeElement("cache-name").getString();
            // An exact name ends the search at once, whatever wildcard matched before it.
            if (sPattern.equals(sCacheName))
                {
                xmlMatch = xmlMapping;
                break;
                }
            if (sPattern.endsWith("*"))
                {
                String sPrefix = sPattern.substring(0, sPattern.length() - 1);
                // Only a strictly longer prefix replaces the current match. For "orders-eu", both
                // "orders-*" and "ord*" match, and "orders-*" (prefix length 7) is kept. Of two
                // equal prefixes, the one listed first stays.
                if (sCacheName.startsWith(sPrefix) && sPrefix.length() > cchMatch)
                    {
                    xmlMatch = xmlMapping;
                    cchMatch = sPrefix.length();
                    }
                }
            }
        if (xmlMatch == null)
            {
            throw new IllegalArgumentException("no scheme for cache \"" + sCacheName + '"');
            }

        // A repeated param-name keeps the last value listed.
        Map mapAttr = new HashMap();
        for (Iterator iter = xmlMatch.getSafeElement("init-params").getElements("init-param"); iter.hasNext(); )
            {
            XmlElement xmlParam = (XmlElement) iter.next();
            mapAttr.put(xmlParam.getSafeElement("param-name").getString(),
                        xmlParam.getSafeElement("param-value").getString());
            }
        return new CacheInfo(sCacheName, xmlMatch.getSafeElement("scheme-name").getString(), mapAttr);
        }

    /**
    * Return the scheme of the mapping with its scheme-refs followed and the mapping's
    * attributes (and the cache name) put in place of the "{name}" macros.
    */
    public XmlElement resolveScheme(CacheInfo info)
        {
        // Macros are replaced in the copy that findScheme returns, so each cache name gets its own
        // values.
        XmlElement xmlScheme = findScheme(info.getSchemeName());
        replaceMacros(xmlScheme, info);
        return xmlScheme;
        }

    /**
    * Return a copy of the scheme of that scheme-name, with the elements of the scheme it
    * refers to (scheme-ref) where it has none of its own.
    */
    public XmlElement findScheme(String sSchemeName)
        {
        // Only direct children of caching-schemes are searched, and the first with that
        // scheme-name wins.
        for (Iterator iter = m_xmlConfig.getSafeElement("caching-schemes").getElementList().iterator();
                iter.hasNext(); )
            {
            XmlElement xmlScheme = (XmlElement) iter.next();
            if (xmlScheme.getSafeElement("scheme-name").getString().equals(sSchemeName))
                {
                return resolveRef(xmlScheme, 0);
                }
            }
        throw new IllegalArgumentException("no scheme named \"" + sSchemeName + '"');
        }

    /**
    * Return a copy of the scheme with its scheme-ref (at any depth) followed.
    */
    protected XmlElement resolveRef(XmlElement xmlScheme, int cDepth)
        {
        // cDepth counts nested "-scheme" elements. More than 16 levels below the top scheme are
        // refused.
        if (cDepth > 16)
            {
            throw new IllegalArgumentException("scheme-ref loop at " + xmlScheme.getName());
            }
        XmlElement xmlCopy = new SimpleElement(xmlScheme.getName());
        for (Iterator iter = xmlScheme.getElementList().iterator(); iter.hasNext(); )
            {
            XmlElement xmlChild = (XmlElement) iter.next();
            // scheme-ref itself is not copied; it is followed below.
            if (xmlChild.getName().equals("scheme-ref"))
                {
                continue;
                }
            // Nested schemes, such as backing-map-scheme, are resolved too, so a scheme-ref inside
            // them is followed. All other elements are cloned as they are.
            XmlElement xmlSub = xmlChild.getName().endsWith("-scheme")
                ? resolveRef(xmlChild, cDepth + 1) : (XmlElement) xmlChild.clone();
            xmlCopy.getElementList().add(xmlSub);
            }

        String sRef = xmlScheme.getSafeElement("scheme-ref").getString();
        // The referring scheme's own elements win; only names it lacks are taken from the base.
        // Example: a base with high-units and expiry-delay, under a scheme with high-units, adds
        // only expiry-delay.
        if (sRef.length() > 0)
            {
            // findScheme fully resolves the base, including its own refs, before the merge.
            XmlElement xmlBase = findScheme(sRef);
            for (Iterator iter = xmlBase.getElementList().iterator(); iter.hasNext(); )
                {
                XmlElement xmlChild = (XmlElement) iter.next();
                if (xmlCopy.getElement(xmlChild.getName()) == null)
                    {
                    // Added without a clone, since findScheme returned a new copy.
                    xmlCopy.getElementList().add(xmlChild);
                    }
                }
            }
        return xmlCopy;
        }

    /**
    * Put the attributes in place of the "{name}" and "{name default}" macros, recursively.
    */
    protected void replaceMacros(XmlElement xml, CacheInfo info)
        {
        // Only a text that is wholly of the form "{...}" is a macro. A macro in the middle of
        // other text is left as it is.
        String s = xml.getString();
        if (s.startsWith("{") && s.endsWith("}"))
            {
            String sMacro   = s.substring(1, s.length() - 1).trim();
            int    of       = sMacro.indexOf(' ');
            String sName    = of < 0 ? sMacro : sMacro.substring(0, of);
            // Everything after the first space is the default. For example, "{size 1000}" gives
            // the name size and the default 1000.
            String sDefault = of < 0 ? null : sMacro.substring(of + 1).trim();
            // cache-name always takes the cache name, even when an init-param of that name exists.
            Object oValue   = sName.equals("cache-name") ? info.getCacheName() : info.getAttributes().get(sName);
            // With neither a value nor a default, the "{name}" text stays in place.
            if (oValue != null)
                {
                xml.setString(String.valueOf(oValue));
                }
            else if (sDefault != null)
                {
                xml.setString(sDefault);
                }
            }
        // Children are visited too, so macros in nested schemes and init-params are replaced.
        for (Iterator iter = xml.getElementList().iterator(); iter.hasNext(); )
            {
            replaceMacros((XmlElement) iter.next(), info);
            }
        }

    // ----- backing maps --------------------------------------------------

    /**
    * Return a new manager for the backing maps of a service of that scheme type.
    */
    protected BackingMapManager instantiateBackingMapManager(int nSchemeType, XmlElement xmlScheme)
        {
        // Every scheme type gets the same kind of Manager. The scheme is looked up again per cache
        // name each time a map is made.
        return new Manager();
        }

    /**
    * Return a new map that the scheme describes (local-scheme or class-scheme).
    */
    public Map configureBackingMap(CacheInfo info, XmlElement xmlScheme,
                                   BackingMapManagerContext context, ClassLoader loader)
        {
        switch (translateSchemeType(xmlScheme.getName()))
            {
            case SCHEME_LOCAL:
                {
                // high-units is capped at Integer.MAX_VALUE before the cast, so a size such as
                // "4g" becomes 2147483647 rather than a wrapped negative. A blank high-units or
                // expiry-delay gives 0.
                LocalCache cache = new LocalCache(
                    (int) Math.min(parseMemorySize(xmlScheme.getSafeElement("high-units").getString()),
                                   Integer.MAX_VALUE),
                    (int) parseTime(xmlScheme.getSafeElement("expiry-delay").getString()));
                // A missing or empty unit-calculator means FIXED, leaving the cache's own
                // calculator in place. Case is ignored.
                String sCalc = xmlScheme.getSafeElement("unit-calculator").getString("FIXED");
                if (sCalc.equalsIgnoreCase("BINARY"))
                    {
                    cache.setUnitCalculator(LocalCache.INSTANCE_BINARY);
                    }
                else if (!sCalc.equalsIgnoreCase("FIXED") && sCalc.length() > 0)
                    {
                    throw new IllegalArgumentException("unit-calculator " + sCalc);
                    }
                return cache;
                }

            case SCHEME_CLASS:
                {
                // The class must itself be a Map. Its constructor receives the scheme's
                // init-params.
                Object o = instantiateClass(xmlScheme, info, context, loader);
                if (!(o instanceof Map))
                    {
                    throw new IllegalArgumentException(o.getClass().getName() + " is not a Map");
                    }
                return (Map) o;
                }

            default:
                throw new IllegalArgumentException("not a backing map scheme: " + xmlScheme.getName());
            }
        }

    /**
    * Make an instance of the class-name through the public constructor that the init-params
    * (param-type, param-value) fit; "{manager-context}" and "{class-loader}" values give the
    * context and the loader.
    */
    protected Object instantiateClass(XmlElement xmlScheme, CacheInfo info,
                                      BackingMapManagerContext context, ClassLoader loader)
        {
        String sClass = xmlScheme.getSafeElement("class-name").getString();
        if (sClass.length() == 0)
            {
            throw new IllegalArgumentException("no class-name in " + xmlScheme);
            }
        List listType  = new ArrayList();
        List listValue = new ArrayList();
        for (Iterator iter = xmlScheme.getSafeElement("init-params").getElements("init-param"); iter.hasNext(); )
            {
            XmlElement xmlParam = (XmlElement) iter.next();
            // param-type defaults to string. Numbers and boolean map to primitive constructor
            // parameters.
            String     sType    = xmlParam.getSafeElement("param-type").getString("string");
            String     sValue   = xmlParam.getSafeElement("param-value").getString();
            // These two values are matched exactly and take precedence over any param-type. They
            // pass the context and loader objects themselves.
            if (sValue.equals("{manager-context}"))
                {
                listType.add(BackingMapManagerContext.class);
                listValue.add(context);
                continue;
                }
            if (sValue.equals("{class-loader}"))
                {
                listType.add(ClassLoader.class);
                listValue.add(loader);
                continue;
                }
            // A String switch compares with equals, so type names are case-sensitive.
            switch (sType)
                {
                case "int": case "java.lang.Integer":
                    listType.add(int.class);
                    // Integer.valueOf throws NumberFormatException on anything but a plain
                    // integer. For example, "10k" is not read as a size here.
                    listValue.add(Integer.valueOf(sValue));
                    break;
                case "long": case "java.lang.Long":
                    listType.add(long.class);
                    listValue.add(Long.valueOf(sValue));
                    break;
                case "boolean": case "java.lang.Boolean":
                    listType.add(boolean.class);
                    // Boolean.valueOf gives false for anything but "true" in any case, and never
                    // throws.
                    listValue.add(Boolean.valueOf(sValue));
                    break;
                case "string": case "java.lang.String":
                    listType.add(String.class);
                    listValue.add(sValue);
                    break;
                default:
                    throw new IllegalArgumentException("unsupported param-type " + sType + " in " + sClass);
                }
            }
        try
            {
            // The class is initialised on load. A null loader falls back to the configuration
            // loader.
            Class       clz  = Class.forName(sClass, true, loader == null ? getConfigClassLoader() : loader);
            // Only a public constructor whose parameter types match exactly, in order, is found.
            // An int parameter here does not match an Integer or long constructor parameter.
            Constructor ctor = clz.getConstructor((Class[]) listType.toArray(new Class[0]));
            return ctor.newInstance(listValue.toArray());
            }
        catch (InvocationTargetException e)
            {
            // The constructor's own exception is passed on instead of InvocationTargetException.
            throw Base.ensureRuntimeException(e.getCause(), "failed to make a " + sClass);
            }
        catch (ReflectiveOperationException e)
            {
            throw Base.ensureRuntimeException(e, "failed to make a " + sClass);
            }
        }

    // ----- helpers -------------------------------------------------------

    /**
    * Return the SCHEME_* type of a scheme element name, or SCHEME_UNKNOWN.
    */
    public static int translateSchemeType(String sScheme)
        {
        // Scheme types are told apart by element name alone. Any other name, including a
        // misspelling, is SCHEME_UNKNOWN.
        return "distributed-scheme".equals(sScheme) ? SCHEME_DISTRIBUTED
             : "local-scheme".equals(sScheme)       ? SCHEME_LOCAL
             : "class-scheme".equals(sScheme)       ? SCHEME_CLASS
             : SCHEME_UNKNOWN;
        }

    /**
    * Parse a memory size ("10", "64k", "2M", "1g"...; bytes without unit); 0 for a blank.
    */
    public static long parseMemorySize(String s)
        {
        // A blank value (null, empty or only spaces) gives 0 instead of an error.
        return s == null || s.trim().length() == 0 ? 0L : Base.parseMemorySize(s);
        }

    /**
    * Parse a time ("500ms", "10s", a plain number of milliseconds); 0 for a blank.
    */
    public static long parseTime(String s)
        {
        // A blank value gives 0 instead of an error.
        return s == null || s.trim().length() == 0 ? 0L : Base.parseTime(s);
        }

    /**
    * Return true if one putAll of many entries costs the map less than a put of each: so for
    * a read-write backing map, which writes a batch through to its store at once; the other
    * maps here do a putAll as one put after another.
    */
    public static boolean isPutAllOptimized(Map map)
        {
        // Only ReadWriteBackingMap counts. A class-scheme map is treated as put-by-put, whatever
        // it really does.
        return map instanceof ReadWriteBackingMap;
        }

    /**
    * Return the configuration path that the system property names, else the shipped resource.
    */
    public static String getConfigPath()
        {
        String sPath = System.getProperty(PROPERTY_CONFIG);
        // A blank property counts as unset, and a set path is trimmed.
        return sPath == null || sPath.trim().length() == 0 ? FILE_CFG_CACHE : sPath.trim();
        }

    /**
    * Read the cache configuration from a file, else from a class path resource of that name.
    */
    public static XmlElement loadConfig(String sPath, ClassLoader loader)
        {
        try
            {
            File        file = new File(sPath);
            // A file at that path wins over a resource of the same name. Resources come from the
            // given loader, else from this class's loader, not the thread's context loader.
            InputStream in   = file.isFile() ? new FileInputStream(file)
                : (loader == null ? DefaultConfigurableCacheFactory.class.getClassLoader() : loader)
                    .getResourceAsStream(sPath);
            if (in == null)
                {
                throw new IllegalArgumentException("The cache configuration \"" + sPath + "\" is not found");
                }
            try
                {
                return new SimpleParser().parseXml(in);
                }
            finally
                {
                // Closed in finally, so the stream is also closed when parsing fails.
                in.close();
                }
            }
        catch (RuntimeException e)
            {
            // Runtime exceptions, including the not-found one above, pass through unchanged. Only
            // checked exceptions are wrapped.
            throw e;
            }
        catch (Exception e)
            {
            throw Base.ensureRuntimeException(e, "Failed to read the cache configuration \"" + sPath + '"');
            }
        }

    // ----- inner class: CacheInfo ----------------------------------------

    /**
    * A cache name, the scheme it maps to and the mapping's attributes (init-params).
    */
    public static class CacheInfo
        {
        public CacheInfo(String sCacheName, String sSchemeName, Map mapAttributes)
            {
            m_sCacheName   = sCacheName;
            m_sSchemeName  = sSchemeName;
            // A null map is replaced by an empty one, so getAttributes never returns null.
            m_mapAttribute = mapAttributes == null ? new HashMap() : mapAttributes;
            }

        public String getCacheName()
            {
            return m_sCacheName;
            }

        public String getSchemeName()
            {
            return m_sSchemeName;
            }

        /**
        * Return the attributes (name to value), to be changed by the caller if it will.
        */
        public Map getAttributes()
            {
            // Returns the map itself, not a copy. Changes made to it show in later macro
            // replacement for this info.
            return m_mapAttribute;
            }

        public String toString()
            {
            return "CacheInfo{" + m_sCacheName + " -> " + m_sSchemeName + ", " + m_mapAttribute + '}';
            }

        private final String m_sCacheName;
        private final String m_sSchemeName;
        private final Map    m_mapAttribute;
        }

    // ----- inner class: Manager ------------------------------------------

    /**
    * Makes a service's backing maps: for each cache, the backing-map-scheme of the scheme its
    * name maps to (a LocalCache when the scheme has none).
    */
    public class Manager
            implements BackingMapManager
        {
        public Manager()
            {
            }

        public void init(BackingMapManagerContext context)
            {
            // instantiateBackingMap passes this context to class-scheme parameters given as
            // "{manager-context}".
            m_context = context;
            }

        public BackingMapManagerContext getContext()
            {
            return m_context;
            }

        public Map instantiateBackingMap(String sName)
            {
            // The mapping and scheme are looked up again from the cache name, not from the scheme
            // the service started with. So caches on one service can have different backing maps.
            CacheInfo  info       = findSchemeMapping(sName);
            XmlElement xmlScheme  = resolveScheme(info);
            XmlElement xmlBacking = null;
            // The first child whose name ends in "-scheme" is used; all other children are
            // skipped.
            for (Iterator iter = xmlScheme.getSafeElement("backing-map-scheme").getElementList().iterator();
                    iter.hasNext() && xmlBacking == null; )
                {
                XmlElement xml = (XmlElement) iter.next();
                if (xml.getName().endsWith("-scheme"))
                    {
                    xmlBacking = xml;
                    }
                }
            // With no backing-map-scheme, or no scheme inside it, the result is a LocalCache built
            // with its no-argument constructor. A distributed or unknown scheme here fails in
            // configureBackingMap.
            return xmlBacking == null ? new LocalCache()
                : configureBackingMap(info, xmlBacking, m_context, getConfigClassLoader());
            }

        /**
        * Nothing to free: a released map holds nothing outside the heap.
        */
        public void releaseBackingMap(String sName, Map map)
            {
            }

        private BackingMapManagerContext m_context;
        }

    // ----- constants -----------------------------------------------------

    /** The cache configuration resource shipped with the library. */
    public static final String FILE_CFG_CACHE = "cache-config.xml";

    /** The system property naming another cache configuration (file or resource). */
    public static final String PROPERTY_CONFIG = "tangosol.coherence.cacheconfig";

    /** The type of the distributed cache service in the operational configuration. */
    public static final String SERVICE_TYPE_DISTRIBUTED = "DistributedCache";

    public static final int SCHEME_UNKNOWN     = 0;
    public static final int SCHEME_DISTRIBUTED = 3;
    public static final int SCHEME_LOCAL       = 6;
    public static final int SCHEME_CLASS       = 11;

    private final XmlElement  m_xmlConfig;
    /**
     * May be null, in which case getConfigClassLoader falls back to Base's context loader.
     */
    private final ClassLoader m_loader;
    }
