package net.eltevik.client.bluetooth.protocol;

import java.util.Iterator;
import java.util.Map;

import net.eltevik.client.models.DataTree;

import org.codehaus.jackson.JsonNode;

/**
 * Parses data from response in a separate thread. Also notifies if some data
 * are visible.
 */
class ParseDataThread extends Thread {
	JsonNode rootDataNode = null;
	/**
	 * The initializer value is always replaced by the constructor argument.
	 */
	DataTree dataToFill = new DataTree();
	
	public ParseDataThread(JsonNode rootDataNode, DataTree dataToFill) {
		this.rootDataNode = rootDataNode;
		this.dataToFill = dataToFill;
	}
	@Override
	/**
	 * After executing this virtual method data are parsed from root node and results
	 * are filled in given DataTree object.
	 */
	public void run() {
		parseData(rootDataNode, dataToFill);
	}
	/**
	 * Recursive method going through data stream at each leaf is instance of
	 * DataTree saved.
	 *
	 * @param argDataNode JsonNode containing data to parse.
	 * @param argDataToFill DataTree filled with parsed data.
	 * @return DataTree containing data attached to response.
	 */
	public DataTree parseData(JsonNode argDataNode, DataTree argDataToFill) {
		// A null node, such as an absent "data" field, leaves the tree unchanged.
		if (argDataNode != null) {
			Iterator<Map.Entry<String, JsonNode>> iter = argDataNode.getFields();
			while (iter.hasNext()) {
				Map.Entry<String, JsonNode> dataNode = iter.next();
				// Arrays are containers without fields, so an array becomes an empty subtree.
				if (dataNode.getValue().isContainerNode()) {
					DataTree subTree = new DataTree();
					
					parseData(dataNode.getValue(), subTree);
					// The subtree is added only after it is filled, so it appears complete.
					argDataToFill.put(dataNode.getKey(), subTree);
				} else {
					argDataToFill.put(dataNode.getKey(), dataNode.getValue().asText());
					// Notification always goes to the root tree passed to the constructor, once
					// per leaf at any depth, so a waiter on it wakes for each value.
					synchronized (dataToFill) {
						dataToFill.notify();
					}
				}
			}
		}
		return argDataToFill;
	}
}
