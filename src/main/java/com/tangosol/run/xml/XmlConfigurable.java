package com.tangosol.run.xml;

/**
 * An object that is configured by an XML element.
 */
public interface XmlConfigurable
    {
    /**
     * Configure this object from the element, whose layout the implementation decides.
     */
    void setConfig(XmlElement xml);
    }
