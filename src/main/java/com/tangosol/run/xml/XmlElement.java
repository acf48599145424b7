package com.tangosol.run.xml;

/**
 * An element of an XML document.
 */
public interface XmlElement
    {
    /**
    * Return the element at the path, steps of child names separated by '/', or null. At the root
    * of a document the path may also begin with the root's own name, as from the document.
    */
    XmlElement findElement(String sPath);

    /**
    * Return the element's text, trimmed.
    */
    String getString();
    }
