/*
 * Exercises the track context menu that copies a track and makes it the device's ringtone,
 * notification or alarm sound. Before each test, external storage is mounted, the storage write
 * permission is granted and the screen is launched. choose stands in for a menu pick, with the
 * group id as the kind (1 ringtone, 2 notification, 3 alarm) and the item id as the row. Tests
 * follow the copy into the media store and the system default, the write-settings round trip, the
 * runtime permission request and the refusals shown as toasts.
 */
package com.rennono.BatSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Host host = new Host();
	private Audio104786 activity;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The permission is granted on the application's shadow before launch, so the new activity
		// already holds it.
		shadowOf(host.app()).grantPermissions(STORAGE);
		activity = host.<Audio104786>launch().get();
	}

	private void choose(int code, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(code);
		activity.onContextItemSelected(item);
		// host.run after each pick lets the copy and the settings write finish before the checks
		// read the media store.
		host.run();
	}

	private void click(int button) {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.run();
	}

	private boolean isSet(int type) {
		// A kind counts as set once the system reports any default uri for it.
		return RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null;
	}

	private void allowWriteSettings(int mode) {
		AppOpsManager ops = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
		// Sets the write-settings app op for this process's uid and package, so MODE_ERRORED
		// refuses writing settings and MODE_ALLOWED permits it.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
	}

	/** The file of the type's default sound, whose media store entry is flagged as that kind. */
	private File sound(int type, String flag) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		// Reads the file path and the given flag column of the media store row behind the default
		// uri; the flag must be 1, and the path names the copied file.
		try (Cursor cursor = activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(1, cursor.getInt(1));
			return new File(cursor.getString(0));
		}
	}

	@Test
	public void eachMenuItemMakesACopyOfTheTrackTheDefaultSoundOfItsKind() throws Exception {
		choose(1, 0);
		choose(2, 1);
		choose(3, 2);
		// Rows 0, 1 and 2 went to ringtone, notification and alarm, so file i is checked against
		// kind i: its folder, its name and its length, which must equal the asset's.
		String[] files = activity.getResources().getStringArray(R.array.Audio104786_track_files);
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < 3; i++) {
			File copy = sound(types[i], flags[i]);
			assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
			// Only the name before the extension is compared, so for a track file "click.mp3" any
			// copy whose name starts with "click" passes.
			assertTrue(copy.getName().startsWith(files[i].substring(0, files[i].lastIndexOf('.'))));
			assertEquals(activity.getAssets().openFd(files[i]).getLength(), copy.length());
		}
	}

	@Test
	public void aWebTracksSoundIsReadFromItsAddress() throws Exception {
		byte[] audio = "RIFF served bat call".getBytes("UTF-8");
		// Port 0 lets the system pick a free port, which is read back from getAddress to build the
		// uri.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, audio.length);
			exchange.getResponseBody().write(audio);
			exchange.close();
		});
		server.start();
		try {
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/dusk.wav";
			// A one-track list is saved under the file name the screen loads at start; the fresh
			// launch then shows the web track as row 0.
			Playlist web = new Playlist.PlaylistBuilder("Audio104786/playlist_0", "Bats")
					.setTracks(new String[] {uri}, new String[] {"Dusk"}, new String[] {""}, new String[] {"file"}).build();
			new Playlist.PlaylistLoader(web).save(activity, "Audio104786_playlist.json");
			activity = host.<Audio104786>launch().get();
			choose(2, 0);
		} finally {
			// The server stops in finally even if the pick fails. The bytes are checked after it
			// stops, so the copy must be complete by the time choose returns.
			server.stop(0);
		}
		assertArrayEquals(audio, Files.readAllBytes(sound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION).toPath()));
	}

	@Test
	public void withoutWriteSettingsTheUserIsSentToThisAppsSettingAndBack() {
		// With writing settings refused, a pick asks first in a dialog. Negative starts nothing;
		// Positive opens this app's own write-settings page and waits for its result.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		choose(2, 1);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		choose(3, 1);
		click(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
		assertEquals(50, settings.requestCode);
		// A cancelled result, with the app op still refused, leaves the alarm pick undone.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		host.run();
		choose(2, 1);
		click(DialogInterface.BUTTON_POSITIVE);
		settings = shadowOf(activity).getNextStartedActivityForResult();
		// The app op is allowed before the OK result arrives, so the pending notification pick
		// goes through and only the notification default ends up set.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		host.run();
		assertFalse(isSet(RingtoneManager.TYPE_ALARM));
		assertTrue(isSet(RingtoneManager.TYPE_NOTIFICATION));
	}

	/** Answers the permission request as the system would; gives its request code. */
	private int answer(int result) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The reply carries the requested permission names and one result per name, in the extras
		// a permission request returns.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
		host.run();
		return request.requestCode;
	}

	@Test
	public void theStoragePermissionIsAskedWithTheMenusCode() {
		shadowOf(host.app()).denyPermissions(STORAGE);
		choose(2, 0);
		// The request code equals the pick's group id, 2 for notification, and a denial leaves
		// nothing set.
		assertEquals(2, answer(PackageManager.PERMISSION_DENIED));
		assertFalse(isSet(RingtoneManager.TYPE_NOTIFICATION));
		// Once a rationale is due, the pick shows an explanation first and starts no request until
		// Positive is pressed. The grant that follows lets the ringtone pick of row 2 complete.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		choose(1, 2);
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		click(DialogInterface.BUTTON_POSITIVE);
		shadowOf(host.app()).grantPermissions(STORAGE);
		assertEquals(1, answer(PackageManager.PERMISSION_GRANTED));
		String file = activity.getResources().getStringArray(R.array.Audio104786_track_files)[2];
		assertTrue(sound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE).getName().startsWith(file.substring(0, file.lastIndexOf('.'))));
	}

	@Test
	public void theChecksRefuseWithTheirToasts() throws Exception {
		// With storage unmounted, the pick is refused by a toast that names the kind of sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(2, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With no phone type, the track menu leaves out group 1, and a ringtone pick made anyway
		// is refused with its own toast.
		shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateTrackMenu(menu, 0);
		for (int i = 0; i < menu.size(); i++)
			assertFalse(menu.getItem(i).getGroupId() == 1);
		choose(1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// A live-stream track cannot become an alarm. The last check shows that none of the
		// refusals set any default.
		Playlist radio = new Playlist.PlaylistBuilder("Audio104786/playlist_0", "Bats")
				.setTracks(new String[] {"http://localhost/radio"}, new String[] {"Radio"}, new String[] {""}, new String[] {"live_stream"}).build();
		new Playlist.PlaylistLoader(radio).save(activity, "Audio104786_playlist.json");
		activity = host.<Audio104786>launch().get();
		choose(3, 0);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertFalse(isSet(RingtoneManager.TYPE_RINGTONE) || isSet(RingtoneManager.TYPE_NOTIFICATION) || isSet(RingtoneManager.TYPE_ALARM));
	}
}
