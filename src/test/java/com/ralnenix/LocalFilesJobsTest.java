/*
 * Exercises the local files screen. Two albums are downloaded under a paid login, and their
 * columns are then renamed, their items moved and deleted, and the flat and column views switched.
 * j16 leaves behind a column renamed "Holmes" (3008) that holds the moved chapter 500702. Because
 * the methods run in name order, j16b and j16c depend on that state, and j16c finally empties it.
 */
package com.ralnenix;

import static com.ralnenix.DlSteps.*;
import static org.junit.Assert.*;
import static standin.Host.*;

import com.ralnenix.main.R;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import standin.Servers;

/** J16 local files: column and flat mode, the second-level list, rename, move, delete, and the refusals (after the job test). */
@RunWith(standin.HostRunner.class)
@org.robolectric.annotation.Config(shadows = { standin.Host.ImplicitServiceIntents.class, standin.Host.RealTimeAudio.class })
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocalFilesJobsTest {
	@Rule
	public TestWatcher dump = DlSteps.dump();

	@Before
	public void up() throws Exception {
		startOnce();
	}

	// Opens the local list (menu 5) and taps "show" only when its label reads showcolumn. This
	// leaves the list in column mode from either mode, and a second call does not toggle it back
	// out.
	static void columnMode() throws Exception {
		menu(5);
		if (((android.widget.TextView) find("show")).getText().equals(text(R.string.showcolumn)))
			tap("show");
	}

	/** Whether the local list's adapter holds a row of that name. */
	static boolean listed(String name) {
		// Reads the adapter rather than the visible views, so rows off screen also count; an empty
		// adapter gives false.
		android.widget.AdapterView<?> a = (android.widget.AdapterView<?>) find("listview");
		for (int i = 0; i < a.getCount(); i++)
			if (((com.ralnenix.model.LocalModel) a.getItemAtPosition(i)).name.equals(name)) return true;
		return false;
	}

	@Test
	public void j16_localColumnsRenameMoveDeleteFlat() throws Exception {
		String id = paidLogin();
		try {
			openBook("English Audiobooks", "Alice in Wonderland");
			tap("allSel");
			tap("downloadSel");
			dialog("positive");
			openBook("English Audiobooks", "Sherlock Holmes Stories");
			tap("allSel");
			tap("downloadSel");
			dialog("positive");
			// One file from each album is waited for, a .mac and an .mp3, before the paid status
			// is removed.
			waitLanded("500702.mac", 30);
			waitLanded("500801.mp3", 30);
		} finally {
			Servers.paidCustomers.remove(id);
		}
		columnMode();
		assertTrue(shows("Alice in Wonderland"));
		check("Sherlock Holmes Stories");
		tap("changename");
		type("changename", "Holmes");
		dialog("positive");
		idle(1);
		assertTrue(shows("Holmes"));
		// The rename of the checked column is written to the name column of localaudios row 3008.
		assertEquals(Arrays.asList("Holmes"), q("select name from localaudios where localid=3008"));

		tap("Alice in Wonderland");
		assertTrue(shows("Chapter 1 Down the Rabbit-Hole") && shows("Chapter 2 The Pool of Tears"));
		check("Chapter 2 The Pool of Tears");
		// Inside a column, with a chapter checked, changename moves the chapter, and tapping the
		// target column "Holmes" completes the move. The chapter's parentid then becomes 3008.
		tap("changename");
		tap("Holmes");
		assertEquals(text(R.string.moveitemsuccess), toast());
		assertFalse(shows("Chapter 2 The Pool of Tears"));
		assertEquals(Arrays.asList("3008"), q("select parentid from localaudios where localid=500702"));

		check("Chapter 1 Down the Rabbit-Hole");
		tap("del");
		dialog("positive");
		idle(1);
		assertFalse(new File(MUSIC, "500701.mp3").exists());
		// Deleting Alice's last chapter removes its file and both the chapter row and the column
		// row 3007.
		assertEquals(Collections.emptyList(), q("select id from localaudios where localid in (500701, 3007)"));
		tap("back");
		assertFalse(listed("Alice in Wonderland"));

		tap("show");
		// In flat mode, chapters from different columns are listed together; the second tap
		// returns to columns.
		assertTrue(shows("A Scandal in Bohemia") && shows("Chapter 2 The Pool of Tears"));
		tap("show");
		assertTrue(shows("Holmes"));
		assertFalse(shows("A Scandal in Bohemia"));
	}

	/** Rename needs one column and a name; move and delete need a choice; nothing that holds the playing track is deleted. */
	@Test
	public void j16b_refusals() throws Exception {
		columnMode();
		tap("changename");
		// Rename with nothing checked is refused with selectModifyColumn.
		assertEquals(text(R.string.selectModifyColumn), toast());
		check("Holmes");
		tap("changename");
		type("changename", "");
		dialog("positive");
		// An empty new name is refused, and the stored name stays "Holmes".
		assertEquals(text(R.string.renameisempty), toast());
		assertEquals(Arrays.asList("Holmes"), q("select name from localaudios where localid=3008"));
		home();

		menu(5);
		tap("Holmes");
		tap("changename");
		// Inside a column, move with nothing checked is refused with moveitemempty.
		assertEquals(text(R.string.moveitemempty), toast());
		tap("del");
		assertEquals(text(R.string.seldownloaditem), message());
		dialog("positive");
		tap("A Scandal in Bohemia");
		if (dialog() != null) dialog("positive");
		assertTrue(shows("playerImageViewStart"));
		find("playerImageViewStart").performClick(); // paused counts as playing
		idle(0.5);
		menu(5);
		check("Holmes");
		tap("del");
		// The column that holds the paused track cannot be deleted (bookmarkNotice), and neither
		// can the track itself (cantdelinfo), whose file stays on disk.
		assertEquals(text(R.string.bookmarkNotice), toast());
		tap("Holmes");
		check("A Scandal in Bohemia");
		tap("del");
		assertEquals(text(R.string.cantdelinfo), message());
		dialog("positive");
		assertTrue(new File(MUSIC, "500801.mp3").isFile());
		menu(3);
		tap("playerImageViewStop");
	}

	/** A moved item belongs to its new column: emptying that column removes the column and its rows. */
	@Test
	public void j16c_movedItemEmptiesItsNewColumn() throws Exception {
		menu(3);
		idle(1); // the player takes one tap a second
		tap("playerImageViewStop");
		columnMode();
		tap("Holmes");
		tap("allSel");
		// allSel checks both rows, and this tap unchecks Chapter 2, so the first delete removes
		// only A Scandal.
		check("Chapter 2 The Pool of Tears"); // moved here from Alice in j16: only A Scandal stays checked
		tap("del");
		dialog("positive");
		idle(1);
		assertFalse(shows("A Scandal in Bohemia"));
		check("Chapter 2 The Pool of Tears");
		tap("del");
		dialog("positive");
		idle(1);
		// Deleting the moved chapter empties Holmes, so both the item row 500702 and the column
		// row 3008 go.
		assertEquals(Collections.emptyList(), q("select id from localaudios where localid in (500702, 3008)"));
		tap("back");
		assertFalse(listed("Holmes"));
	}
}
