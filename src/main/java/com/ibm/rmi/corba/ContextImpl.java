/*
 * A CORBA property context (CORBA 2.3, 7.6): named string properties in a tree of contexts. A
 * lookup starts at a named context up the parent chain and, unless restricted to that scope,
 * goes on to its parents; properties found nearer the start hide those further up. A property
 * name ending in '*' matches every name with that prefix. The ORB's default context is the root.
 */
package com.ibm.rmi.corba;

import java.util.LinkedHashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_CONTEXT;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CTX_RESTRICT_SCOPE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.NVList;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.TCKind;

public class ContextImpl extends Context {

    private final org.omg.CORBA.ORB orb;
    private final String name;
    private final ContextImpl parent;
    /**
     * Insertion order is kept, so get_values lists one context's properties in the order they were
     * first set; setting an existing name again replaces its value but keeps its position.
     */
    private final Map<String, Any> values = new LinkedHashMap<String, Any>();

    public ContextImpl(org.omg.CORBA.ORB orb, String name, ContextImpl parent) {
        this.orb = orb;
        // A null name is stored as "", so get_values given a null or empty scope always starts at
        // this context rather than searching for one named "".
        this.name = name == null ? "" : name;
        this.parent = parent;
    }

    public String context_name() {
        return name;
    }

    public Context parent() {
        return parent;
    }

    public Context create_child(String childName) {
        return new ContextImpl(orb, childName, this);
    }

    public synchronized void set_one_value(String prop, Any value) {
        // Values must be string-typed Anys; other kinds, empty names and nulls are rejected with
        // minor code 1 before anything is stored.
        if (prop == null || prop.length() == 0 || value == null
            || value.type().kind().value() != TCKind._tk_string)
            throw new BAD_PARAM("context property needs a name and a string value", OMGVMCID.value | 1,
                                CompletionStatus.COMPLETED_NO);
        values.put(prop, value);
    }

    public void set_values(NVList list) {
        try {
            for (int i = 0; i < list.count(); i++) {
                // A flagged item stops the loop, but the items before it have already been set.
                if (list.item(i).flags() != 0)
                    throw new BAD_PARAM("context values take no flags", OMGVMCID.value | 1,
                                        CompletionStatus.COMPLETED_NO);
                set_one_value(list.item(i).name(), list.item(i).value());
            }
        } catch (org.omg.CORBA.Bounds e) {
            throw new BAD_PARAM(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    public synchronized void delete_values(String prop) {
        // Every key the pattern matches is removed, e.g. "sys*" removes both "sys.a" and "sys.b";
        // a null pattern matches nothing and so raises BAD_CONTEXT.
        if (!values.keySet().removeIf(k -> matches(prop, k)))
            throw new BAD_CONTEXT("no context property matches " + prop, OMGVMCID.value | 2,
                                  CompletionStatus.COMPLETED_NO);
    }

    public NVList get_values(String startScope, int flags, String prop) {
        ContextImpl start = this;
        if (startScope != null && startScope.length() > 0) {
            // The search for the scope starts at this context itself, then climbs through the
            // parents.
            while (start != null && !startScope.equals(start.name))
                start = start.parent;
            if (start == null)
                throw new BAD_CONTEXT("no context scope " + startScope, OMGVMCID.value | 1,
                                      CompletionStatus.COMPLETED_NO);
        }
        Map<String, Any> found = new LinkedHashMap<String, Any>();
        for (ContextImpl c = start; c != null; c = c.parent) {
            // Each context is locked only while it is read, so a concurrent change to another
            // level of the chain may or may not be seen.
            synchronized (c) {
                for (Map.Entry<String, Any> e : c.values.entrySet())
                    if (matches(prop, e.getKey()) && !found.containsKey(e.getKey()))
                        found.put(e.getKey(), e.getValue());
            }
            // With CTX_RESTRICT_SCOPE only the start context is read.
            if ((flags & CTX_RESTRICT_SCOPE.value) != 0)
                break;
        }
        if (found.isEmpty())
            throw new BAD_CONTEXT("no context property matches " + prop, OMGVMCID.value | 2,
                                  CompletionStatus.COMPLETED_NO);
        // Example: "a" set on the parent and "a" and "b" set on this context give a list of this
        // context's "a", then "b", each with flags 0.
        NVList list = orb.create_list(found.size());
        for (Map.Entry<String, Any> e : found.entrySet())
            list.add_value(e.getKey(), e.getValue(), 0);
        return list;
    }

    private static boolean matches(String pattern, String prop) {
        if (pattern == null)
            return false;
        // A lone "*" gives an empty prefix and so matches every property.
        if (pattern.endsWith("*"))
            return prop.startsWith(pattern.substring(0, pattern.length() - 1));
        return prop.equals(pattern);
    }
}
