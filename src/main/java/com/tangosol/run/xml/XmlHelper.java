package com.tangosol.run.xml;

import com.tangosol.util.Base;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for configuration elements.
 */
public abstract class XmlHelper
        extends Base
    {
    /**
    * Return true if the element has no text, no attributes and no children.
    */
    public static boolean isEmpty(XmlElement xml)
        {
        // getString is trimmed, so text that is only whitespace counts as none.
        return xml.getString().length() == 0 && xml.getAttributeMap().isEmpty()
            && xml.getElementList().isEmpty();
        }

    /**
    * Return true if the element names no class to make an instance of.
    */
    public static boolean isInstanceConfigEmpty(XmlElement xml)
        {
        // getSafeElement gives an empty element for a missing class-name, so an absent name and a
        // blank one both count as empty.
        return xml.getSafeElement("class-name").getString().length() == 0;
        }

    /**
    * Make an instance of the class that the element's "class-name" names, through the public
    * constructor whose parameters the element's "init-params/init-param" (param-type,
    * param-value) give, in order.
    *
    * @param loader    the loader of the class, or null for the context class loader
    * @param resolver  resolves macro parameter values; none are supported, so it must be null
    */
    public static Object createInstance(XmlElement xml, ClassLoader loader, Object resolver)
        {
        return createInstance(xml, loader, resolver, null);
        }

    /**
    * As createInstance(xml, loader, resolver), checking that the instance is of clzAssignable.
    */
    public static Object createInstance(XmlElement xml, ClassLoader loader, Object resolver, Class clzAssignable)
        {
        // Any resolver is rejected before the class is loaded or anything is made.
        if (resolver != null)
            {
            throw new UnsupportedOperationException("parameter resolver");
            }
        String sClass = xml.getSafeElement("class-name").getString();
        if (sClass.length() == 0)
            {
            throw new IllegalArgumentException("no class-name in " + xml);
            }
        Class clz;
        try
            {
            // Loading with initialize true runs the class's static initializers here.
            clz = Class.forName(sClass, true, loader == null ? getContextClassLoader() : loader);
            }
        catch (ClassNotFoundException e)
            {
            // The message is not null, so the result is always a WrapperException around the
            // ClassNotFoundException.
            throw ensureRuntimeException(e, "no class " + sClass);
            }

        List<Class>  listType  = new ArrayList<>();
        List<Object> listValue = new ArrayList<>();
        for (Iterator iter = xml.getSafeElement("init-params").getElements("init-param"); iter.hasNext(); )
            {
            XmlElement xmlParam = (XmlElement) iter.next();
            // A missing or blank param-type means a String parameter.
            String     sType    = xmlParam.getSafeElement("param-type").getString("string");
            XmlElement xmlValue = xmlParam.getSafeElement("param-value");
            // Wrapper type names map to primitive classes, so "java.lang.Integer" matches a
            // constructor taking int, not Integer.
            switch (sType)
                {
                case "int": case "java.lang.Integer":
                    listType.add(int.class);
                    // Empty or non-numeric text throws NumberFormatException, which is unchecked
                    // and passes out unwrapped.
                    listValue.add(Integer.valueOf(xmlValue.getString()));
                    break;
                case "long": case "java.lang.Long":
                    listType.add(long.class);
                    listValue.add(Long.valueOf(xmlValue.getString()));
                    break;
                case "boolean": case "java.lang.Boolean":
                    listType.add(boolean.class);
                    // Any text other than "true" (any case) gives false, empty text included.
                    listValue.add(Boolean.valueOf(xmlValue.getString()));
                    break;
                case "double": case "java.lang.Double":
                    listType.add(double.class);
                    listValue.add(Double.valueOf(xmlValue.getString()));
                    break;
                case "string": case "java.lang.String":
                    listType.add(String.class);
                    listValue.add(xmlValue.getString());
                    break;
                default:
                    throw new IllegalArgumentException("unsupported param-type " + sType);
                }
            }
        Object o;
        try
            {
            // Only a public constructor whose parameter types match exactly is found. With no
            // init-param, a public no-argument constructor is needed.
            Constructor ctor = clz.getConstructor(listType.toArray(new Class[0]));
            o = ctor.newInstance(listValue.toArray());
            }
        catch (InvocationTargetException e)
            {
            // What the constructor itself threw is wrapped, not the InvocationTargetException.
            throw ensureRuntimeException(e.getCause(), "failed to make a " + sClass);
            }
        catch (ReflectiveOperationException e)
            {
            throw ensureRuntimeException(e, "failed to make a " + sClass);
            }
        // The check runs after construction, so a mismatched instance is still made and then
        // dropped.
        if (clzAssignable != null && !clzAssignable.isInstance(o))
            {
            throw new IllegalArgumentException(sClass + " is not a " + clzAssignable.getName());
            }
        return o;
        }

    /**
    * Add to xmlParams an "init-param" for each child of xmlConfig: its name as "param-name", a
    * copy of its text and children as "param-value" (the reverse of transformInitParams).
    *
    * @return xmlParams
    */
    public static XmlElement encodeInitParams(XmlElement xmlParams, XmlElement xmlConfig)
        {
        // Only the children of xmlConfig are encoded. Its own text and attributes, and the
        // attributes of each child, are not copied.
        for (Object o : xmlConfig.getElementList())
            {
            XmlElement xmlChild = (XmlElement) o;
            XmlElement xmlParam = xmlParams.addElement("init-param");
            xmlParam.addElement("param-name").setString(xmlChild.getName());
            XmlElement xmlValue = xmlParam.addElement("param-value");
            xmlValue.setString(xmlChild.getString());
            for (Object oGrand : xmlChild.getElementList())
                {
                // Each grandchild is cloned, so the copy belongs to no document before it joins
                // the list.
                xmlValue.getElementList().add(((XmlElement) oGrand).clone());
                }
            }
        return xmlParams;
        }

    /**
    * Add to xmlParent, for each "init-param" of xmlParams, a child named by its "param-name"
    * holding a copy of its "param-value" (text and children).
    *
    * @return xmlParent
    */
    public static XmlElement transformInitParams(XmlElement xmlParent, XmlElement xmlParams)
        {
        for (Iterator iter = xmlParams.getElements("init-param"); iter.hasNext(); )
            {
            XmlElement xmlParam = (XmlElement) iter.next();
            // A missing param-name gives an empty name.
            String     sName    = xmlParam.getSafeElement("param-name").getString();
            XmlElement xmlValue = xmlParam.getSafeElement("param-value");
            XmlElement xmlNew   = xmlParent.addElement(sName);
            // The value's text is trimmed by getString before it is copied.
            xmlNew.setString(xmlValue.getString());
            for (Object o : xmlValue.getElementList())
                {
                xmlNew.getElementList().add(((XmlElement) o).clone());
                }
            }
        return xmlParent;
        }
    }
