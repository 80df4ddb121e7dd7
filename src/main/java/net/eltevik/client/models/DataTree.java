/*
 * A tree of string values keyed by strings, where each node holds its own value and an
 * insertion-ordered map of child nodes. Callers build it with the two put overloads, descend with
 * get, and flatten one level with getFirstLevel.
 */
package net.eltevik.client.models;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataTree {
    private String value;
    private Map<String, DataTree> keyTree;

    public DataTree() {
        value = "";
        keyTree = new LinkedHashMap<>();
    }

    public DataTree(String value) {
        this.value = value;
        keyTree = new LinkedHashMap<>();
    }

    public String value() {
        return value;
    }

    public DataTree get(String key) {
        // A missing key yields a new, detached empty node instead of null, so chained get calls
        // never throw. Anything put into that node is not stored in this tree.
        return keyTree.containsKey(key) ? keyTree.get(key) : new DataTree();
    }

    public void put(String key, String value) {
        keyTree.put(key, new DataTree(value));
    }

    public Set<String> keySet() {
        return keyTree.keySet();
    }

    public Map<String, String> getFirstLevel() {
        Map<String, String> retMap = new LinkedHashMap<>();
        for (String key : keyTree.keySet()) {
            retMap.put(key, keyTree.get(key).value());
        }
        return retMap;
    }

    public void put(String key, DataTree subTree) {
        keyTree.put(key, subTree);
    }
}
