package com.tangosol.run.xml;

/**
 * An object that writes itself to and reads itself from XML.
 */
public interface XmlSerializable
    {
    XmlElement toXml();

    void fromXml(XmlElement xml);
    }
