/*
 * Calls a public method, named when the extractor is made, on each target with the stored
 * arguments and returns its result. extract looks the method up through findMethod on every call,
 * and findMethod tries the exact name and then, with no arguments, the get and is forms.
 * findMethodExact picks a public method with matching name and parameter count whose parameters
 * fits accepts.
 */
package com.tangosol.util.extractor;

import com.tangosol.util.ValueExtractor;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Extracts the result of calling a public method of the object, by name with given arguments; a
 * name that is no method is taken as a property ("name" calls getName() or isName()).
 */
public class ReflectionExtractor
        implements ValueExtractor, Serializable
    {
    public ReflectionExtractor()
        {
        }

    public ReflectionExtractor(String sMethod)
        {
        this(sMethod, null);
        }

    public ReflectionExtractor(String sMethod, Object[] aoParam)
        {
        m_sMethod = sMethod;
        // A null argument array becomes an empty one, so later code can read its length directly.
        m_aoParam = aoParam == null ? new Object[0] : aoParam;
        }

    public Object extract(Object oTarget)
        {
        // A null target yields null without any method lookup.
        if (oTarget == null)
            {
            return null;
            }
        try
            {
            return findMethod(oTarget.getClass(), m_sMethod, m_aoParam).invoke(oTarget, m_aoParam);
            }
        catch (InvocationTargetException e)
            {
            // InvocationTargetException is caught before its superclass
            // ReflectiveOperationException, so the called method's own exception becomes the cause
            // rather than the reflection wrapper.
            throw new RuntimeException("calling " + m_sMethod + " on " + oTarget.getClass().getName(), e.getCause());
            }
        catch (ReflectiveOperationException e)
            {
            throw new RuntimeException("calling " + m_sMethod + " on " + oTarget.getClass().getName(), e);
            }
        }

    /**
    * Return the public method of that name whose parameters take the arguments; a property name
    * is tried as its getter.
    */
    static Method findMethod(Class clz, String sName, Object[] aoParam)
            throws NoSuchMethodException
        {
        Method method = findMethodExact(clz, sName, aoParam);
        // The getter forms are tried only with no arguments and a non-empty name: "name" tries
        // getName, then isName.
        if (method == null && aoParam.length == 0 && sName.length() > 0)
            {
            String sProp = Character.toUpperCase(sName.charAt(0)) + sName.substring(1);
            method = findMethodExact(clz, "get" + sProp, aoParam);
            if (method == null)
                {
                method = findMethodExact(clz, "is" + sProp, aoParam);
                }
            }
        if (method == null)
            {
            throw new NoSuchMethodException(clz.getName() + "." + sName + " with " + aoParam.length + " argument(s)");
            }
        method.setAccessible(true);
        return method;
        }

    private static Method findMethodExact(Class clz, String sName, Object[] aoParam)
        {
        // getMethods lists public methods, inherited ones included, in no set order, so when two
        // overloads both fit, which one is returned is not defined.
        Method[] aMethod = clz.getMethods();
        for (int i = 0; i < aMethod.length; i++)
            {
            Method  method = aMethod[i];
            Class[] aclz   = method.getParameterTypes();
            if (method.getName().equals(sName) && aclz.length == aoParam.length && fits(aclz, aoParam))
                {
                return method;
                }
            }
        return null;
        }

    private static boolean fits(Class[] aclz, Object[] aoParam)
        {
        for (int i = 0; i < aclz.length; i++)
            {
            Object o = aoParam[i];
            // A primitive parameter is checked against its wrapper class: an int parameter takes
            // an Integer, but a long parameter does not take an Integer.
            Class clz = aclz[i].isPrimitive()
                        ? java.lang.invoke.MethodType.methodType(aclz[i]).wrap().returnType() : aclz[i];
            // A null argument fits any reference parameter but no primitive one.
            if (o == null ? aclz[i].isPrimitive() : !clz.isInstance(o))
                {
                return false;
                }
            }
        return true;
        }

    public boolean equals(Object o)
        {
        return o instanceof ReflectionExtractor && m_sMethod.equals(((ReflectionExtractor) o).m_sMethod)
            && Arrays.equals(m_aoParam, ((ReflectionExtractor) o).m_aoParam);
        }

    public int hashCode()
        {
        // Only the name is hashed; equal extractors share a name, so this stays consistent with
        // equals.
        return m_sMethod.hashCode();
        }

    public String toString()
        {
        return m_aoParam.length == 0 ? m_sMethod + "()" : m_sMethod + Arrays.toString(m_aoParam);
        }

    private String   m_sMethod;
    private Object[] m_aoParam;
    }
