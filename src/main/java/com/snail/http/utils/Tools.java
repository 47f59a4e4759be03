/*
 * Static helpers for building random alphanumeric strings, creating an object by class name,
 * splitting a dotted "package.Class.method" string, and calling methods reflectively. The
 * callMethod overloads come in pairs: the form without a boolean delegates to its twin with
 * accessible set to false. The twin looks up a method declared directly on the class, sets its
 * accessibility and invokes it. Overloads that take a Class invoke on a fresh instance made by the
 * no-argument constructor. Overloads that take an Object invoke on that object.
 */
package com.snail.http.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Random;

public class Tools {

    /**
     * Picks each character uniformly from the 62 letters and digits, using a new SecureRandom on
     * every call. A length of zero or less yields an empty string.
     */
    public static String getRandomString(int length) {
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Loads the class by its fully qualified name through the caller's class loader and builds it
     * with the no-argument constructor. A missing class or unusable constructor surfaces as one of
     * the declared exceptions.
     */
    public static Object getObject(String classname) throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        Class clazz = Class.forName(classname);
        return clazz.newInstance();
    }

    /**
     * Splits on every dot, keeps the last segment as the method name and rejoins the others as the
     * class name. For example, "com.example.Foo.bar" gives ["com.example.Foo", "bar"].
     */
    public static String[] parseClassMethod(String classMethodString) {

        String[] info = classMethodString.split("\\.");
        String[] ret = new String[2];
        // Input without a dot, such as "bar" or "", gives a zero-length array rather than a pair.
        // Callers must check the length before indexing.
        if (info.length < 2) {
            return new String[0];
        }

        ret[0] = "";
        for (int i = 0; i < info.length; i++) {
            if (i < info.length - 1) {
                ret[0] += "." + info[i];
            } else {
                ret[1] = info[i];
            }
        }
        // Every earlier segment was appended with a leading dot, so the first character is dropped
        // to remove the extra one. For example, ".com.example.Foo" becomes "com.example.Foo".
        ret[0] = ret[0].substring(1);

        return ret;

    }

    public static <T> T callMethod(Class clazz, String _method, Class[] types, Object[] args, Class<T> rettype) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
        return Tools.<T>callMethod(clazz, _method, types, args, rettype, false);
    }

    public static <T> T callMethod(Class clazz, String _method, Class[] types, Object[] args, Class<T> rettype, boolean accessible) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
        // getDeclaredMethod sees only methods declared on clazz itself, not inherited ones. The
        // types array must match the parameter types exactly, or NoSuchMethodException is thrown.
        Method method = clazz.getDeclaredMethod(_method, types);
        // With accessible set to false, invoking a private or otherwise inaccessible method throws
        // IllegalAccessException. Passing true allows it.
        method.setAccessible(accessible);
        // A new instance is made on every call, so no state carries over between calls. The cast
        // to T is unchecked, so a wrong rettype only fails where the caller uses the result.
        // Exceptions thrown by the target method arrive wrapped in InvocationTargetException.
        return (T) method.invoke(clazz.newInstance(), args);
    }

    public static void callMethod(Class clazz, String _method, Class[] types, Object[] args) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
        Tools.callMethod(clazz, _method, types, args, false);
    }

    public static void callMethod(Class clazz, String _method, Class[] types, Object[] args, boolean accessible) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
        Method method = clazz.getDeclaredMethod(_method, types);
        method.setAccessible(accessible);
        // Any return value is discarded, and the fresh instance is dropped after the call.
        method.invoke(clazz.newInstance(), args);
    }

    public static <T> T callMethod(Class clazz, String _method, Class<T> rettype) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
        return Tools.<T>callMethod(clazz, _method, rettype, false);
    }

    public static <T> T callMethod(Class clazz, String _method, Class<T> rettype, boolean accessible) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
        // The lookup is for a method with no parameters, so an overload that takes arguments is
        // not matched.
        Method method = clazz.getDeclaredMethod(_method);
        method.setAccessible(accessible);
        return (T) method.invoke(clazz.newInstance());
    }

    public static void callMethod(Class clazz, String _method) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
        Tools.callMethod(clazz, _method, false);
    }

    public static void callMethod(Class clazz, String _method, boolean accessible) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {

        Method method = clazz.getDeclaredMethod(_method);
        method.setAccessible(accessible);

        method.invoke(clazz.newInstance());
    }

    public static <T> T callMethod(Object object, String _method, Class[] types, Object[] args, Class<T> rettype) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return Tools.<T>callMethod(object, _method, types, args, rettype, false);
    }

    public static <T> T callMethod(Object object, String _method, Class[] types, Object[] args, Class<T> rettype, boolean accessible) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // The lookup uses the runtime class of the object. A method declared only in a superclass
        // is therefore not found and throws NoSuchMethodException.
        Method method = object.getClass().getDeclaredMethod(_method, types);
        method.setAccessible(accessible);
        // The object's own state is used and may be changed by the call, unlike the Class-based
        // overloads.
        return (T) method.invoke(object, args);
    }

    public static void callMethod(Object object, String _method, Class[] types, Object[] args) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Tools.callMethod(object, _method, types, args, false);
    }

    public static void callMethod(Object object, String _method, Class[] types, Object[] args, boolean accessible) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method method = object.getClass().getDeclaredMethod(_method, types);
        method.setAccessible(accessible);
        // Any return value of the invoked method is discarded.
        method.invoke(object, args);
    }

    public static <T> T callMethod(Object object, String _method, Class<T> rettype) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return Tools.<T>callMethod(object, _method, rettype, false);
    }

    public static <T> T callMethod(Object object, String _method, Class<T> rettype, boolean accessible) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Only a parameterless method declared on the object's own runtime class can match.
        Method method = object.getClass().getDeclaredMethod(_method);
        method.setAccessible(accessible);
        return (T) method.invoke(object);
    }

    public static void callMethod(Object object, String _method) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Tools.callMethod(object, _method, false);
    }

    public static void callMethod(Object object, String _method, boolean accessible) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        Method method = object.getClass().getDeclaredMethod(_method);
        method.setAccessible(accessible);

        // The result is ignored, and failures propagate as the declared reflective exceptions.
        method.invoke(object);
    }
}
