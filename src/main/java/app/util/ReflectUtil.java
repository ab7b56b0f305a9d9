/*
 * Every step returns a new, unchanging ReflectUtil that carries a class, an optional target object
 * and at most one chosen method or field. Pick the class with on, from, ofClass or forName, choose
 * a member with method or field, then call invoke or get. bind swaps in another target while
 * keeping the chosen member, so one lookup can serve many instances. Every failure is wrapped in
 * the checked ReflectException.
 */
package app.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Small fluent reflection helper: pick a class or an object, then a method or field on it,
 * looked up through the class and its superclasses, private members included.
 */
public class ReflectUtil {
    public final Class<?> type;
    public final Object target;
    public final Method method;
    public final Field field;

    private ReflectUtil(Class<?> type, Object target, Method method, Field field) {
        this.type = type;
        this.target = target;
        this.method = method;
        this.field = field;
    }

    public static ReflectUtil on(Object target) {
        // The lookup starts from the object's runtime class, not from any declared type, so
        // members of a subclass are found. A null target throws NullPointerException here.
        return new ReflectUtil(target.getClass(), target, null, null);
    }

    public static ReflectUtil from(Object target) {
        return on(target);
    }

    public static ReflectUtil ofClass(Class<?> type) {
        // With no target, only static members can be used through invoke or get.
        return new ReflectUtil(type, null, null, null);
    }

    public static ReflectUtil forName(String className) throws ReflectException {
        try {
            // A class that cannot be found becomes ReflectException, like every other lookup
            // failure.
            return ofClass(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new ReflectException(e);
        }
    }

    /**
     * The same class, acting on the given instance.
     */
    public ReflectUtil bind(Object target) {
        return new ReflectUtil(type, target, method, field);
    }

    public ReflectUtil method(String name, Class<?>... parameterTypes) throws ReflectException {
        // Walks from the starting class up to Object, and the first declaration found wins, so a
        // subclass member hides a superclass member with the same name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod needs the exact parameter types: method("f", int.class) does
                // not find f(Integer). The RuntimeException catch also covers a setAccessible
                // refusal, and the search then continues upward.
                Method m = c.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                // The new instance drops any field chosen earlier, so method and field are never
                // both set.
                return new ReflectUtil(type, target, m, null);
            } catch (NoSuchMethodException | RuntimeException e) {
                // look in the superclass
            }
        }
        // The message names the starting class, not the class where the search ended.
        throw new ReflectException(new NoSuchMethodException(type.getName() + "." + name));
    }

    public ReflectUtil field(String name) throws ReflectException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return new ReflectUtil(type, target, null, f);
            } catch (NoSuchFieldException | RuntimeException e) {
                // look in the superclass
            }
        }
        throw new ReflectException(new NoSuchFieldException(type.getName() + "." + name));
    }

    public Object invoke(Object... args) throws ReflectException {
        if (method == null) {
            throw new ReflectException(new IllegalStateException("no method chosen"));
        }
        try {
            // A static method gets a null receiver, so a class-only ReflectUtil can call it; an
            // instance method needs a target from on or bind.
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, args);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // For InvocationTargetException, the called method's own exception is the cause of
            // that cause.
            throw new ReflectException(e);
        }
    }

    public Object get() throws ReflectException {
        if (field == null) {
            throw new ReflectException(new IllegalStateException("no field chosen"));
        }
        try {
            // Primitive field values come back boxed, for example an int field as an Integer.
            return field.get(Modifier.isStatic(field.getModifiers()) ? null : target);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ReflectException(e);
        }
    }

    /**
     * Checked, so every lookup and call site must catch or declare it.
     */
    public static class ReflectException extends Exception {
        public ReflectException(Throwable cause) {
            super(cause);
        }
    }
}
