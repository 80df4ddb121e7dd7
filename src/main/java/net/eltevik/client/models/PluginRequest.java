package net.eltevik.client.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plugin request with plugin name, method name and ordered params. Fields start empty, never null.
 * Param values keep their type, so numbers stay numbers in the JSON.
 */
public class PluginRequest {
    private String pluginName;
    private String method;
    private Map<String, Object> params;

    public PluginRequest() {
        pluginName = "";
        method = "";
        params = new LinkedHashMap<>();
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void addParam(String key, Object value) {
        this.params.put(key, value);
    }
}
