/*
 * Keeps the values of listed fields in a map, and records the entry and exit callbacks of listed
 * methods as text that getCallbacks returns. No handlers are called in this stub, unlike the iPOJO
 * InstanceManager, which passes these callbacks on to its handlers.
 */
package org.apache.felix.ipojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the iPOJO-style runtime's InstanceManager (the old API with getterCallback,
 * setterCallback, entryCallback and exitCallback): holds the values of the fields it lists and
 * records the entry and exit callbacks of the methods it lists.
 */
public class InstanceManager implements ComponentInstance {

    /**
     * The registered field names, or null.
     */
    private final Set<String> fields;

    /**
     * The registered method keys, or null.
     */
    private final Set<String> methods;

    /**
     * The values of the registered fields.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * The callbacks received, in order: "entry key" or "exit key result".
     */
    private final List<String> callbacks = new ArrayList<String>();

    /**
     * @param fields the registered field names, or null
     * @param methods the registered method keys, or null
     */
    public InstanceManager(Set<String> fields, Set<String> methods) {
        this.fields = fields;
        this.methods = methods;
    }

    /**
     * @return the registered field names, or null
     */
    public Set<String> getRegistredFields() {
        return fields;
    }

    /**
     * @return the registered method keys, or null
     */
    public Set<String> getRegistredMethods() {
        return methods;
    }

    /**
     * @param field the field name
     * @return the value held for that field
     */
    public Object getterCallback(String field) {
        return values.get(field);
    }

    /**
     * @param field the field name
     * @param value the value to hold for that field
     */
    public void setterCallback(String field, Object value) {
        values.put(field, value);
    }

    /**
     * @param method the method key entered
     */
    public void entryCallback(String method) {
        callbacks.add("entry " + method);
    }

    /**
     * @param method the method key exited
     * @param result its result, or the exception it throws
     */
    public void exitCallback(String method, Object result) {
        callbacks.add("exit " + method + " " + result);
    }

    /**
     * @return the callbacks received, in order
     */
    public List<String> getCallbacks() {
        return callbacks;
    }
}
