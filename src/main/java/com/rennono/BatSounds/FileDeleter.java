package com.rennono.BatSounds;

import android.os.AsyncTask;

// SKELETON: signatures only; issue 8 gives it its behaviour.
class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteResultCallback {
		void onResult(boolean success);
	}

	FileDeleter(DeleteResultCallback callback) { }

	@Override
	protected Boolean doInBackground(String... paths) { return false; }
}
