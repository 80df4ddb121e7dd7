package net.eltevik.client.bluetooth.protocol;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.eltevik.client.models.DataTree;
import net.eltevik.client.models.PluginRequest;
import net.eltevik.client.models.PluginResponse;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Converts data transferred from device suitable presentation of it.
 */

public class JsonConvertor {

	/**
	 * Parses plugin request.
	 * @param jsonTxt Plugin request written in JSON.
	 * @return Plugin request.
	 */
	public static PluginRequest toPluginRequest(String jsonTxt) {
		// On any error a partly filled request is returned, never null.
		PluginRequest pluginRequest = new PluginRequest();
		try {
			// If the text is not a JSON object, the cast throws ClassCastException, which is
			// caught and ignores the remaining fields.
			JSONObject json = (JSONObject) new JSONTokener(jsonTxt).nextValue();
			pluginRequest.setMethod(json.getString("method"));
			// This reads the name from "sender", while toJson(PluginRequest) writes it under
			// "plugin".
			// Plugin name which also sends the request
			pluginRequest.setPluginName(json.getString("sender"));
			JSONObject jsonParams = json.getJSONObject("params");
			@SuppressWarnings("unchecked")
			Iterator<String> jsonParamsIterator = jsonParams.keys();
			while (jsonParamsIterator.hasNext()) { // Iterating through all params
				String key = jsonParamsIterator.next();
				String paramValue = "";
				// Numbers, booleans, null and nested values are stored as "".
				if (jsonParams.get(key) instanceof String) { // We only use values as string
					paramValue = (String)jsonParams.get(key);
				}
				// Add pair of parameter to stored
				pluginRequest.addParam(key, paramValue);
			}
		} catch (JSONException ex) {
			Logger.getLogger(JsonConvertor.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ClassCastException ex){
			
		}
		return pluginRequest;
	}

	public static String toJson(PluginRequest pluginRequest) {
		JSONObject json = new JSONObject();
		try {
			json.put("method",
					pluginRequest.getMethod());
			// Plugin name which sends the request
			json.put("plugin",
					pluginRequest.getPluginName());
			JSONObject jsonParams = new JSONObject();
			json.put("params", jsonParams);
			for (String key : pluginRequest.getParams().keySet()) { // Iterating through all params
				jsonParams.put(key, pluginRequest.getParams().get(key));
			}
		} catch (JSONException ex) {
			Logger.getLogger(JsonConvertor.class.getName()).log(Level.SEVERE, null, ex);
		}
		return json.toString();
	}

	/**
	 * Parses JSON to representation Java class.
	 * Supposed parsing JSON from device.
	 * @param jsonTxt
	 * @return
	 */
	public static PluginResponse toPluginResponse(String jsonTxt) {
		return toPluginResponse(jsonTxt, true);
	}

	public static PluginResponse toPluginResponse(String jsonTxt,
	                                              boolean isBlockingCall) {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode rootNode = null;

		PluginResponse pluginResponse = new PluginResponse();

		try {
			// Any read error returns an empty response with method and sender unset.
			rootNode = mapper.readTree(jsonTxt);
		} catch (JsonParseException ex) {
			Logger.getLogger(JsonConvertor.class.getName()).log(
					Level.SEVERE, null, ex);
			return pluginResponse;
		} catch (JsonMappingException ex) {
			Logger.getLogger(JsonConvertor.class.getName()).log(
					Level.SEVERE, null, ex);
			return pluginResponse;
		} catch (IOException ex) {
			Logger.getLogger(JsonConvertor.class.getName()).log(
					Level.SEVERE, null, ex);
			return pluginResponse;
		}

		// path() never returns null; an absent key yields a missing node whose text is "".
		pluginResponse.setMethod(rootNode.path("method")
				.asText());
		pluginResponse.setSender(rootNode.path("sender")
				.asText());

		// Create data to fill from other thread and wait for its completion.
		DataTree tree = pluginResponse.getData();

		// If "data" is absent, get returns null and the thread leaves the tree empty.
		ParseDataThread dataThread = new ParseDataThread(rootNode
				.get("data"), tree);
		dataThread.start();
		// A non-blocking call returns while the tree is still being filled. The thread notifies on
		// the tree after each leaf, so callers can wait on it. An interrupted join also returns a
		// possibly incomplete tree.
		if (isBlockingCall) {
			try {
				dataThread.join();
			} catch (InterruptedException ex) {
				Logger.getLogger(JsonConvertor.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		}
		return pluginResponse;
	}

	public static String toJson(PluginResponse pluginResponse) {
		JSONObject json = new JSONObject();
		try {
			json.put("method",
					pluginResponse.getMethod());
			json.put("sender",
					pluginResponse.getSender());
			JSONObject jsonParams = new JSONObject();
			json.put("data", jsonParams);
			for (String key : pluginResponse.getData().keySet()) { // Iterating through all params
				// Values, including nested DataTree instances, are put as they are.
				jsonParams.put(key, pluginResponse.getData().get(key));
			}
		} catch (JSONException ex) {
			Logger.getLogger(JsonConvertor.class.getName()).log(
					Level.SEVERE, null, ex);
		}
		return json.toString();
	}

	/**
	 * Convert json into other structures of data.
	 * @param jsonTxt Json text ready to parse. String must not end and start
	 * with '\n'.
	 * @return Map with attributes inserted in given json.
	 */
	public static Map<String, String> toDataAttributes(String jsonTxt) {
		ObjectMapper mapper = new ObjectMapper();

		// A parse failure returns this empty map. Each value is stored as its text, as
		// ParseDataThread stores a leaf; nested values have none and are stored as "".
		LinkedHashMap<String, String> dataAttributes = new LinkedHashMap<String, String>();

		try {
			Iterator<Map.Entry<String, JsonNode>> fields = mapper.readTree(jsonTxt).getFields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				dataAttributes.put(field.getKey(), field.getValue().asText());
			}
		} catch (JsonParseException ex) {
			Logger.getLogger(JsonConvertor.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (JsonMappingException ex) {
			Logger.getLogger(JsonConvertor.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(JsonConvertor.class.getName()).log(
					Level.SEVERE, null, ex);
		}

		return dataAttributes;
	}
}
