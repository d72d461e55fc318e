/*
 * Gives every screen the same start-up order: the subclass sets its layout, its toolbar becomes
 * the action bar, and the Up arrow shows when the subclass says a parent is reachable. After
 * creation the subclass gets its toolbar colours and, one message-loop turn later, a call to load
 * ads. Tapping Up finishes the screen, and the abstract getters let each subclass describe itself.
 */
package com.rennono.BatSounds;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, makes its toolbar the action bar with an
 * Up arrow when a parent screen is reachable, and tells the subclass its toolbar colours and when
 * to load its ads once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the toolbar lookup below, which searches the layout that the subclass
		// sets here.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
		// With no toolbar in the layout, any action bar comes from the theme, and it still gets
		// the Up arrow.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable())
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclass has looked up its views by now; the toolbar has no image, so its swatch is
		// the theme's primary colour and the accent is left to the toolbar theme (-1).
		onToolbarSwatchReady(ThemeUtils.getPrimaryColor(this), -1);
		// Posting to the decor view defers the ad load until this queued message runs after
		// creation, and a screen finished in the meantime skips it.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing())
					onDelayedAdLoad();
			}
		});
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes this screen instead of starting the parent, so the user returns to whatever
		// screen lies beneath it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onDelayedAdLoad() { }

	protected void onToolbarSwatchReady(int swatchColor, int swatchAccentColor) { }

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * A parent is reachable when the activity's parent list names an activity other than itself.
	 */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String theme) {
			String[] parents = activity.getParentClassNamesArray();
			if (parents == null)
				return false;
			String className = activity.getClass().getName();
			String prefix = activity.getPackageName() + ".";
			for (String parent : parents) {
				// Null and empty entries are skipped, and so is an entry naming the activity's own
				// class. Example: for com.rennono.BatSounds.DetailActivity, parents {"",
				// "DetailActivity"} give false, while {"MainActivity"} gives true.
				if (parent != null && parent.length() > 0 && !className.equals(prefix + parent))
					return true;
			}
			return false;
		}
	}
}
