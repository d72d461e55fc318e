package com.rennono.BatSounds;

import android.os.AsyncTask;

// SKELETON: signatures only; issue 6 gives it its behaviour.
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
