/*
 * Keeps a process-wide registry of enum constants by declaring class and name, filled by register
 * and read by lookup. Both hold the class lock while touching the map, so registrations and
 * lookups from different threads do not interleave.
 */
package com.syrobex.tools.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a name to an enum constant, per enum class. Constants register themselves (usually from
 * their constructor) and are looked up by class and name.
 */
public class EnumInstanceMap {

    /**
     * Outer key is the enum's declaring class; the inner map from names to constants is created on
     * the first registration for that class.
     */
    private static final Map<Class<?>, Map<String, Enum<?>>> INSTANCES = new HashMap<Class<?>, Map<String, Enum<?>>>();

    private EnumInstanceMap() {
    }

    /**
     * Registers the constant under the name for its enum class. A second constant under the same
     * name replaces the first.
     */
    public static synchronized void register(String name, Enum<?> instance) {
        // getDeclaringClass rather than getClass, since a constant with its own body is an
        // anonymous subclass; lookups by the enum class still find it.
        Class<?> enumClass = instance.getDeclaringClass();
        Map<String, Enum<?>> names = INSTANCES.get(enumClass);
        if (names == null) {
            names = new HashMap<String, Enum<?>>();
            INSTANCES.put(enumClass, names);
        }
        names.put(name, instance);
    }

    /**
     * The constant of the class registered under the name, or null when there is none.
     */
    public static <T extends Enum<T>> T lookup(Class<T> enumClass, String name) {
        // Initializes the enum class, so its constants have registered before the lookup.
        enumClass.getEnumConstants();
        synchronized (EnumInstanceMap.class) {
            Map<String, Enum<?>> names = INSTANCES.get(enumClass);
            return names == null ? null : enumClass.cast(names.get(name));
        }
    }
}
