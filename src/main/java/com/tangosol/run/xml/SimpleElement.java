package com.tangosol.run.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain XmlElement: a name, a text and child elements.
 */
public class SimpleElement
        implements XmlElement
    {
    public SimpleElement(String sName, String sText, SimpleElement parent)
        {
        m_sName  = sName;
        m_sText  = sText;
        m_parent = parent;
        if (parent != null)
            {
            parent.m_listChildren.add(this);
            }
        }

    public XmlElement findElement(String sPath)
        {
        String[]      asStep  = sPath.split("/");
        SimpleElement element = this;
        int           i       = 0;
        if (m_parent == null && asStep.length > 1 && asStep[0].equals(m_sName) && child(asStep[0]) == null)
            {
            i = 1;
            }
        for ( ; element != null && i < asStep.length; i++)
            {
            element = element.child(asStep[i]);
            }
        return element;
        }

    private SimpleElement child(String sName)
        {
        for (SimpleElement child : m_listChildren)
            {
            if (child.m_sName.equals(sName))
                {
                return child;
                }
            }
        return null;
        }

    public String getString()
        {
        return m_sText.trim();
        }

    private final String m_sName;
    private final String m_sText;
    private final SimpleElement m_parent;
    private final List<SimpleElement> m_listChildren = new ArrayList<>();
    }
