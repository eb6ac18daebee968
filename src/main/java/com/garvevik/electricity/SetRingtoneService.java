package com.garvevik.electricity;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the public folder for its kind of sound, registers it with MediaStore and
 * makes it the default ringtone, notification sound or alarm sound. Started by
 * Audio93280.setRingtoneOrSound; reports back with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/* Extras, as Audio93280 puts them */
	static final String EXTRA_AUDIO_ITEM = "com.garvevik.electricity.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.garvevik.electricity.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.garvevik.electricity.SetRingtoneService.RINGTONE_TYPE";

	/* Broadcasts, as Audio93280's SetRingtoneReceiver filters them */
	static final String BROADCAST_RINGTONE_SET = "com.garvevik.electricity.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.garvevik.electricity.SetRingtoneService.ERROR";
	/**
	 * The same message extra as the app's other error broadcasts.
	 */
	static final String EXTRA_ERROR_MESSAGE = "com.garvevik.electricity.extra.ERROR_MESSAGE";

	/**
	 * Remote tracks are taken from the download cache that Audio93280 opens under this name.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		if (item == null) {
			broadcastError(R.string.error_could_not_get_selected_item);
			return;
		}

		// copy the track out; a remote track must be downloaded first
		File file;
		try {
			InputStream in = openTrack(item, audioFolder);
			if (in == null) {
				broadcastError(R.string.set_ringtone_error_not_downloaded);
				return;
			}
			file = copyTrack(in, getTargetFolder(type), getFileName(item));
		} catch (IOException e) {
			broadcastError(R.string.set_ringtone_error_copy);
			return;
		}

		// register it as this kind of sound only
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE,
				item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
		if (uri == null) {
			broadcastError(R.string.set_ringtone_error_register);
			return;
		}

		// make it the default; this needs the write-settings permission
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (SecurityException e) {
			broadcastError(R.string.set_ringtone_error_default);
			return;
		}

		Intent setIntent = new Intent(BROADCAST_RINGTONE_SET);
		setIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(setIntent);
	}

	/**
	 * Opens an asset, a file, or a remote track from the download cache. Returns null for a
	 * remote track that isn't cached.
	 */
	private InputStream openTrack(AudioItem item, String audioFolder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(audioFolder + "/" + item.uri);
		} else if (item.isRemote()) {
			AudioCacheMap cacheIndex = AudioCacheService.getCacheIndex(CACHE_FILENAME);
			if (cacheIndex != null && cacheIndex.isCached(item.uri)) {
				return new FileInputStream(cacheIndex.getFilePath(item.uri));
			}
			return null;
		}
		return new FileInputStream(item.uri);
	}

	private static File getTargetFolder(int type) {
		String folder;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				folder = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				folder = Environment.DIRECTORY_ALARMS;
				break;
			default:
				folder = Environment.DIRECTORY_RINGTONES;
				break;
		}
		return Environment.getExternalStoragePublicDirectory(folder);
	}

	/**
	 * The last part of the track's uri (a url's last path segment for a remote track).
	 */
	private static String getFileName(AudioItem item) {
		String name = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
		return name != null && name.length() > 0 ? name : "sound";
	}

	private static String getMimeType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String mimeType = dot >= 0
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase())
				: null;
		return mimeType != null ? mimeType : "audio/*";
	}

	/**
	 * Writes the stream to folder/name, replacing an earlier copy, and closes it.
	 */
	private static File copyTrack(InputStream in, File folder, String name) throws IOException {
		try {
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("Unable to create " + folder);
			}
			File file = new File(folder, name);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
			return file;
		} finally {
			in.close();
		}
	}

	private void broadcastError(int messageId) {
		Intent errorIntent = new Intent(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(messageId));
		LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
	}
}
