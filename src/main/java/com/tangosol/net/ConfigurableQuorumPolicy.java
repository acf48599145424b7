package com.tangosol.net;

import com.tangosol.run.xml.XmlElement;

/**
 * The cluster's quorum policy, made from its cluster-quorum-policy element. No quorum rule is
 * known here, so an empty element allows every action and any other content is refused.
 */
public class ConfigurableQuorumPolicy
        implements ActionPolicy
    {
    /**
     * Stores the element without checking it. createPolicy performs the check.
     */
    protected ConfigurableQuorumPolicy(XmlElement xml)
        {
        m_xmlConfig = xml;
        }

    /**
    * Make the policy of a cluster-quorum-policy element.
    *
    * @throws IllegalArgumentException if the element configures a quorum rule
    */
    public static ConfigurableQuorumPolicy createPolicy(XmlElement xml, ClassLoader loader)
        {
        // Any child element or any text counts as a configured quorum rule. No rule can be applied
        // here, so the element is refused rather than ignored.
        if (!xml.getElementList().isEmpty() || xml.getString().length() > 0)
            {
            throw new IllegalArgumentException("Unsupported cluster-quorum-policy: " + xml);
            }
        return new ConfigurableQuorumPolicy(xml);
        }

    /**
    * Return the element the policy was made from.
    */
    public XmlElement getConfig()
        {
        return m_xmlConfig;
        }

    /**
    * Nothing to bind: with no quorum rule every action of the service is allowed.
    */
    public void init(Service service)
        {
        }

    private final XmlElement m_xmlConfig;
    }
