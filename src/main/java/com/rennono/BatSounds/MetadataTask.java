package com.rennono.BatSounds;

import android.os.AsyncTask;

/**
 * A track-info read that runs in the background and hands its result to its listener on the main
 * thread. The screen keeps the running one so it can cancel it; a cancelled task calls no listener.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
