package com.tangosol.run.xml;

/**
 * A value in an XML document: an element's text or an attribute's value.
 */
public interface XmlValue
    {
    /**
    * Return the value as a string, trimmed.
    */
    String getString();

    void setString(String s);

    void setBoolean(boolean f);
    }
