package com.garvevik.electricity;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * Copies a track (an asset, a file, or a remote track from the download cache) into the public
 * folder for its kind of sound, registers it with MediaStore as that kind and makes it the default
 * ringtone, notification sound or alarm sound. Started by Audio93280.setRingtoneOrSound; reports
 * back with RINGTONE_SET, or ERROR with a message when a step fails.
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
			broadcastError();
			return;
		}

		// a remote track is taken from the download cache, once downloaded
		String path = item.uri;
		if (item.isRemote()) {
			AudioCacheMap cacheIndex = AudioCacheService.getCacheIndex(CACHE_FILENAME);
			if (cacheIndex == null || !cacheIndex.isCached(item.uri)) {
				broadcastError();
				return;
			}
			path = cacheIndex.getFilePath(item.uri);
		}

		// registered as this kind of sound only
		String name = getFileName(item);
		String folder = getFolder(type);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE,
				item.title != null && item.title.length() > 0 ? item.title : name);
		String mimeType = getMimeType(name);
		if (mimeType != null) {
			// else MediaStore takes it from the name
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Scoped storage: MediaStore refuses a DATA path; it makes the file in the public folder
			// and takes the bytes through the new entry.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
			try {
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			} catch (IllegalArgumentException e) {
				uri = null;
			}
			if (uri == null) {
				broadcastError();
				return;
			}
			try {
				copyTrack(item, audioFolder, path, getContentResolver().openOutputStream(uri));
			} catch (IOException e) {
				getContentResolver().delete(uri, null, null);
				broadcastError();
				return;
			}
		} else {
			// Before Q the file is written into the folder (the storage permission) and registered
			// by its path.
			File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
			try {
				file.getParentFile().mkdirs();
				copyTrack(item, audioFolder, path, new FileOutputStream(file));
			} catch (IOException e) {
				broadcastError();
				return;
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null) {
				broadcastError();
				return;
			}
		}

		// make it the default; this needs the write-settings permission
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (SecurityException e) {
			broadcastError();
			return;
		}

		Intent setIntent = new Intent(BROADCAST_RINGTONE_SET);
		setIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(setIntent);
	}

	/**
	 * Copies an asset (audioFolder/uri), or the file at path, into out and closes both.
	 */
	private void copyTrack(AudioItem item, String audioFolder, String path, OutputStream target)
			throws IOException {
		try (OutputStream out = target;
			 InputStream in = item.isAsset()
					 ? getAssets().open(audioFolder + "/" + item.uri)
					 : new FileInputStream(path)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
	}

	/**
	 * The public folder for the kind of sound.
	 */
	private static String getFolder(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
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
		return dot >= 0
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase())
				: null;
	}

	private void broadcastError() {
		Intent errorIntent = new Intent(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
	}
}
