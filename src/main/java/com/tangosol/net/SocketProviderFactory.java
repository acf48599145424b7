package com.tangosol.net;

import com.tangosol.run.xml.XmlElement;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;

/**
 * Makes SocketProviders from their configuration. A socket-provider element is either empty
 * (the default provider), the id of a provider defined in the socket-providers element, or a
 * definition; the only definition known here is "system", the plain sockets of the JDK.
 */
public class SocketProviderFactory
    {
    /**
    * The provider of the plain sockets of the JDK.
    */
    public static final SocketProvider DEFAULT_PROVIDER = new SystemProvider();

    /**
    * Set the socket-providers element: the named provider definitions.
    */
    public void setConfig(XmlElement xml)
        {
        m_xmlConfig = xml;
        }

    /**
    * Return the provider that the socket-provider element describes.
    *
    * @throws IllegalArgumentException if it names an unknown or unsupported provider
    */
    public SocketProvider ensureProvider(XmlElement xml)
            throws IOException
        {
        // Follows references from one definition to the next. A null element ends at the default
        // provider. So does a reference to "system" when no definition has that id.
        for (int cRefs = 0; xml != null; cRefs++)
            {
            String sRef = xml.getString();
            if (sRef.length() > 0)
                {
                // Up to 17 references are followed and the next one throws, which also stops
                // reference cycles.
                if (cRefs > 16)
                    {
                    throw new IllegalArgumentException("Socket provider references loop at \"" + sRef + '"');
                    }
                // a reference to a definition in the socket-providers element
                XmlElement xmlDef = findDefinition(sRef);
                // A definition with id "system" is followed like any other; the name "system"
                // alone needs no definition.
                if (xmlDef == null && !sRef.equals("system"))
                    {
                    throw new IllegalArgumentException("Unknown socket provider \"" + sRef + '"');
                    }
                xml = xmlDef;
                continue;
                }

            // An element with no text is a definition. With no children it means the default
            // provider; otherwise "system" must be its only child.
            Iterator iter = xml.getElementList().iterator();
            if (iter.hasNext())
                {
                String sName = ((XmlElement) iter.next()).getName();
                if (!sName.equals("system") || iter.hasNext())
                    {
                    throw new IllegalArgumentException("Unsupported socket provider \"" + sName
                        + "\"; only \"system\" is available");
                    }
                }
            break;
            }
        // Every accepted configuration gives the one shared provider.
        return DEFAULT_PROVIDER;
        }

    private XmlElement findDefinition(String sId)
        {
        if (m_xmlConfig != null)
            {
            // The first definition whose id attribute matches wins.
            for (Iterator iter = m_xmlConfig.getElements("socket-provider"); iter.hasNext(); )
                {
                XmlElement xml = (XmlElement) iter.next();
                if (sId.equals(xml.getSafeAttribute("id").getString()))
                    {
                    return xml;
                    }
                }
            }
        return null;
        }

    /**
    * The plain java.nio sockets, made unbound.
    */
    protected static class SystemProvider
            implements SocketProvider
        {
        public ServerSocketChannel openServerSocketChannel()
                throws IOException
            {
            // The JDK opens the channel unbound and in blocking mode.
            return ServerSocketChannel.open();
            }

        public String toString()
            {
            return "SystemSocketProvider";
            }
        }

    private XmlElement m_xmlConfig;
    }
