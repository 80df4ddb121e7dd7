/*
 * A message from a plugin: sender name, method name and a DataTree payload. Defaults are empty
 * strings and an empty tree, so the getters return non-null values unless null is set.
 */
package net.eltevik.client.models;

import java.util.Map;

public class PluginResponse {
    private String sender;
    private String method;
    private DataTree data;

    public PluginResponse() {
        sender = "";
        method = "";
        data = new DataTree();
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String pluginName) {
        this.sender = pluginName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public DataTree getData() {
        return data;
    }

    public Map<String, String> getDataFirstLevel() {
        // Only direct children's values are returned. Deeper subtrees are dropped.
        return data.getFirstLevel();
    }

    public void setData(DataTree params) {
        this.data = params;
    }

    public void addDataParam(String key, String value) {
        this.data.put(key, value);
    }

}
