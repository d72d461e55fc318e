/*
 * Routes two Activity methods back into the framework's real code. Each override builds a
 * reflector over the real activity and calls the matching method of the Dialogs interface. Because
 * those calls bypass this shadow, they cannot recurse back into it.
 */
package com.rennono.BatSounds;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's managed dialogs under Robolectric, whose Activity shadow keeps shown dialogs to itself,
 * prepares each only when it is created and saves none with the activity's state. Here showDialog
 * and removeDialog run Android's own code, so a dialog is prepared each time it is shown and comes
 * back when its activity is recreated. robolectric.properties names this shadow.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Dialogs.class, activity).showDialog(id, args);
	}

	@Override
	@Implementation
	protected void removeDialog(int id) {
		reflector(Dialogs.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Dialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}
}
