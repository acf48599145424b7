package com.tangosol.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers: methods called by name, with the public method whose parameters the
 * arguments can be assigned to.
 */
public abstract class ClassHelper
        extends Base
    {
    /**
    * The arguments of a method that takes none.
    */
    public static final Object[] VOID = new Object[0];

    /**
    * Call the named public method of the object.
    *
    * @return what the method returns
    */
    public static Object invoke(Object o, String sName, Object[] aoParam)
            throws Exception
        {
        // o must not be null, since its class is used for the lookup. aoParam must not be null;
        // pass VOID when there are no arguments.
        return call(findMethod(o.getClass(), sName, aoParam, false), o, aoParam);
        }

    /**
    * Return the class name without its package.
    */
    public static String getSimpleName(Class clz)
        {
        String sName = clz.getName();
        // With no package, lastIndexOf gives -1 and the whole name is returned. A nested class
        // keeps its "Outer$Inner" form.
        return sName.substring(sName.lastIndexOf('.') + 1);
        }

    /**
    * Call the named public static method of the class.
    *
    * @return what the method returns
    */
    public static Object invokeStatic(Class clz, String sName, Object[] aoParam)
            throws Exception
        {
        // The target is null because the method is static.
        return call(findMethod(clz, sName, aoParam, true), null, aoParam);
        }

    private static Object call(Method method, Object o, Object[] aoParam)
            throws Exception
        {
        try
            {
            return method.invoke(o, aoParam);
            }
        catch (InvocationTargetException e)
            {
            Throwable eCause = e.getCause();
            // The called method's own Exception is rethrown unwrapped. A cause that is not an
            // Exception, such as an Error, stays wrapped in the InvocationTargetException.
            throw eCause instanceof Exception ? (Exception) eCause : e;
            }
        }

    private static Method findMethod(Class clz, String sName, Object[] aoParam, boolean fStatic)
            throws NoSuchMethodException
        {
        // getMethods includes inherited public methods, in no fixed order, and the first match
        // wins. When two overloads both accept the arguments, either one may be called.
        for (Method method : clz.getMethods())
            {
            if (method.getName().equals(sName)
                    && Modifier.isStatic(method.getModifiers()) == fStatic
                    && isAssignable(method.getParameterTypes(), aoParam))
                {
                return method;
                }
            }
        throw new NoSuchMethodException(clz.getName() + "." + sName);
        }

    private static boolean isAssignable(Class[] aclzParam, Object[] aoParam)
        {
        // There is no varargs expansion: the argument count must match exactly.
        if (aclzParam.length != aoParam.length)
            {
            return false;
            }
        for (int i = 0; i < aclzParam.length; i++)
            {
            Class  clz = aclzParam[i];
            Object o   = aoParam[i];
            // A null argument matches any reference parameter but no primitive one. A primitive
            // parameter accepts only its own wrapper, with no widening, so an Integer does not
            // match long.
            if (o == null ? clz.isPrimitive() : !wrap(clz).isInstance(o))
                {
                return false;
                }
            }
        return true;
        }

    private static Class wrap(Class clz)
        {
        if (!clz.isPrimitive())
            {
            return clz;
            }
        // Anything not matched above falls through to Double.
        return clz == int.class ? Integer.class : clz == long.class ? Long.class
             : clz == boolean.class ? Boolean.class : clz == byte.class ? Byte.class
             : clz == short.class ? Short.class : clz == char.class ? Character.class
             : clz == float.class ? Float.class : Double.class;
        }
    }
