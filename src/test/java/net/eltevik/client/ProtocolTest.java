/*
 * Tests the line framing and JSON reading behind every answer from the PC. JsonDataCollector
 * gathers received bytes or text until a newline and posts each whole line, without its newline,
 * to a handler as MSG_DATA_RECEIVED with the line in the "data" extra.
 * JsonConvertor.toDataAttributes turns a JSON object into a map of text values.
 */
package net.eltevik.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.eltevik.client.bluetooth.JsonDataCollector;
import net.eltevik.client.bluetooth.protocol.JsonConvertor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The line framing and JSON reading that every answer from the PC rests on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	@Test
	public void anAnswerSplitOverReadsIsPassedOnWholeOnceItsLineEnds() {
		List<String> received = new ArrayList<>();
		// Handler messages reach this list only when the main looper is idled, so the list shows
		// what had been posted by then.
		JsonDataCollector collector = new JsonDataCollector(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(msg.what + " " + msg.getData().getString("data"));
			}
		});
		byte[] first = "{\"method\":\"getMetadata\",".getBytes(StandardCharsets.UTF_8);
		byte[] second = "\"data\":{\"title\":\"Été\"}}\n".getBytes(StandardCharsets.UTF_8);
		collector.dataReceived(first, first.length);
		shadowOf(Looper.getMainLooper()).idle();
		// The first piece has no newline yet, so nothing is posted even after the looper runs.
		assertEquals(0, received.size());
		collector.dataReceived(second, second.length);
		// The String overload frames its input the same way as the byte overload.
		collector.dataReceived("{\"method\":\"dialog\"}\n");
		// one read that ends an answer and starts the next
		collector.dataReceived("{\"a\":1}\n{\"b\":");
		// This read completes the held "{\"b\":" piece, so the fourth message is {"b":2}.
		collector.dataReceived("2}\n");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(JsonDataCollector.MSG_DATA_RECEIVED + " {\"method\":\"getMetadata\",\"data\":{\"title\":\"Été\"}}",
				JsonDataCollector.MSG_DATA_RECEIVED + " {\"method\":\"dialog\"}",
				JsonDataCollector.MSG_DATA_RECEIVED + " {\"a\":1}", JsonDataCollector.MSG_DATA_RECEIVED + " {\"b\":2}"), received);
	}

	@Test
	public void dataAttributesAreReadAsTheirText() {
		// A number and a boolean come back as their JSON text, and an array becomes an empty
		// string.
		Map<String, String> attributes = JsonConvertor.toDataAttributes("{\"title\":\"A\",\"track\":3,\"playing\":true,\"tags\":[\"x\"]}");
		String track = attributes.get("track");
		assertEquals("3", track);
		assertEquals("true", attributes.get("playing"));
		assertEquals("", attributes.get("tags"));
		assertEquals("A", attributes.get("title"));
		// Empty input yields an empty map rather than an error.
		assertEquals(0, JsonConvertor.toDataAttributes("").size());
	}
}
