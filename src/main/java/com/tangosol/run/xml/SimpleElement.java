/*
 * Builds and reads an in-memory XML element tree: each element keeps a name, text, a parent link,
 * a list of child elements and a map of attributes whose values are themselves SimpleElements. A
 * child joins its parent's list when it is constructed with that parent, which is how addElement,
 * ensureElement and clone grow trees. Typed getters parse the trimmed text and fall back to a
 * default on bad input, setters store the value's string form, and toString writes the tree back
 * as indented, escaped XML.
 */
package com.tangosol.run.xml;

import com.tangosol.util.ListMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A plain XmlElement: a name, a text, attributes and child elements.
 */
public class SimpleElement
        implements XmlElement
    {
    public SimpleElement(String sName, String sText, SimpleElement parent)
        {
        m_sName  = sName;
        // Null text is stored as an empty string, so getString and the typed getters never see
        // null.
        m_sText  = sText == null ? "" : sText;
        m_parent = parent;
        if (parent != null)
            {
            // Construction with a parent appends this element to the parent's children; addElement
            // and copyFrom attach children only this way.
            parent.m_listChildren.add(this);
            }
        }

    /**
    * Construct an empty element of the name that belongs to no document.
    */
    public SimpleElement(String sName)
        {
        this(sName, "", null);
        }

    public XmlElement findElement(String sPath)
        {
        String[]   asStep  = sPath.split("/");
        XmlElement element = this;
        int        i       = 0;
        // A path may begin with the root's own name: for a root named cache, cache/a/b skips the
        // first step and looks up a then b, unless the root has a child named cache, in which case
        // that step resolves to the child.
        if (m_parent == null && asStep.length > 1 && asStep[0].equals(m_sName) && getElement(asStep[0]) == null)
            {
            i = 1;
            }
        // Stops at the first missing step and returns null.
        for ( ; element != null && i < asStep.length; i++)
            {
            element = element.getElement(asStep[i]);
            }
        return element;
        }

    public String getString()
        {
        // Trimmed, so surrounding whitespace never reaches the typed getters; e.g. text " 42 "
        // gives getInt 42.
        return m_sText.trim();
        }

    public String getName()
        {
        return m_sName;
        }

    public void setName(String sName)
        {
        m_sName = sName;
        }

    public String getString(String sDefault)
        {
        String s = getString();
        // Text that is empty after trimming gives the default.
        return s.length() == 0 ? sDefault : s;
        }

    public int getInt()
        {
        return getInt(0);
        }

    public int getInt(int nDefault)
        {
        try
            {
            return Integer.parseInt(getString());
            }
        catch (NumberFormatException e)
            {
            return nDefault;
            }
        }

    public long getLong(long lDefault)
        {
        try
            {
            return Long.parseLong(getString());
            }
        catch (NumberFormatException e)
            {
            return lDefault;
            }
        }

    public boolean getBoolean(boolean fDefault)
        {
        String s = getString();
        // Example: "TRUE" gives true, "false" gives false, and any other text, such as "yes" or an
        // empty one, gives fDefault.
        return s.equalsIgnoreCase("true") || !s.equalsIgnoreCase("false") && fDefault;
        }

    public double getDouble(double dflDefault)
        {
        try
            {
            return Double.parseDouble(getString());
            }
        catch (NumberFormatException e)
            {
            return dflDefault;
            }
        }

    public void setString(String s)
        {
        m_sText = s == null ? "" : s;
        }

    public void setInt(int n)
        {
        setString(String.valueOf(n));
        }

    public void setLong(long l)
        {
        setString(String.valueOf(l));
        }

    public void setBoolean(boolean f)
        {
        setString(String.valueOf(f));
        }

    public void setDouble(double dfl)
        {
        setString(String.valueOf(dfl));
        }

    public XmlElement getElement(String sName)
        {
        // Returns the first child of that name; later children of the same name are reached only
        // through getElements.
        for (XmlElement child : m_listChildren)
            {
            if (child.getName().equals(sName))
                {
                return child;
                }
            }
        return null;
        }

    public Iterator getElements(String sName)
        {
        // Matches are copied into a new list, so removing through the returned iterator leaves
        // this element's children untouched.
        List<XmlElement> list = new ArrayList<>();
        for (XmlElement child : m_listChildren)
            {
            if (child.getName().equals(sName))
                {
                list.add(child);
                }
            }
        return list.iterator();
        }

    public XmlElement getSafeElement(String sPath)
        {
        XmlElement element = this;
        String     sName   = m_sName;
        // Empty steps from leading, trailing or doubled slashes are skipped; sName follows the
        // last real step so the placeholder carries it, e.g. a/b with no child a gives a detached
        // element named b.
        for (String sStep : sPath.split("/"))
            {
            if (sStep.length() > 0)
                {
                sName   = sStep;
                element = element == null ? null : element.getElement(sStep);
                }
            }
        // The placeholder has no parent, so nothing is added to the tree.
        return element == null ? new SimpleElement(sName) : element;
        }

    public XmlElement ensureElement(String sPath)
        {
        XmlElement element = this;
        for (String sStep : sPath.split("/"))
            {
            if (sStep.length() > 0)
                {
                XmlElement child = element.getElement(sStep);
                // Missing steps are created as children and existing ones reused, so the whole
                // path exists afterwards.
                element = child == null ? element.addElement(sStep) : child;
                }
            }
        return element;
        }

    public XmlElement addElement(String sName)
        {
        return new SimpleElement(sName, "", this);
        }

    public List getElementList()
        {
        // The live child list is returned, so changing it changes this element's children.
        return m_listChildren;
        }

    public XmlValue addAttribute(String sName)
        {
        // Each attribute is a detached SimpleElement keyed by name; adding the same name again
        // replaces the earlier value through Map.put.
        SimpleElement value = new SimpleElement(sName);
        m_mapAttributes.put(sName, value);
        return value;
        }

    public XmlValue getSafeAttribute(String sName)
        {
        XmlValue value = (XmlValue) m_mapAttributes.get(sName);
        // A missing attribute gives a fresh value that is not stored, so setting it does not add
        // the attribute.
        return value == null ? new SimpleElement(sName) : value;
        }

    public Map getAttributeMap()
        {
        return m_mapAttributes;
        }

    public Object clone()
        {
        // The copy has no parent even when this element has one; copyFrom then rebuilds attributes
        // and children from their trimmed text.
        SimpleElement copy = new SimpleElement(m_sName, m_sText, null);
        copy.copyFrom(this);
        return copy;
        }

    private void copyFrom(XmlElement that)
        {
        for (Object o : that.getAttributeMap().entrySet())
            {
            Map.Entry entry = (Map.Entry) o;
            addAttribute((String) entry.getKey()).setString(((XmlValue) entry.getValue()).getString());
            }
        for (Object o : that.getElementList())
            {
            XmlElement child = (XmlElement) o;
            // Each child is constructed with this as parent, which attaches it, and then copies
            // its own subtree recursively.
            new SimpleElement(child.getName(), child.getString(), this).copyFrom(child);
            }
        }

    /**
    * Return the element as XML text.
    */
    public String toString()
        {
        StringBuilder sb = new StringBuilder();
        append(sb, this, "");
        return sb.toString();
        }

    private static void append(StringBuilder sb, XmlElement element, String sIndent)
        {
        sb.append(sIndent).append('<').append(element.getName());
        for (Object o : element.getAttributeMap().entrySet())
            {
            Map.Entry entry = (Map.Entry) o;
            sb.append(' ').append(entry.getKey()).append("=\"")
              .append(escape(((XmlValue) entry.getValue()).getString())).append('"');
            }
        List   list  = element.getElementList();
        // The text is trimmed and escaped; an element with neither text nor children is written as
        // a self-closing tag.
        String sText = escape(element.getString());
        if (list.isEmpty() && sText.length() == 0)
            {
            sb.append("/>");
            return;
            }
        sb.append('>').append(sText);
        for (Object o : list)
            {
            // Each child starts on a new line, indented two spaces more than its parent; the
            // closing tag goes on its own line only when there were children.
            sb.append('\n');
            append(sb, (XmlElement) o, sIndent + "  ");
            }
        if (!list.isEmpty())
            {
            sb.append('\n').append(sIndent);
            }
        sb.append("</").append(element.getName()).append('>');
        }

    private static String escape(String s)
        {
        // The ampersand is replaced first so that the ampersands the later replacements insert are
        // not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

    private String m_sName;
    private String m_sText;
    private final SimpleElement m_parent;
    private final List<XmlElement> m_listChildren = new ArrayList<>();
    private final Map m_mapAttributes = new ListMap();
    }
