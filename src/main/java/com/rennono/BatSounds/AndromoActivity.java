package com.rennono.BatSounds;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// SKELETON: signatures only; issue 4 gives it its behaviour.
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int titleId) { }

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		return true;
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

	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String theme) { return false; }
	}
}
