package com.cmcm.sandbox.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a method of a service object by name, for methods whose parameter types differ between
 * Android versions.
 */
public class ServiceInvoker {

    /**
     * Calls the first public method of the object that has this name and takes this many
     * arguments.
     */
    public static Object invoke(Object who, String methodName, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Only public methods, inherited ones included, are listed, and their order is
        // unspecified; with two overloads of the same arity, which one is called is not fixed.
        for (Method method : who.getClass().getMethods()) {
            // Argument types are not compared; a mismatch surfaces from invoke.
            if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                // Without this, invoke rejects a public method declared in a class that is not
                // public.
                method.setAccessible(true);
                return method.invoke(who, args);
            }
        }
        throw new NoSuchMethodException(who.getClass().getName() + "." + methodName + " with "
                + args.length + " arguments");
    }
}
