/*
 * Checks the player screen from a fresh launch: its title, rows, controls and options menu; the
 * shuffle and repeat indicators; sharing; the current-track mark; and survival across recreation.
 * It then checks the time format, parent check and title blinker the screen relies on. Each test
 * gets its own Host and a controller launched at construction. The helpers read views by id, run
 * queued work after every click or menu pick, and rebuild the toolbar menu before reading it, so
 * every check sees the state left by the step before.
 */
package com.rennono.BatSounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The screen's tasks, each from the app's start, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private final Host host = new Host();
	private final ActivityController<Audio104786> controller = host.launch();

	private Audio104786 activity() {
		return controller.get();
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(activity().getWindow().getDecorView(), id);
	}

	private View row(int position) {
		RecyclerView list = activity().findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so row only
		// works for rows already on screen, as all three are here.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The position of the one row marked as current, or -1. */
	private int markedRow() {
		// Scanning rows 0 to 2 fails as soon as a second activated row turns up, so the result is
		// the single marked row or -1.
		int marked = -1;
		for (int i = 0; i < 3; i++) {
			if (row(i).isActivated()) {
				assertEquals("one marked row", -1, marked);
				marked = i;
			}
		}
		return marked;
	}

	private void click(int id) {
		activity().findViewById(id).performClick();
		host.run();
	}

	/** The options menu as the toolbar holds it, prepared afresh. */
	private Menu menu() {
		// Invalidating and then running queued work rebuilds the menu, so checked items reflect
		// the latest modes.
		activity().invalidateOptionsMenu();
		host.run();
		return ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu();
	}

	private void choose(int id) {
		menu().performIdentifierAction(id, 0);
		host.run();
	}

	/** Long-presses a row and picks the entry of its context menu with the given title. */
	private void chooseFromRowMenu(int position, String title) {
		assertTrue(row(position).performLongClick());
		host.run();
		// The row's context menu is shown as an AlertDialog list whose entries are MenuItems.
		// Entries are found by title, so a renamed entry fails with the message below.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
				shadowOf(items).performItemClick(i);
				host.run();
				return;
			}
		}
		fail("no " + title + " in the row's menu");
	}

	private String sharedText() {
		Intent share = shadowOf(activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	private ColorFilter tint(int id) {
		return ((ImageView) activity().findViewById(id)).getColorFilter();
	}

	/**
	 * PorterDuffColorFilter compares by colour and mode, so a fresh filter equals a view's filter
	 * when both use the accent with SRC_IN.
	 */
	private ColorFilter accent() {
		return new PorterDuffColorFilter(ContextCompat.getColor(activity(), R.color.accent), PorterDuff.Mode.SRC_IN);
	}

	private int repeatIcon() {
		// Reads which drawable resource the icon was created from, which is how the repeat and
		// repeat-one icons are told apart.
		return shadowOf(((ImageView) activity().findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensWithTitleTracksControlsAndMenu() {
		assertEquals(activity().getString(R.string.Audio104786_activity_title), ((Toolbar) activity().findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(3, ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Echolocation click", text(row(0), R.id.track_row_title));
		assertEquals("A low tone, like the beat of wings in flight.", text(row(2), R.id.track_row_description));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertEquals("No track", text(R.id.track_title));
		Menu menu = menu();
		for (int id : new int[] {R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode_on, R.id.repeat_mode_all})
			assertNotNull(menu.findItem(id));
		// the only listed activity is this one, so no Up arrow
		assertEquals(0, activity().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void shuffleTogglesWithToastTintAndMenuAndSurvivesRecreation() {
		assertEquals(accent(), tint(R.id.prev));
		assertNotEquals("off is tinted apart from the accent", accent(), tint(R.id.indicator_shuffle));
		// Each click flips shuffle and shows its toast. The on state survives recreation and
		// checks the menu's on item. Two clicks from off land back at off with its toast.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(accent(), tint(R.id.indicator_shuffle));
		controller.recreate();
		host.run();
		assertEquals(accent(), tint(R.id.indicator_shuffle));
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		choose(R.id.shuffle_mode_off);
		assertNotEquals(accent(), tint(R.id.indicator_shuffle));
		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
		click(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatCyclesOffOneAllWithToastsIconsAndMenu() {
		// Repeat cycles from off to one track, then to all tracks, then back to off. Both on
		// states use the accent tint and differ only in icon, and the menu items set the mode
		// directly.
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		assertEquals(accent(), tint(R.id.indicator_repeat));
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
		assertEquals(accent(), tint(R.id.indicator_repeat));
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertNotEquals(accent(), tint(R.id.indicator_repeat));
		choose(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		choose(R.id.repeat_mode_all);
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void sharesARowTheCurrentTrackAndGoesToIt() {
		// Sharing from row 1's menu uses that row's title; the toolbar share below uses the track
		// Next has just marked.
		chooseFromRowMenu(1, "Share");
		assertEquals("Listening to Social call", sharedText());
		click(R.id.next);
		String current = text(row(markedRow()), R.id.track_row_title);
		choose(R.id.share);
		assertEquals("Listening to " + current, sharedText());
		// Next only marks a row without starting it, so going to the current track still finds
		// none and shows a toast.
		choose(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void prevAndNextWithoutPlaybackMoveTheMarkOnly() {
		// Next and Previous move the mark one row each way without starting playback; the service
		// may never have been started, hence the null check.
		click(R.id.next);
		int first = markedRow();
		click(R.id.next);
		assertEquals(first + 1, markedRow());
		click(R.id.prev);
		assertEquals(first, markedRow());
		AudioService service = host.running(AudioService.class);
		assertTrue(service == null || !service.isPlaying());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void survivesRecreationWithTrackInfoAndTitle() {
		row(1).performClick();
		// Playback starts asynchronously, so the test waits until the service reports playing
		// before reading the title.
		host.await("playing", () -> host.running(AudioService.class).isPlaying());
		String title = text(R.id.track_title);
		assertNotEquals("No track", title);
		chooseFromRowMenu(0, "Track info");
		host.await("track info", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		// After recreation, row 0's info dialog must be showing again with its title, which rests
		// on ManagedDialogs, and the header still shows the playing track.
		controller.recreate();
		host.run();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Echolocation click", text(info.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals(title, text(R.id.track_title));
	}

	@Test
	public void timesShowMinutesAndSecondsAndHoursWhenThereAreAny() {
		// 59999 ms truncates to 0:59, 605000 ms shows as 10:05, and 3607000 ms (1 h 0 min 7 s)
		// adds an hour field as 1:00:07.
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("0:59", TimeFormat.format(59999));
		assertEquals("10:05", TimeFormat.format(605000));
		assertEquals("1:00:07", TimeFormat.format(3607000));
	}

	/** An activity whose list names a parent other than itself. */
	public static class Child extends Audio104786 {
		String[] parents;

		@Override
		public String[] getParentClassNamesArray() {
			return parents;
		}

		@Override
		public String getPackageName() {
			return "com.rennono.BatSounds";
		}
	}

	@Test
	public void aParentIsReachableWhenTheListNamesAnotherActivity() {
		// Child is built without launching, and its package name is fixed, so the checker sees
		// only the parents array: naming Audio104786 is reachable, while naming Child itself is
		// not.
		Child child = new Child();
		AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
		child.parents = new String[] {"Audio104786"};
		assertTrue(checker.isReachable(child, "material"));
		child.parents = new String[] {"ScreenTest$Child"};
		assertFalse(checker.isReachable(child, "material"));
	}

	@Test
	public void titleBlinkerRepeatsWhileRunningAndStops() {
		final int[] blinks = {0};
		TitleBlinker blinker = new TitleBlinker(() -> blinks[0]++);
		// The test posts the first tick itself and sets running. Advancing three intervals then
		// yields exactly three ticks, so the task reposts itself once per interval while running.
		blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
		blinker.running = true;
		host.advance(Duration.ofMillis(blinker.intervalMillis * 3));
		assertEquals(3, blinks[0]);
		// After stop, running is false, and three more intervals add no ticks.
		blinker.stop();
		assertFalse(blinker.running);
		host.advance(Duration.ofMillis(blinker.intervalMillis * 3));
		assertEquals(3, blinks[0]);
	}
}
