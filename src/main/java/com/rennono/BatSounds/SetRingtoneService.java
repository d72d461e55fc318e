/*
 * Runs each intent in turn on IntentService's worker thread. It reads the item, the asset folder
 * and the sound type, then picks the directory and media-store flag, opens the source audio,
 * inserts a media-store row and copies the audio into it. Finally it sets that row as the default
 * for the type. Every failure is caught and turned into the ERROR broadcast.
 */
package com.rennono.BatSounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies its audio into the
 * shared folder for that kind of sound, registers the copy with the media store flagged as that
 * kind and sets it as the default of its type. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The action stays ERROR unless every step through setting the default succeeds, so an
		// exception anywhere reports ERROR.
		String action = "com.example.BatSounds.SetRingtoneService.ERROR";
		try {
			AudioItem item = intent.getParcelableExtra("com.example.BatSounds.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.example.BatSounds.SetRingtoneService.AUDIO_FOLDER");
			// A missing type means ringtone, and any type other than notification or alarm takes
			// the ringtone folder and flag.
			int type = intent.getIntExtra("com.example.BatSounds.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			String directory;
			String flag;
			switch (type) {
				case RingtoneManager.TYPE_NOTIFICATION:
					directory = Environment.DIRECTORY_NOTIFICATIONS;
					flag = MediaStore.Audio.Media.IS_NOTIFICATION;
					break;
				case RingtoneManager.TYPE_ALARM:
					directory = Environment.DIRECTORY_ALARMS;
					flag = MediaStore.Audio.Media.IS_ALARM;
					break;
				default:
					directory = Environment.DIRECTORY_RINGTONES;
					flag = MediaStore.Audio.Media.IS_RINGTONE;
					break;
			}
			// The source is an asset under the given folder, a web link opened as a URL stream, or
			// otherwise the file at the uri's path.
			InputStream in = (item.isAsset() ? getAssets().open(item.assetPath(folder))
					: item.hasWebLink() ? new URL(item.uri).openStream() : new FileInputStream(Uri.parse(item.uri).getPath()));
			// The display name is the last segment of the uri's path, e.g. "sounds/bat.mp3" gives
			// "bat.mp3". Its extension also drives the MIME guess below.
			String name = new File(Uri.parse(item.uri).getPath()).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// guessContentTypeFromName goes by the extension alone and gives null for one it does
			// not know.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(flag, true);
			// Flagging the row as not music keeps it apart from the user's music while the type
			// flag lists it as a sound of that kind.
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// The media store places the copy from Android 10 on; before, the app names its file.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				// Before Android 10 the DATA column names the target file in the public folder,
				// which mkdirs creates first.
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// The row is inserted first, and its uri is then opened for writing the audio bytes.
			copy(in, getContentResolver().openOutputStream(uri));
			// Changing the system default needs the write-settings permission; a SecurityException
			// here is caught below and reported as ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = "com.example.BatSounds.SetRingtoneService.RINGTONE_SET";
		}
		catch (IOException | RuntimeException ex) {
			ex.printStackTrace();
		}
		// Sent on success and on failure alike, so a listener always hears back once per intent.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
		}
		finally {
			in.close();
			out.close();
		}
	}
}
