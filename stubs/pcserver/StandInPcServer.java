/*
 * Stand-in for the PC server that the app drives over Bluetooth. The real one commands a PC's media
 * players and power, and is not rebuilt here. This one speaks the app's protocol over two streams,
 * one JSON object a line each way, and computes its answers from the requests and from a folder of
 * this machine that it serves. It plays, powers off and types nothing: a player's state is kept,
 * power actions are only answered with a dialog.
 */
package pcserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class StandInPcServer {

	public static final String NAME = "Stand-in PC";
	public static final String FILE_BROWSER = "file_browser";
	public static final String PLAYER = "player";
	public static final String POWER = "powermanager";

	/** What the player offers as buttons: the remote's own and a few more. */
	private static final List<String> BUTTON_METHODS = Arrays.asList("up", "down", "left", "right",
			"ok", "menu", "back", "mute", "play", "stop", "fast_backward", "fast_forward", "backward",
			"forward", "volumeUp", "volumeDown", "shuffle", "repeat", "fullscreen", "playNextTrack");

	/** Every method the player knows. */
	private static final List<String> PLAYER_METHODS = Arrays.asList("up", "down", "left", "right",
			"ok", "menu", "back", "mute", "exit", "play", "stop", "fast_backward", "fast_forward",
			"backward", "forward", "volumeUp", "volumeDown", "keyboardInput", "playerSeek",
			"getMethodList", "getMetadata", "playerGetPosition", "playbackStatus", "getMediaList", "mediaPlayItem",
			"browserPlayItem", "fileAddToPlaylist", "getPlaylist", "playItemFromPlaylist",
			"playlistRemoveItem", "playlistClear", "shuffle", "repeat", "repeatOne", "fullscreen",
			"playNextTrack", "power_exit", "power_afterend");

	private final ObjectMapper mMapper = new ObjectMapper();
	private final File mRoot;
	private final List<String> mRequests = new CopyOnWriteArrayList<String>();
	private OutputStream mOut;

	private final List<File> mPlaylist = new ArrayList<File>();
	private final List<Integer> mPlaylistIds = new ArrayList<Integer>();
	private int mNextId = 1;
	private boolean mShuffle, mRepeat, mRepeatOne;
	private final Random mRandom = new Random();

	private File mCurrent;
	private boolean mPlaying;
	private long mPosition;
	private long mStartedAt;

	public StandInPcServer(File root) {
		mRoot = root.getAbsoluteFile();
	}

	/** Every request line received so far, oldest first. */
	public List<String> getRequests() {
		return mRequests;
	}

	/** Answers the requests read from in on out until in ends or the link is closed. */
	public void serve(InputStream in, OutputStream out) {
		synchronized (this) {
			mOut = out;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				mRequests.add(line);
				ObjectNode answer = answer(line);
				if (answer != null) {
					synchronized (this) {
						if (mOut == null) return;
						mOut.write((answer.toString() + "\n").getBytes(StandardCharsets.UTF_8));
						mOut.flush();
					}
				}
			}
		} catch (IOException e) {
			// the link is gone
		}
	}

	/** Closes the link from the PC side. */
	public synchronized void close() throws IOException {
		if (mOut != null) {
			mOut.close();
			mOut = null;
		}
	}

	/** The answer to one request line, or null where the app reads none. */
	public synchronized ObjectNode answer(String line) throws IOException {
		JsonNode request = mMapper.readTree(line);
		String plugin = request.path("plugin").asText();
		String method = request.path("method").asText();
		JsonNode params = request.path("params");
		ObjectNode data = mMapper.createObjectNode();

		if (plugin.equals("core") && method.equals("getPluginList")) {
			data.put(FILE_BROWSER, "File browser");
			data.put(PLAYER, "Media player");
		} else if (plugin.equals(FILE_BROWSER) && method.equals("getFilesList")) {
			return list(plugin, method, params.path("path").asText());
		} else if (plugin.equals(FILE_BROWSER) && method.equals("getMethodList")) {
			data.put("getFilesList", "getFilesList");
		} else if (plugin.equals(POWER) && method.startsWith("power_")) {
			String timeout = params.path("timeout").asText();
			return dialog(plugin, "info", method.substring(6) + (timeout.isEmpty() ? ""
					: " in " + timeout + " seconds"));
		} else if (plugin.equals(PLAYER) && PLAYER_METHODS.contains(method)) {
			return player(method, params);
		} else {
			return dialog(plugin, "error", "unknown method " + plugin + "." + method);
		}
		return response(plugin, method, data);
	}

	private ObjectNode player(String method, JsonNode params) throws IOException {
		ObjectNode data = mMapper.createObjectNode();
		if (method.equals("getMethodList")) {
			for (String buttonMethod : BUTTON_METHODS) {
				data.put(buttonMethod, buttonMethod);
			}
		} else if (method.equals("getMetadata")) {
			data.put("title", mCurrent == null ? "" : mCurrent.getName());
			data.put("album", mCurrent == null ? "" : mCurrent.getParentFile().getName());
			data.put("artist", "");
			data.put("genre", "");
			data.put("year", "");
			data.put("timeLength", Long.toString(length()));
		} else if (method.equals("playerGetPosition")) {
			data.put("time", Long.toString(position()));
		} else if (method.equals("playbackStatus")) {
			data.put("status", mPlaying ? "Playing" : mCurrent == null ? "Stopped" : "Paused");
		} else if (method.equals("getMediaList")) {
			return list(PLAYER, method, params.path("path").asText());
		} else if (method.equals("getPlaylist")) {
			for (int i = 0; i < mPlaylist.size(); i++) {
				ObjectNode item = data.putObject(mPlaylistIds.get(i) + ". " + mPlaylist.get(i).getName());
				item.put("path", Integer.toString(mPlaylistIds.get(i)));
				item.put("type", "f");
			}
		} else if (method.equals("power_exit") || method.equals("power_afterend")) {
			return dialog(PLAYER, "info", method.substring(6));
		} else {
			return change(method, params);
		}
		return response(PLAYER, method, data);
	}

	/** Requests that change the player's state; an error is answered as a dialog. */
	private ObjectNode change(String method, JsonNode params) {
		if (method.equals("browserPlayItem") || method.equals("mediaPlayItem")
				|| method.equals("fileAddToPlaylist")) {
			File file = resolve(params.path("path").asText());
			if (file == null) return dialog(PLAYER, "error", "no such file " + params.path("path").asText());
			List<File> files = file.isDirectory() ? children(file, false) : Arrays.asList(file);
			for (File each : files) {
				mPlaylist.add(each);
				mPlaylistIds.add(mNextId++);
			}
			if (!method.equals("fileAddToPlaylist") && !files.isEmpty()) play(files.get(0), 0);
		} else if (method.equals("playItemFromPlaylist") || method.equals("playlistRemoveItem")) {
			int index = mPlaylistIds.indexOf(Integer.valueOf(params.path("itemId").asInt(-1)));
			if (index < 0) return dialog(PLAYER, "error", "no playlist item " + params.path("itemId").asText());
			if (method.equals("playItemFromPlaylist")) {
				play(mPlaylist.get(index), 0);
			} else {
				mPlaylist.remove(index);
				mPlaylistIds.remove(index);
			}
		} else if (method.equals("playlistClear")) {
			mPlaylist.clear();
			mPlaylistIds.clear();
		} else if (method.equals("shuffle")) {
			mShuffle = !mShuffle;
		} else if (method.equals("repeat")) {
			mRepeat = !mRepeat;
		} else if (method.equals("repeatOne")) {
			mRepeatOne = !mRepeatOne;
		} else if (method.equals("play")) {
			if (mPlaying) {
				mPosition = position();
				mPlaying = false;
			} else if (mCurrent != null) {
				play(mCurrent, mPosition);
			} else if (!mPlaylist.isEmpty()) {
				play(mPlaylist.get(0), 0);
			}
		} else if (method.equals("stop")) {
			mPlaying = false;
			mPosition = 0;
		} else if (method.equals("playerSeek")) {
			seek(params.path("time").asLong());
		} else if (method.equals("fast_forward") || method.equals("fast_backward")) {
			seek(position() + (method.equals("fast_forward") ? 10 : -10));
		} else if (method.equals("forward") || method.equals("playNextTrack") || method.equals("backward")) {
			skip(method.equals("backward") ? -1 : 1);
		}
		return null;
	}

	private void play(File file, long position) {
		mCurrent = file;
		mPosition = position;
		mStartedAt = System.currentTimeMillis();
		mPlaying = true;
	}

	private void seek(long time) {
		mPosition = Math.max(0, Math.min(length(), time));
		mStartedAt = System.currentTimeMillis();
	}

	/** The next or previous playlist item, as shuffle, repeat and repeat one have it. */
	private void skip(int step) {
		int index = mPlaylist.indexOf(mCurrent);
		if (mPlaylist.isEmpty() || mRepeatOne) {
			index = Math.max(index, 0);
		} else if (mShuffle) {
			index = mRandom.nextInt(mPlaylist.size());
		} else {
			index += step;
			if (mRepeat) index = (index + mPlaylist.size()) % mPlaylist.size();
		}
		if (index < 0 || index >= mPlaylist.size()) {
			mPlaying = false;
			mPosition = 0;
		} else {
			play(mPlaylist.get(index), 0);
		}
	}

	/** Length in seconds of the current item: one second a kilobyte of its file, at least one. */
	private long length() {
		return mCurrent == null ? 0 : Math.max(1, mCurrent.length() / 1024);
	}

	private long position() {
		long elapsed = mPlaying ? (System.currentTimeMillis() - mStartedAt) / 1000 : 0;
		return Math.min(length(), mPosition + elapsed);
	}

	private ObjectNode list(String plugin, String method, String path) {
		File dir = resolve(path);
		if (dir == null || !dir.isDirectory()) return dialog(plugin, "error", "no such folder " + path);
		ObjectNode data = mMapper.createObjectNode();
		if (!dir.equals(mRoot)) {
			entry(data, "..", "d");
		}
		for (File child : children(dir, true)) {
			entry(data, child.getName(), child.isDirectory() ? "d" : "f");
		}
		return response(plugin, method, data);
	}

	private static void entry(ObjectNode data, String name, String type) {
		ObjectNode entry = data.putObject(name);
		entry.put("type", type);
		entry.put("path", name);
	}

	/** Folders first when asked, then files, each by name. */
	private static List<File> children(File dir, boolean withFolders) {
		List<File> folders = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		File[] all = dir.listFiles();
		if (all != null) {
			Arrays.sort(all);
			for (File child : all) {
				(child.isDirectory() ? folders : files).add(child);
			}
		}
		if (withFolders) folders.addAll(files);
		return withFolders ? folders : files;
	}

	/**
	 * The file a path names under the served folder, or null where there is none. "/" is the served
	 * folder, "~" its home (the folder itself), and ".." goes up, but never above it.
	 */
	File resolve(String path) {
		File file = mRoot;
		for (String part : path.split("/")) {
			if (part.equals("~")) {
				file = mRoot;
			} else if (part.equals("..")) {
				if (!file.equals(mRoot)) file = file.getParentFile();
			} else if (!part.isEmpty() && !part.equals(".")) {
				file = new File(file, part);
			}
		}
		return file.exists() ? file : null;
	}

	private ObjectNode dialog(String plugin, String type, String message) {
		ObjectNode data = mMapper.createObjectNode();
		data.put("type", type);
		data.put("msg", message);
		return response(plugin, "dialog", data);
	}

	private ObjectNode response(String plugin, String method, ObjectNode data) {
		ObjectNode response = mMapper.createObjectNode();
		response.put("method", method);
		response.put("sender", plugin);
		response.put("data", data);
		return response;
	}
}
