/*
 * Each path is deleted in turn on a background thread. The combined outcome reaches the callback
 * on the main thread through onPostExecute.
 */
package com.rennono.BatSounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteResultCallback {
		void onResult(boolean success);
	}

	private final DeleteResultCallback callback;

	FileDeleter(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= keeps the loop going after a failure, so every path is still tried. The result is
			// true only when each delete succeeded, and true when no paths were given.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
