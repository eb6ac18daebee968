/*
 * Tests open the long-press menu of a track row in the launched soundboard and pick a menu group:
 * 1 for the ringtone, 2 for the notification sound, 3 for the alarm sound. Success means the
 * system default of that type points at a MediaStore entry that is flagged for the type, lies in
 * the matching public folder, and holds exactly the track asset's bytes. setUp grants storage and
 * mounts external storage before the launch. Each refusal test then removes one condition — write
 * settings, storage permission, mounted storage, telephony, or a non-stream track — and expects no
 * started service, all three defaults null, and the toast text where one is shown.
 */
package com.garvevik.electricity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A track's long-press menu sets it as ringtone, notification or alarm sound through
 * SetRingtoneService, after the write-settings and storage permission steps; and the guards.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * liveStreamIsRefused depends on the row at this index being a live stream.
	 */
	private static final int STREAM_TRACK = 4;

	private Application app;
	private Audio93280 activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The permission grant and the storage state are set before the launch, so the activity
		// starts with the allowed path.
		shadowOf(app).grantPermissions(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = AppHarness.launch().get();
	}

	/** The item of that group in the menu a long press on the track builds, null if absent. */
	private MenuItem menuItem(int group, int track) {
		// Builds the real menu for one row: the recycler's first child is a container whose child
		// at the track index is the row, so menuItem(1, 0) is the ringtone item of the first row;
		// the first item in that group is returned.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0))
				.getChildAt(track).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void choose(int group, int track) {
		activity.onContextItemSelected(menuItem(group, track));
	}

	/** The default for the type is a MediaStore entry of that kind, in its folder, with the track's bytes. */
	private void assertDefaultIsCopy(int type, String flag, String folder, int track) throws IOException {
		// Settling first lets the requested work finish before the default URI is read.
		AppHarness.settle();
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		ContentResolver resolver = app.getContentResolver();
		try (Cursor entry = resolver.query(uri, new String[] {flag, MediaStore.MediaColumns.DATA},
				null, null, null)) {
			assertTrue(entry.moveToFirst());
			// The type's flag column must be 1, for example IS_RINGTONE for a ringtone; the next
			// check requires the file's parent folder to carry the DIRECTORY constant's name.
			assertEquals(1, entry.getInt(0));
			assertEquals(folder, new File(entry.getString(1)).getParentFile().getName());
		}
		// The asset path is "audio/" followed by the file name at the track's index in the files
		// array, and the whole content of that asset is compared with the whole copy.
		String asset = "audio/" + app.getResources().getStringArray(R.array.Audio93280_track_files)[track];
		try (InputStream copy = resolver.openInputStream(uri)) {
			assertArrayEquals(app.getAssets().open(asset).readAllBytes(), copy.readAllBytes());
		}
	}

	private void assertNothingSet() {
		// getNextStartedService returning null means that no service was started at all.
		assertNull(shadowOf(app).getNextStartedService());
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM}) {
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	@Test
	public void setsTheRingtone() throws IOException {
		choose(1, 0);
		assertDefaultIsCopy(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				Environment.DIRECTORY_RINGTONES, 0);
	}

	@Test
	public void setsTheAlarmSound() throws IOException {
		choose(3, 2);
		assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
				Environment.DIRECTORY_ALARMS, 2);
	}

	/** Without write-settings the dialog opens the system screen; its result carries the request on. */
	@Test
	public void asksForWriteSettingsFirst() throws IOException {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED makes write settings read as not granted, which routes the request through
		// the dialog.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		choose(2, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertNothingSet();

		// The op is allowed before the result is delivered, so the activity's result handling
		// finds write settings granted and carries on with the pending notification request for
		// track 3.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, 0, null);
		assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				Environment.DIRECTORY_NOTIFICATIONS, 3);
	}

	@Test
	public void deniedStorageSetsNothing() {
		shadowOf(app).denyPermissions(STORAGE);
		choose(3, 0);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		// -1 is PackageManager.PERMISSION_DENIED, sent back with the request code the activity
		// used.
		activity.onRequestPermissionsResult(request.requestCode, new String[] {STORAGE}, new int[] {-1});
		AppHarness.settle();
		assertNothingSet();
	}

	@Test
	public void liveStreamIsRefused() {
		choose(2, STREAM_TRACK);
		// The toast is formatted with the notification sound label because group 2 was chosen.
		assertEquals(activity.getString(R.string.unable_to_set_live_stream,
				activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}

	@Test
	public void noExternalStorageIsRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(3, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
				activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}

	/** Without telephony the menu offers no ringtone, and a ringtone request is refused. */
	@Test
	public void ringtoneNeedsTelephony() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The menu built for a phone without telephony has no group 1, so a hand-made RoboMenuItem
		// in that group pushes the request through anyway, and the handler itself must refuse it.
		assertNull(menuItem(1, 0));
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(1);
		activity.onContextItemSelected(item);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}
}
