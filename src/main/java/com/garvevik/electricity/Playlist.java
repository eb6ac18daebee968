package com.garvevik.electricity;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of {@link AudioItem}s with a current track and the modes the player applies to it.
 * Built from the resource arrays by {@link Builder} or {@link Expander}, kept on disk by {@link Storage}.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum OrderMode { MANUAL }

	/**
	 * Why the player moves on: a track that ends follows the repeat mode, a button press doesn't
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** The folder under assets/ that holds the app's tracks */
	static final String ASSET_AUDIO_FOLDER = "audio";

	public String id;
	public String name;
	public String title;
	public String info;
	public String owner;
	public String description;
	public String settings;
	public String audioFolder;
	public String sourceUri;
	public String ownerClass;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public OrderMode sortMode = OrderMode.MANUAL;
	public List<AudioItem> items = new ArrayList<AudioItem>();

	/** The index the service last played, -1 for none */
	public int playIndex = -1;

	/** -1 while the list is empty, else starts on the first track */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * Builds the playlist that the storage loaded
	 */
	Playlist(Storage loaded, Context c) {
		copyFrom(loaded.playlist);
	}

	private void copyFrom(Playlist p) {
		id = p.id;
		name = p.name;
		title = p.title;
		info = p.info;
		owner = p.owner;
		description = p.description;
		settings = p.settings;
		audioFolder = p.audioFolder;
		sourceUri = p.sourceUri;
		ownerClass = p.ownerClass;
		repeatMode = p.repeatMode;
		shuffleMode = p.shuffleMode;
		sortMode = p.sortMode;
		items = new ArrayList<AudioItem>(p.items);
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	/**
	 * @return the item at i, null if i is not a valid index
	 */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public String getItemUri(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public boolean isCurrentIndex(int i) {
		return currentIndex == i;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves back one track, from the first to the last
	 * @return false for an empty list
	 */
	public boolean movePrevious() {
		int n = items.size();
		if (n == 0) {
			return false;
		}
		currentIndex = currentIndex <= 0 || currentIndex >= n ? n - 1 : currentIndex - 1;
		return true;
	}

	/**
	 * Moves on one track. A button press wraps from the last to the first; a track that ended
	 * follows repeatMode: ONE_TRACK stays, ALL_TRACKS wraps, OFF stops at the end.
	 * @return false when there is no track to move to
	 */
	public boolean moveNext(AdvanceReason reason) {
		int n = items.size();
		if (n == 0) {
			return false;
		}
		if (reason == AdvanceReason.TRACK_ENDED) {
			if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
				return true;
			}
			if (currentIndex >= n - 1 && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
		}
		currentIndex = currentIndex >= n - 1 ? 0 : currentIndex + 1;
		return true;
	}

	/**
	 * @return true when other is the same playlist by id
	 */
	public boolean matches(Playlist other) {
		return other != null && ObjectUtils.equal(id, other.id);
	}

	/**
	 * Sanity hook called before the service's playlist is compared; nothing to check.
	 */
	static void checkState() {
	}

	/**
	 * @return true when the track types array names a remote track or a live stream, whose
	 * 	playlist is loaded from storage or expanded in the background
	 */
	static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Audio93280_track_types)) {
			AudioItem.Type trackType = AudioItem.Type.fromName(type);
			if (trackType == AudioItem.Type.REMOTE || trackType.isLiveStream()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the track arrays
	 */
	static class Builder {

		/** Where the tracks come from */
		enum TrackSource { RESOURCES }

		public String id;
		String name;
		String info;
		String owner;
		String description;
		String settings;
		String audioFolder;
		OrderMode orderMode = OrderMode.MANUAL;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClass;
		TrackSource trackSource = TrackSource.RESOURCES;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		Builder(Context context) {
			// The tracks come through addTracks, so the context is not read.
		}

		private Builder() {
		}

		/**
		 * Adds one track per file; the title, description and type at the same index go with it
		 * (missing ones give "" and an asset)
		 */
		void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				addTrack(files, titles, descriptions, types, i);
			}
		}

		private void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
			AudioItem.Type type = AudioItem.Type.fromName(at(types, i));
			items.add(new AudioItem(files[i], orEmpty(at(titles, i)), orEmpty(at(descriptions, i)), type));
			if (type == AudioItem.Type.ASSET) {
				audioFolder = ASSET_AUDIO_FOLDER;
			}
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : null;
		}

		private static String orEmpty(String value) {
			return value != null ? value : "";
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.info = info;
			playlist.owner = owner;
			playlist.description = description;
			playlist.settings = settings;
			playlist.audioFolder = audioFolder;
			playlist.ownerClass = ownerClass;
			playlist.sortMode = orderMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<AudioItem>(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}
	}

	/**
	 * Saves and loads a playlist as JSON in the app's files folder. The manager may set state to
	 * CANCELLED from another thread while a load runs.
	 */
	static class Storage {

		enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

		volatile State state = State.PENDING;

		/** When the file was saved, set by load and save */
		long lastModified;

		/** The playlist to save, or the one loaded */
		private Playlist playlist;

		Storage() {
		}

		Storage(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the playlist from filename, stopping between items when cancelled
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			File file = new File(context.getFilesDir(), filename);
			try {
				JSONObject json = new JSONObject(readText(file));
				Playlist loaded = new Playlist();
				loaded.id = string(json, "id");
				loaded.name = string(json, "name");
				loaded.title = string(json, "title");
				loaded.info = string(json, "info");
				loaded.owner = string(json, "owner");
				loaded.description = string(json, "description");
				loaded.settings = string(json, "settings");
				loaded.audioFolder = string(json, "audioFolder");
				loaded.sourceUri = string(json, "sourceUri");
				loaded.ownerClass = string(json, "ownerClass");
				String mode = string(json, "repeatMode");
				loaded.repeatMode = mode != null ? RepeatMode.valueOf(mode) : null;
				mode = string(json, "shuffleMode");
				loaded.shuffleMode = mode != null ? ShuffleMode.valueOf(mode) : null;
				mode = string(json, "sortMode");
				loaded.sortMode = mode != null ? OrderMode.valueOf(mode) : null;

				JSONArray array = json.getJSONArray("items");
				for (int i = 0, n = array.length(); i < n; i++) {
					if (isCancelled()) {
						return;
					}
					JSONObject itemJson = array.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.uri = string(itemJson, "uri");
					item.title = string(itemJson, "title");
					item.artist = string(itemJson, "artist");
					item.album = string(itemJson, "album");
					item.year = string(itemJson, "year");
					item.description = string(itemJson, "description");
					String type = string(itemJson, "type");
					item.type = type != null ? AudioItem.Type.fromName(type) : null;
					loaded.items.add(item);
				}
				playlist = loaded;
				lastModified = file.lastModified();
				if (!isCancelled()) {
					state = State.FINISHED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist given to the constructor to filename
		 */
		void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			File file = new File(context.getFilesDir(), filename);
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("info", playlist.info);
				json.put("owner", playlist.owner);
				json.put("description", playlist.description);
				json.put("settings", playlist.settings);
				json.put("audioFolder", playlist.audioFolder);
				json.put("sourceUri", playlist.sourceUri);
				json.put("ownerClass", playlist.ownerClass);
				json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
				json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
				json.put("sortMode", playlist.sortMode != null ? playlist.sortMode.name() : null);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject itemJson = new JSONObject();
					itemJson.put("uri", item.uri);
					itemJson.put("title", item.title);
					itemJson.put("artist", item.artist);
					itemJson.put("album", item.album);
					itemJson.put("year", item.year);
					itemJson.put("description", item.description);
					itemJson.put("type", item.type != null ? item.type.key : null);
					array.put(itemJson);
				}
				json.put("items", array);

				OutputStream out = new FileOutputStream(file);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				lastModified = file.lastModified();
				state = State.FINISHED;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Can't write playlist " + filename, e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		private static String readText(File file) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				byte[] bytes = new byte[(int) file.length()];
				int read = 0;
				while (read < bytes.length) {
					int n = in.read(bytes, read, bytes.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
				return new String(bytes, 0, read, StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		}

		/** A string field, null when absent */
		private static String string(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}
	}

	/**
	 * Expands a simple playlist (an id and a name) into a full one with the tracks of the arrays.
	 * cancel() may be called from another thread; expand then stops between tracks.
	 */
	static class Expander {

		enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile State state = State.PENDING;

		private final String id;
		private final String name;
		public String info;
		public String owner;
		public String description;
		public String settings;

		Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * @return a builder holding the tracks added before a cancel (never null); check
		 * 	isCancelled before using it
		 */
		Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			Builder builder = new Builder();
			builder.id = id;
			builder.name = name;
			builder.info = info;
			builder.owner = owner;
			builder.description = description;
			builder.settings = settings;
			if (isCancelled()) {
				return builder;
			}
			state = State.RUNNING;
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return builder;
				}
				builder.addTrack(files, titles, descriptions, types, i);
			}
			if (!isCancelled()) {
				state = State.FINISHED;
			}
			return builder;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
