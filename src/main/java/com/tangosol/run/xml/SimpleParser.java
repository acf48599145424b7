/*
 * Reads an XML stream with the JDK's DOM parser and rebuilds the tree as SimpleElement objects.
 * parseXml checks the stream, configures the parser factory and hands the document's root to
 * convert, which recurses over child elements and passes each one the element being built as its
 * parent.
 */
package com.tangosol.run.xml;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Parses an XML document into SimpleElements.
 */
public class SimpleParser
    {
    /**
    * Parse the document in the stream and return its root element.
    *
    * @throws NullPointerException if the stream is null
    */
    public XmlElement parseXml(InputStream stream)
            throws Exception
        {
        // A null stream is rejected up front with a message, before any parser is created.
        if (stream == null)
            {
            throw new NullPointerException("no XML stream");
            }
        // no external entity or DTD is read, and entity expansion stays within the JDK's limits
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return convert(factory.newDocumentBuilder().parse(stream).getDocumentElement(), null);
        }

    private static SimpleElement convert(Element element, SimpleElement parent)
        {
        // Only direct text and CDATA children form the value, including whitespace between child
        // elements, while text inside a child stays with that child, so <a> x <b/> y</a> gives a
        // the value " x  y".
        StringBuilder sb = new StringBuilder();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
            {
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
                {
                sb.append(node.getNodeValue());
                }
            }
        SimpleElement result = new SimpleElement(element.getTagName(), sb.toString(), parent);
        NamedNodeMap  attrs  = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            {
            // Each attribute is copied as a string under the name the parser reports, prefix
            // included.
            result.addAttribute(attrs.item(i).getNodeName()).setString(attrs.item(i).getNodeValue());
            }
        // Child elements are converted in document order; comments and processing instructions are
        // skipped by both loops.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
            {
            if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                convert((Element) node, result);
                }
            }
        return result;
        }
    }
