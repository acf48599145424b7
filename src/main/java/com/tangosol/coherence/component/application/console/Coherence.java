package com.tangosol.coherence.component.application.console;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Cluster;
import com.tangosol.net.DefaultConfigurableCacheFactory;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.SimpleParser;
import com.tangosol.run.xml.XmlElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * The console application: it loads the operational configuration and runs a cluster node.
 */
public class Coherence
        extends Component
    {
    /**
    * The product title used in messages.
    */
    public static final String TITLE = "cluster node";

    /**
    * The edition names, indexed by the edition number (ClusterConfig.setEdition, 0 to 5).
    */
    public static final String[] EDITION_NAMES =
        {
        "Data Client", "Real Time Client", "Compute Client", "Standard", "Enterprise", "Grid"
        };

    /**
    * The licence mode names, indexed by the mode number (ClusterConfig.setMode, 0 to 2).
    */
    public static final String[] MODE_NAMES =
        {
        "evaluation", "development", "production"
        };

    /**
    * The resource holding the operational configuration.
    */
    public static final String CONFIG_RESOURCE = "operational-config.xml";

    /**
    * The system property naming a file (or resource) to load instead.
    */
    public static final String CONFIG_PROPERTY = "tangosol.coherence.config";

    // Default constructor
    public Coherence()
        {
        // This makes a root with no parent, so its set_Constructed runs onInit at once.
        this(null, null, true);
        }

    // Initializing constructor
    public Coherence(String sName, Component compParent, boolean fInit)
        {
        // false defers __init until this class's fields are set.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Class get_CLASS()
        {
        return Coherence.class;
        }

    /**
    * Return the application component of this process.
    */
    public static synchronized Component get_Instance()
        {
        // Synchronization ensures there is only one instance per loaded class.
        Coherence app = s_instance;
        if (app == null)
            {
            s_instance = app = new Coherence();
            }
        return app;
        }

    /**
    * Return the number of the edition of that name (case ignored), or -1 if there is none.
    */
    public static int parseEditionName(String sName)
        {
        return indexOf(EDITION_NAMES, sName);
        }

    /**
    * Return the number of the licence mode of that name (case ignored), or -1 if there is none.
    */
    public static int parseModeName(String sName)
        {
        return indexOf(MODE_NAMES, sName);
        }

    private static int indexOf(String[] asName, String sName)
        {
        if (sName != null)
            {
            // The name is trimmed and compared ignoring case: " grid " gives 5. An unknown name
            // gives -1, as does null.
            sName = sName.trim();
            for (int i = 0; i < asName.length; i++)
                {
                if (asName[i].equalsIgnoreCase(sName))
                    {
                    return i;
                    }
                }
            }
        return -1;
        }

    /**
    * Parse a date "yyyy-MM-dd" (also with '/' or '.', or one-digit month and day) or
    * "yyyyMMdd" into the milliseconds of its midnight UTC.
    *
    * @throws IllegalArgumentException if the text is not such a date
    */
    public static long parseDate(String sDate)
        {
        String   s  = sDate.trim();
        // The '.' inside the brackets is literal. Separators may be mixed, so "yyyy-MM/dd" also
        // splits into three.
        String[] as = s.split("[-/.]");
        // Eight characters without separators split 4/2/2; the digits are checked by parseInt
        // below.
        if (as.length == 1 && s.length() == 8)
            {
            as = new String[] {s.substring(0, 4), s.substring(4, 6), s.substring(6)};
            }
        if (as.length != 3)
            {
            throw new IllegalArgumentException("Invalid date: " + sDate);
            }

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields, so the result is midnight.
        cal.clear();
        // Non-lenient, a month of 13 or a day past the month's end throws at getTimeInMillis
        // instead of rolling over. That, like a NumberFormatException, becomes
        // IllegalArgumentException. Calendar months start at 0, hence the -1.
        cal.setLenient(false);
        try
            {
            cal.set(Integer.parseInt(as[0]), Integer.parseInt(as[1]) - 1, Integer.parseInt(as[2]));
            return cal.getTimeInMillis();
            }
        catch (RuntimeException e)
            {
            throw new IllegalArgumentException("Invalid date: " + sDate);
            }
        }

    /**
    * Return the operational configuration's section of that name, or an empty element of that
    * name where there is none.
    */
    public static XmlElement getServiceConfig(String sName)
        {
        // A null or empty name never loads the configuration.
        XmlElement xml = sName == null || sName.length() == 0
            ? null : getOperationalConfig().getElement(sName);
        return xml == null ? new SimpleElement(sName) : xml;
        }

    /**
    * Return the operational configuration, loading it the first time: the file (or resource)
    * that the system property names, else the resource shipped with the node. Loading sets
    * the trace level from logging-config/severity-level.
    */
    public static synchronized XmlElement getOperationalConfig()
        {
        XmlElement xml = s_xmlConfig;
        if (xml == null)
            {
            // A blank property falls back to the shipped resource; a set value is trimmed.
            String sName = System.getProperty(CONFIG_PROPERTY);
            if (sName == null || sName.trim().length() == 0)
                {
                sName = CONFIG_RESOURCE;
                }
            // The stream is closed on every path. A missing configuration throws inside the try
            // and passes through the RuntimeException clause unchanged.
            try (InputStream in = openConfig(sName.trim()))
                {
                if (in == null)
                    {
                    throw new IllegalStateException("The operational configuration \""
                        + sName + "\" is not found");
                    }
                xml = new SimpleParser().parseXml(in);
                }
            catch (IOException e)
                {
                throw new IllegalStateException("Failed to read the operational configuration \""
                    + sName + "\": " + e, e);
                }
            catch (RuntimeException e)
                {
                // Rethrown as is, so it is not reported again as a parse failure; the next clause
                // catches only checked exceptions.
                throw e;
                }
            catch (Exception e)
                {
                throw new IllegalStateException("Failed to parse the operational configuration \""
                    + sName + "\": " + e, e);
                }

            // A missing element comes back empty, so getInt returns the current level and the
            // trace level stays as it was.
            XmlElement xmlLevel = xml.getSafeElement("logging-config").getSafeElement("severity-level");
            set_TraceLevel(xmlLevel.getInt(get_TraceLevel()));
            // The configuration is cached only after a successful load, so a failed load throws
            // again on every later call.
            s_xmlConfig = xml;
            }
        return xml;
        }

    private static InputStream openConfig(String sName)
            throws IOException
        {
        File file = new File(sName);
        // A file of that path wins over a classpath resource of the same name.
        if (file.isFile())
            {
            return new FileInputStream(file);
            }
        ClassLoader loader = Coherence.class.getClassLoader();
        // A null loader means the bootstrap loader; the system loader is asked instead.
        return loader == null ? ClassLoader.getSystemResourceAsStream(sName)
                              : loader.getResourceAsStream(sName);
        }

    /**
    * Start this node with the services of the cache configuration's distributed schemes, and
    * keep it until the standard input ends or the process is stopped (the Cluster's shutdown
    * hook leaves the cluster then); then leave the cluster.
    */
    public static void main(String[] asArg)
            throws IOException
        {
        // Loading first sets the trace level before the cluster starts. A bad configuration stops
        // main before it joins.
        getOperationalConfig();
        get_Instance();

        Cluster cluster = CacheFactory.ensureCluster();

        // the node holds its share of the distributed caches: start their services
        DefaultConfigurableCacheFactory factory = CacheFactory.getConfigurableCacheFactory();
        for (Iterator iter = factory.getConfig().getSafeElement("caching-schemes")
                .getElements("distributed-scheme"); iter.hasNext(); )
            {
            factory.ensureService((XmlElement) iter.next());
            }
        // and of its transactional schemes, wired as a transaction connection starts it
        for (Iterator iter = factory.getConfig().getSafeElement("caching-schemes")
                .getElements("transactional-scheme"); iter.hasNext(); )
            {
            // A scheme with no service-name uses ServiceConnection.DEFAULT_SERVICE.
            ServiceConnection.ensureService(((XmlElement) iter.next()).getSafeElement("service-name")
                .getString(ServiceConnection.DEFAULT_SERVICE), null);
            }

        byte[] ab = new byte[256];
        // Input is read and dropped until end of stream (-1). If standard input is already closed,
        // the node leaves at once.
        while (System.in.read(ab) >= 0)
            {
            }

        cluster.shutdown();
        }

    private static Coherence s_instance;

    private static XmlElement s_xmlConfig;
    }
