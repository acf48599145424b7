/*
 * Loads the cluster-config element of the shipped operational-config.xml, edits single values in
 * it and feeds it to ClusterConfig.fromXml. Two tests set a value just outside its range and
 * expect an IllegalArgumentException with an exact message. The third writes a configuration with
 * toXml, reads that into a fresh ClusterConfig, and compares the values and the re-serialised XML.
 */
package com.tangosol.coherence.component.net;

import com.tangosol.run.xml.SimpleParser;
import com.tangosol.run.xml.XmlElement;

import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * ClusterConfig refuses out-of-range values with its own message, and reads back what it writes.
 */
public class ClusterConfigTest
    {
    /**
    * The cluster-config element of the shipped operational configuration.
    */
    private static XmlElement shippedConfig()
            throws Exception
        {
        // The resource comes from the test class path, and try-with-resources closes the stream
        // once parsing is done.
        try (InputStream in = ClusterConfigTest.class.getClassLoader()
                .getResourceAsStream("operational-config.xml"))
            {
            return new SimpleParser().parseXml(in).getElement("cluster-config");
            }
        }

    private static void assertRefused(XmlElement xml, String sMessage)
        {
        try
            {
            // A fresh ClusterConfig each time, so no earlier state affects the check; reaching
            // fail means fromXml took the value.
            new ClusterConfig().fromXml(xml);
            fail("accepted: " + sMessage);
            }
        catch (IllegalArgumentException e)
            {
            // The message is compared exactly, so any change to its wording fails these tests.
            assertEquals(sMessage, e.getMessage());
            }
        }

    @Test
    public void heartbeatOutOfRangeIsRefused()
            throws Exception
        {
        XmlElement xml = shippedConfig();
        // 99 is one below the lower bound 100, so the message shows the range and the refused
        // value.
        xml.ensureElement("packet-publisher/packet-delivery/heartbeat-milliseconds").setInt(99);
        assertRefused(xml, "Value out of range [100, 60000]: 99");
        }

    @Test
    public void portsOutOfRangeAreRefused()
            throws Exception
        {
        XmlElement xml = shippedConfig();
        // 65536 is one past the largest port, 65535.
        xml.ensureElement("unicast-listener/port").setInt(65536);
        assertRefused(xml, "Value out of range [1, 65535]: 65536");

        // Reloaded so that the multicast port is checked alone, with the unicast port back to its
        // shipped value.
        xml = shippedConfig();
        xml.ensureElement("multicast-listener/port").setInt(65536);
        assertRefused(xml, "Value out of range [1, 65535]: 65536");
        }

    @Test
    public void toXmlIsReadBackAsTheSameValues()
            throws Exception
        {
        XmlElement xml = shippedConfig();
        xml.ensureElement("member-identity/process-name").setString("node-a");
        // a machine name derived from DNS gives no machine id, an explicit one does
        xml.ensureElement("member-identity/machine-name").setString("machine-a");
        xml.ensureElement("unicast-listener/socket-provider").setString("system");

        ClusterConfig config = new ClusterConfig();
        config.fromXml(xml);
        XmlElement xmlOut = config.toXml();

        // A second instance, so every value it holds must have come through the XML written above.
        ClusterConfig copy = new ClusterConfig();
        copy.fromXml(xmlOut);

        assertEquals("node-a", copy.getProcessName());
        assertEquals("system", copy.getSocketProviderXml().getString());
        assertEquals(config.getClusterName(), copy.getClusterName());
        // Literals are checked where the expected value is fixed; the other values only need to
        // match the first instance.
        assertEquals("239.192.31.17", copy.getGroupAddressString());
        assertEquals(config.getGroupPort(), copy.getGroupPort());
        assertEquals(0, copy.getGroupTimeToLive());
        assertEquals("127.0.0.1", copy.getLocalAddressString());
        assertEquals(config.getLocalPort(), copy.getLocalPort());
        assertEquals(1000, copy.getClusterHeartbeatDelay());
        assertEquals(config.getPacketBundlingThresholdNanos(), copy.getPacketBundlingThresholdNanos());
        assertEquals(config.getPublisherBufferSize(), copy.getPublisherBufferSize());
        assertEquals(config.getGuardTimeout(), copy.getGuardTimeout());
        assertEquals(config.getServiceMap(), copy.getServiceMap());
        // everything else that toXml writes
        assertEquals(xmlOut.toString(), copy.toXml().toString());
        }
    }
