/*
 * Builds a nested, resolved SimpleConfigObject tree from flat entries whose keys are dotted paths.
 * a splits each String key into a Y_2 chain and hands the resulting map to b. b finds every
 * ancestor path and places each leaf value in its parent's child map. It then wraps each
 * ancestor's map as an object and puts that into its own parent's map, ending at the root map.
 */
package com.typesafe.config.impl;

import com.typesafe.config.ConfigException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class c0_2 {
    // Turns a dotted key into a chain of Y_2 elements, outermost element first.
    private static Y_2 splitPath(String str) {
        // The last segment is split off first, and each loop pass prepends the next segment to its
        // left, so "a.b.c" gives c, then b→c, then a→b→c.
        int lastIndexOf = str.lastIndexOf('.');
        String keyName;
        if (lastIndexOf < 0) {
            keyName = str;
        } else {
            keyName = str.substring(lastIndexOf+1);
            
        }
        Y_2 p = new Y_2(keyName, null);
        str = lastIndexOf < 0 ? null : str.substring(0, lastIndexOf);
        while (str != null) {
            lastIndexOf = str.lastIndexOf('.');
            if (lastIndexOf < 0) {
                keyName = str;
            } else {
                keyName = str.substring(lastIndexOf+1);
            }
            p = new Y_2(keyName, p);
            lastIndexOf = str.lastIndexOf('.');
            if (lastIndexOf < 0) {
                str = null;
            } else {
                str = str.substring(0, lastIndexOf);
            }
        }
        return p;
    }

    /**
     * Non-String keys are skipped; passing true makes b keep only String values, as quoted
     * strings, and drop any path that is also a parent.
     */
    public static c_2 a(v4.f_2 origin, Set entrySet) {
        HashMap<Y_2, Object> pathMap = new HashMap<Y_2, Object>();
        for (Map.Entry entry : (Set<Map.Entry>) entrySet) {
            Object key = entry.getKey();
            if (key instanceof String) {
                pathMap.put(splitPath((String) key), entry.getValue());
            }
        }
        return b(origin, pathMap, true);
    }

    public static c_2 b(v4.f_2 origin, HashMap<Y_2, Object> entries, boolean isFromMap) {
        HashSet<Y_2> allKeys = new HashSet<Y_2>();
        HashSet<Y_2> leafKeys = new HashSet<Y_2>();

        for (Y_2 pathKey : entries.keySet()) {
            leafKeys.add(pathKey);

            // d() serves as the parent path, null at the top, so allKeys gets every proper prefix,
            // for example a.b and a for a.b.c.
            Y_2 current = pathKey.d();
            while (current != null) {
                allKeys.add(current);
                current = current.d();
            }
        }

        if (isFromMap) {
            // From a map, a value whose path is also a parent is dropped so the object wins: for
            // a.b=1 and a.b.c=2 only a.b.c survives.
            leafKeys.removeAll(allKeys);
        }
        else {
            // In the other mode the same clash is an error, because no entry order can settle it.
            for (Y_2 leaf : leafKeys) {
                if (allKeys.contains(leaf)) {
                    throw new ConfigException.BugOrBroken("In the map, path '" + leaf.e()
                            + "' occurs as both the parent object of a value and as a value. "
                            + "Because Map has no defined ordering, this is a broken situation.");
                }
            }
        }

        Map<String, f_2> root = new HashMap<String, f_2>();
        HashMap<Y_2, Map<String, f_2>> nonLeaf = new HashMap<Y_2, Map<String, f_2>>();
        for (Y_2 fullPath : allKeys) {
            // Every ancestor gets its own empty child map before any leaf is placed, so the parent
            // lookups below never miss.
            nonLeaf.put(fullPath, new HashMap<String, f_2>());
        }

        for (Y_2 fullPath : leafKeys) {
            Y_2 parentPath = fullPath.d();
            Map<String, f_2> parent = parentPath != null ? nonLeaf
                    .get(parentPath) : root;

            // walk to the last element of the path
            Y_2 leafKey = fullPath;
            while (leafKey.b != null) {
                leafKey = leafKey.b;
            }
            f_2 value;
            if (isFromMap) {
                // Non-String map values become null and are skipped at the put below.
                value = entries.get(fullPath) instanceof String ?
                    new ConfigString.Quoted(origin, (String) entries.get(fullPath))
                    : null;
            } else {
                // Other values are converted with their keys read as paths.
                value = t_2.b(
                    entries.get(fullPath), origin, FromMapMode.KEYS_ARE_PATHS
                );
            }
            if (value != null) {
                parent.put(leafKey.a, value);
            }
        }

        List<Y_2> sortedNonLeafKeys = new ArrayList<Y_2>();
        sortedNonLeafKeys.addAll(allKeys);
        // Ancestors are attached in the comparator's order; each object takes its path's child map
        // and goes into its parent's map, or root, under its last segment name.
        Collections.sort(sortedNonLeafKeys, new B0.p_2(8));

        for (Y_2 fullPath : sortedNonLeafKeys) {
            Map<String, f_2> values = nonLeaf.get(fullPath);

            Y_2 parentPath = fullPath.d();
            Map<String, f_2> parent = parentPath != null ? nonLeaf
                    .get(parentPath) : root;

            SimpleConfigObject o = new SimpleConfigObject(origin, values, ResolveStatus.RESOLVED,
                    false);
            Y_2 lastKey = fullPath;
            while (lastKey.b != null)  {
                lastKey = lastKey.b;
            }
            parent.put(lastKey.a, o);
        }

        return new SimpleConfigObject(origin, root, ResolveStatus.RESOLVED,
                false);
    }
}
