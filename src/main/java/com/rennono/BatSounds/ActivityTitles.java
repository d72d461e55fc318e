/*
 * Turns a place in the activity_000_classes array into a screen title by asking the package
 * manager for that activity's label, and uses the application's label when the index is out of
 * range or the manifest has no such activity.
 */
package com.rennono.BatSounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, as the manifest labels them, by their place in
 * activity_000_classes.
 */
final class ActivityTitles {
	private ActivityTitles() { }

	/** The label of entry index, or the app's label for -1 or an entry the manifest lacks. */
	static String getTitle(Context context, int index) {
		PackageManager packageManager = context.getPackageManager();
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			try {
				// Entries are class names relative to the package, so an entry "Main" names the
				// activity at the package name plus ".Main".
				ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
				return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
			}
			catch (PackageManager.NameNotFoundException e) {
				// fall back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
