package com.cmcm.sandbox.reflect;

import java.lang.reflect.Field;

/**
 * Reads and writes fields by name, private and final ones too. The field is looked up in the
 * object's class and then in its superclasses.
 */
public class ReflectFieldReader {

    /**
     * A field that is missing, or that the runtime does not let be opened, is reported as an
     * IllegalAccessException.
     */
    private static Field findField(Object target, String name) throws IllegalAccessException {
        // The walk starts at the runtime class, so a private field declared in a superclass is
        // found too; the first class that declares the name wins, so a subclass field hides a
        // superclass field of the same name.
        for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Go on with the superclass.
            } catch (RuntimeException e) {
                // A refusal by setAccessible is a runtime exception; it is turned into the checked
                // exception that callers already handle.
                throw new IllegalAccessException(name + ": " + e);
            }
        }
        throw new IllegalAccessException("No field " + name + " in " + target.getClass().getName());
    }

    public static Object readField(Object target, String name) throws IllegalAccessException {
        return findField(target, name).get(target);
    }

    public static void writeField(Object target, String name, Object value) throws IllegalAccessException {
        findField(target, name).set(target, value);
    }

    /**
     * get, set and setFieldValue only forward to readField and writeField.
     */
    public static Object get(Object target, String name) throws IllegalAccessException {
        return readField(target, name);
    }

    public static void set(Object target, String name, Object value) throws IllegalAccessException {
        writeField(target, name, value);
    }

    public static void setFieldValue(Object target, String name, Object value) throws IllegalAccessException {
        writeField(target, name, value);
    }
}
