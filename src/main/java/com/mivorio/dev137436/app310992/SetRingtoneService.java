/*
 * Runs one intent at a time on the IntentService worker thread. It reads the track, the source
 * folder and the sound type from extras and copies the audio into the public ringtones,
 * notifications or alarms directory. It then inserts a MediaStore row flagged for that type and
 * makes the new row the system default. The outcome goes out as a local broadcast whose action
 * ends in RINGTONE_SET or ERROR. Any IOException or RuntimeException along the way, or a null uri
 * from the insert, yields ERROR.
 */
package com.mivorio.dev137436.app310992;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the matching public
 * folder, registers it with the media store and makes it the default of that type. Answers
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app310992.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev137436.app310992.SetRingtoneService.AUDIO_FOLDER");
		// A missing extra means ringtone. The type picks both the target directory in copy and
		// which of the three IS_ flags below is true.
		int type = intent.getIntExtra("com.mivorio.dev137436.app310992.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as the failure outcome and changes only after the default has been set, so every
		// early exit reports ERROR.
		String outcome = "ERROR";
		try {
			File file = copy(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			// insert can return null, and the default is set only for a row that was created.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				outcome = "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			// Answered as ERROR.
		}
		Intent reply = new Intent("com.mivorio.dev137436.app310992.SetRingtoneService." + outcome);
		// An IntentFilter matches only if it contains every category of the intent, so receivers
		// must list the default category to get this reply.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private File copy(AudioItem item, String folder, int type) throws IOException {
		// Any type other than ringtone or notification falls through to the alarms directory.
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The mkdirs result is not checked. If the directory is missing, opening the
		// FileOutputStream below throws and the service answers ERROR.
		dir.mkdirs();
		// Takes the text after the last slash as the file name, so "sounds/bell.mp3" gives
		// "bell.mp3". A uri ending in a slash gives "", and then the title is used with every
		// character outside letters, digits, space, dot, underscore and hyphen turned into an
		// underscore: "Bell #2" becomes "Bell _2".
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		File file = new File(dir, name.length() > 0 ? name : item.title.replaceAll("[^A-Za-z0-9 ._-]", "_"));
		// Both streams close, output first, whether the copy finishes or throws. An existing file
		// of the same name is overwritten.
		try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		return file;
	}

	/**
	 * Chooses the source from the item. Asset items open from the app's assets, placed under the
	 * folder when one is given. LOCAL items open as a file path. Any other item is opened as a
	 * URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With folder "tones" and uri "bell.mp3" the asset path is "tones/bell.mp3". A null or
			// empty folder uses the uri alone.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.source == AudioItem.Source.LOCAL) {
			return new FileInputStream(item.uri);
		}
		return new URL(item.uri).openStream();
	}
}
