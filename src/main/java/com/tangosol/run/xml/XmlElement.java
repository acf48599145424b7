package com.tangosol.run.xml;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An element of an XML document.
 */
public interface XmlElement
        extends XmlValue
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

    /**
     * Return the element's name.
     */
    String getName();

    /**
     * Set the element's name.
     */
    void setName(String sName);

    /**
    * Return the text, or sDefault when it is empty.
    */
    String getString(String sDefault);

    /**
    * Return the text as an int, 0 when it is empty or no int.
    */
    int getInt();

    /**
    * Return the text as an int, nDefault when it is empty or no int.
    */
    int getInt(int nDefault);

    /**
     * Return the text as a long, or lDefault.
     */
    long getLong(long lDefault);

    /**
    * Return true for the text "true", false for "false", else fDefault.
    */
    boolean getBoolean(boolean fDefault);

    /**
     * Return the text as a double, or dflDefault.
     */
    double getDouble(double dflDefault);

    /**
     * Set the text to the int's string.
     */
    void setInt(int n);

    /**
     * Set the text to the long's string.
     */
    void setLong(long l);

    /**
     * Set the text to the double's string.
     */
    void setDouble(double dfl);

    /**
    * Return the first child of the name, or null.
    */
    XmlElement getElement(String sName);

    /**
    * Return an Iterator of the children of the name.
    */
    Iterator getElements(String sName);

    /**
    * Return the element at the path of child names separated by '/'; where there is none, an
    * empty element that belongs to no document.
    */
    XmlElement getSafeElement(String sPath);

    /**
    * Return the element at the path of child names separated by '/', adding what is missing.
    */
    XmlElement ensureElement(String sPath);

    /**
    * Add a new empty child of the name and return it.
    */
    XmlElement addElement(String sName);

    /**
    * Return the children, in document order; the list may be changed.
    */
    List getElementList();

    /**
    * Add (or replace) the attribute of the name, empty, and return its value.
    */
    XmlValue addAttribute(String sName);

    /**
    * Return the attribute of the name; where there is none, an empty value that belongs to no
    * element.
    */
    XmlValue getSafeAttribute(String sName);

    /**
    * Return the attributes, name to XmlValue, in the order added; the map may be changed.
    */
    Map getAttributeMap();

    /**
    * Return a deep copy that belongs to no document.
    */
    Object clone();
    }
