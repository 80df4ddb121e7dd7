/*
 * Holds the selected plugin's id and description in static fields, shared across all instances.
 * The instance map pairs plugin ids with descriptions.
 */
package net.eltevik.client.models;

import java.util.HashMap;
import java.util.Map;

public class PluginController {
    public static String selectedPluginId;
    public static String selectedPluginDescription;
    private Map<String, String> pluginsList;

    /**
     * Constructing any instance resets the shared selection to empty strings for every other user.
     */
    public PluginController() {
        selectedPluginId = "";
        selectedPluginDescription = "";
        pluginsList = new HashMap<>();
    }

    public static String getSelectedPluginId() {
        return selectedPluginId;
    }

    public void setSelectedPluginId(String selectedPlugin) {
        // The description is replaced only when the new id has an entry.
        if (pluginsList.get(selectedPlugin) != null)
            selectedPluginDescription = pluginsList.get(selectedPlugin);
        selectedPluginId = selectedPlugin;
    }

    public String[] getPluginDescriptionList() {
        // HashMap gives no defined order, so the array order is unspecified.
        return pluginsList.values().toArray(new String[0]);
    }

    public String getSelectedPluginDescription() {
        return selectedPluginDescription;
    }

    public void setSelectedPluginDescription(String selectedPluginDescription) {
        PluginController.selectedPluginDescription = selectedPluginDescription;
    }
}
