/*
 * Tests how DefaultConfigurableCacheFactory maps cache names to schemes and builds backing maps
 * from the resolved scheme XML. Each test builds a factory from one of three sources: the shipped
 * file, the CONFIG string parsed in memory, or the file named by a system property. It then looks
 * up a name with findSchemeMapping, resolves the scheme and checks the element or map that comes
 * back. The CONFIG string is shared by the second and third tests. The third test writes CONFIG to
 * a temporary file and restores the property afterwards, so tests that run later see the earlier
 * value.
 */
package com.tangosol.net;

import com.tangosol.net.cache.LocalCache;
import com.tangosol.run.xml.SimpleParser;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.ObservableHashMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class DefaultConfigurableCacheFactoryTest
    {
    /**
    * The shipped configuration maps any name to the distributed scheme of the DistributedCache
    * service, whose manager makes a LocalCache backing map.
    */
    @Test
    public void testShippedConfig()
        {
        // The constructor reads the named configuration file, and FILE_CFG_CACHE names the one
        // shipped with the library.
        DefaultConfigurableCacheFactory factory =
            new DefaultConfigurableCacheFactory(DefaultConfigurableCacheFactory.FILE_CFG_CACHE);

        // findSchemeMapping returns the CacheInfo of the matching mapping, and resolveScheme turns
        // it into the XML element of the scheme it names.
        DefaultConfigurableCacheFactory.CacheInfo info = factory.findSchemeMapping("orders");
        XmlElement xmlScheme = factory.resolveScheme(info);
        assertEquals("distributed-scheme", xmlScheme.getName());
        assertEquals("DistributedCache", xmlScheme.getSafeElement("service-name").getString());

        // The scheme type constant and the resolved element go in together, and the resulting
        // manager builds the map the scheme describes.
        BackingMapManager manager = factory.instantiateBackingMapManager(
            DefaultConfigurableCacheFactory.SCHEME_DISTRIBUTED, xmlScheme);
        assertTrue(manager.instantiateBackingMap("orders") instanceof LocalCache);
        }

    /**
    * Exact names win over patterns, the longest prefix wins among patterns, scheme-ref brings
    * the referred elements, macros take the mapping's init-params, and a class-scheme makes
    * its class.
    */
    @Test
    public void testMappingAndSchemes() throws Exception
        {
        // The XML comes in already parsed, so no file is read.
        DefaultConfigurableCacheFactory factory = new DefaultConfigurableCacheFactory(parse(CONFIG), null);

        // "anything" matches only the "*" mapping, which names "plain".
        assertEquals("plain", factory.findSchemeMapping("anything").getSchemeName());
        // "short-lived" matches both "*" and "short-*", but it also has an exact mapping, and the
        // exact one wins.
        assertEquals("expiring", factory.findSchemeMapping("short-lived").getSchemeName());
        // "short-x" matches "*" and "short-*", and the longer prefix "short-" beats the empty
        // prefix of "*", which gives "by-class".
        assertEquals("by-class", factory.findSchemeMapping("short-x").getSchemeName());

        // "expiring" refers to "plain": its service-name comes from there, its backing map
        // from its own scheme, the expiry from the mapping's init-param
        XmlElement xml = factory.resolveScheme(factory.findSchemeMapping("short-lived"));
        // "expiring" declares no service-name of its own, so "Other" comes from "plain" through
        // scheme-ref.
        assertEquals("Other", xml.getSafeElement("service-name").getString());
        // factory.new Manager() makes an inner-class instance bound to this factory, so it
        // resolves names through the same mappings and schemes.
        Map map = factory.new Manager().instantiateBackingMap("short-lived");
        // {expiry} is replaced by the mapping's init-param "1500ms", which is read as 1500
        // milliseconds.
        assertEquals(1500, ((LocalCache) map).getExpiryDelay());
        // The mapping has no init-param named "units", so {units 10} falls back to the 10 written
        // after the name.
        assertEquals(10, ((LocalCache) map).getHighUnits());

        // The class-scheme names ObservableHashMap, so that class is instantiated instead of a
        // LocalCache.
        assertTrue(factory.new Manager().instantiateBackingMap("short-x") instanceof ObservableHashMap);

        // high-units past the int range bound the cache at the largest int, not at its low bits
        assertEquals(Integer.MAX_VALUE, ((LocalCache) factory.new Manager().instantiateBackingMap("big")).getHighUnits());

        // An empty caching-scheme-mapping has no entry, not even "*", so any lookup must throw
        // IllegalArgumentException.
        try
            {
            new DefaultConfigurableCacheFactory(parse(
                "<cache-config><caching-scheme-mapping/></cache-config>"), null).findSchemeMapping("x");
            fail("a name without mapping must be refused");
            }
        catch (IllegalArgumentException e)
            {
            }
        }

    /**
    * The system property names another configuration file.
    */
    @Test
    public void testConfigProperty() throws Exception
        {
        // The property names a file path rather than XML text, so CONFIG has to be written to a
        // real file first.
        File file = File.createTempFile("cache-config", ".xml");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file))
            {
            out.write(CONFIG.getBytes(StandardCharsets.UTF_8));
            }
        // The previous value is kept so the finally block can put it back. A missing property
        // comes back as null, which setProperty cannot take, so clearProperty is used for that
        // case.
        String sOld = System.getProperty(DefaultConfigurableCacheFactory.PROPERTY_CONFIG);
        System.setProperty(DefaultConfigurableCacheFactory.PROPERTY_CONFIG, file.getPath());
        try
            {
            // The no-argument constructor reads the file named by PROPERTY_CONFIG, and getting
            // "expiring" shows that CONFIG was loaded rather than the shipped file.
            assertEquals("expiring", new DefaultConfigurableCacheFactory()
                .findSchemeMapping("short-lived").getSchemeName());
            }
        finally
            {
            if (sOld == null)
                {
                System.clearProperty(DefaultConfigurableCacheFactory.PROPERTY_CONFIG);
                }
            else
                {
                System.setProperty(DefaultConfigurableCacheFactory.PROPERTY_CONFIG, sOld);
                }
            }
        }

    private static XmlElement parse(String s) throws Exception
        {
        // The string is encoded as UTF-8 and parsed into an XmlElement tree.
        return new SimpleParser().parseXml(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
        }

    /**
     * "*" gives every name a default, while "short-*" and the exact entries test precedence. "big"
     * asks for 5g high units with a BINARY unit calculator, and "expiring" carries the two macros
     * filled from init-params.
     */
    private static final String CONFIG =
          "<cache-config>"
        + " <caching-scheme-mapping>"
        + "  <cache-mapping><cache-name>*</cache-name><scheme-name>plain</scheme-name></cache-mapping>"
        + "  <cache-mapping><cache-name>short-*</cache-name><scheme-name>by-class</scheme-name></cache-mapping>"
        + "  <cache-mapping><cache-name>big</cache-name><scheme-name>big</scheme-name></cache-mapping>"
        + "  <cache-mapping><cache-name>short-lived</cache-name><scheme-name>expiring</scheme-name>"
        + "   <init-params><init-param><param-name>expiry</param-name><param-value>1500ms</param-value></init-param>"
        + "   </init-params></cache-mapping>"
        + " </caching-scheme-mapping>"
        + " <caching-schemes>"
        + "  <distributed-scheme><scheme-name>plain</scheme-name><service-name>Other</service-name>"
        + "   <backing-map-scheme><local-scheme/></backing-map-scheme></distributed-scheme>"
        + "  <distributed-scheme><scheme-name>expiring</scheme-name><scheme-ref>plain</scheme-ref>"
        + "   <backing-map-scheme><local-scheme><high-units>{units 10}</high-units>"
        + "    <expiry-delay>{expiry}</expiry-delay></local-scheme></backing-map-scheme></distributed-scheme>"
        + "  <distributed-scheme><scheme-name>big</scheme-name><backing-map-scheme><local-scheme>"
        + "   <high-units>5g</high-units><unit-calculator>BINARY</unit-calculator></local-scheme>"
        + "   </backing-map-scheme></distributed-scheme>"
        + "  <distributed-scheme><scheme-name>by-class</scheme-name>"
        + "   <backing-map-scheme><class-scheme><class-name>com.tangosol.util.ObservableHashMap</class-name>"
        + "   </class-scheme></backing-map-scheme></distributed-scheme>"
        + " </caching-schemes>"
        + "</cache-config>";
    }
