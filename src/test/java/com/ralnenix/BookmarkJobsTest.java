/*
 * Checks bookmarks on an app started once for the class. j19 adds bookmarks on the player, and j20
 * plays, selects and deletes them from the bookmark list, so the name-ascending order matters: j20
 * reads what j19 stored. Both tests log in as a paid customer and remove that id from
 * Servers.paidCustomers in finally. Results are read from the app's database through q, both from
 * the rows in bookmarks and from a per-bookmark table named bookmark_<id>_<indexorder>_<position>.
 */
package com.ralnenix;

import static com.ralnenix.DlSteps.*;
import static org.junit.Assert.*;
import static standin.Host.*;

import android.view.View;
import android.widget.ListView;

import com.ralnenix.main.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import standin.Servers;

/** J19 add bookmarks, J20 the bookmark list (uses the bookmarks J19 added). */
@RunWith(standin.HostRunner.class)
@org.robolectric.annotation.Config(shadows = { standin.Host.ImplicitServiceIntents.class, standin.Host.RealTimeAudio.class })
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarkJobsTest {
	@Rule
	public TestWatcher dump = DlSteps.dump();

	@Before
	public void up() throws Exception {
		startOnce();
	}

	/** J19: a bookmark while paused, the same spot again refused, another while playing. */
	@Test
	public void j19_bookmarkWhilePausedAndPlaying() throws Exception {
		String id = paidLogin();
		try {
			openBook("小说连播", "武侠小说", "天涯明月刀");
			tap("第一章 天涯路");
			// A prompt may ask to stop a track that is still playing; answering yes lets this
			// chapter start.
			if (dialog() != null) dialog("positive");
			waitFor(() -> com.ralnenix.engine.PlayMp3Engine.state == 1, 15); // the track is out of the speaker
			find("playerImageViewStart").performClick();
			idle(1.2); // the player takes one click a second
			assertEquals("已暂停", status());
			tap("playerImageViewBookmark");
			assertEquals(text(R.string.bookmarkAddSuc), toast());
			idle(0.2);
			// This is the same paused position as the first bookmark, so the second add is
			// refused.
			tap("playerImageViewBookmark");
			assertEquals(text(R.string.bookmarkAddErr), toast());
			idle(0.2);
			tap("playerImageViewStart");
			waitFor(() -> status().equals("正在播放"), 5);
			idle(1.5); // a second on: another spot
			tap("playerImageViewBookmark");
			assertEquals(text(R.string.bookmarkAddSuc), toast());
			List<String> pos = q("select position from bookmarks where id=3002 and indexorder=0");
			// Book 3002, chapter index 0, now has two bookmarks, and the table of the second row
			// holds chapter 500201.
			assertEquals(2, pos.size());
			assertEquals(Arrays.asList("500201"), q("select id from bookmark_3002_0_" + pos.get(1)));
			// Back on the player, stopping leaves nothing playing for the next test.
			menu(3);
			tap("playerImageViewStop");
		} finally {
			Servers.paidCustomers.remove(id);
		}
	}

	/** J20: play a bookmark (confirm while another track plays), select, invert, delete; deleting none is refused. */
	@Test
	public void j20_bookmarkListPlaySelectDelete() throws Exception {
		String id = paidLogin();
		try {
			openBook("小说连播", "古典名著", "西游记");
			tap("第一回 灵根育孕源流出");
			if (dialog() != null) dialog("positive");
			waitFor(() -> status().equals("正在播放"), 15);
			menu(2);
			tap("第一章 天涯路");
			// Picking a bookmark while 西游记 plays asks first; yes switches the player to the
			// bookmarked chapter.
			assertEquals(text(R.string.userTipHasPlaying), message());
			dialog("positive");
			assertEquals("第一章 天涯路", com.ralnenix.main.Application.playManager.model.name);
			waitFor(() -> status().equals("正在播放"), 15);
			assertEquals("正在播放", status());
		} finally {
			Servers.paidCustomers.remove(id);
		}
		// The paid id is already removed; stop playback first, then work in the bookmark list.
		menu(3);
		tap("playerImageViewStop");
		menu(2);
		tap("bookmarkDelSel");
		assertEquals(text(R.string.bookmarkDelNone), toast());
		List<String> before = q("select position from bookmarks where id=3002 order by time_stamp");
		ListView list = (ListView) find("bookmarkListview");
		int rows = list.getCount();
		tap("bookmarkAllSel");
		tap("bookmarkRevsSel");
		// Selecting all and then inverting leaves nothing chosen, so this delete must not drop a
		// row.
		tap("bookmarkDelSel");
		assertEquals(rows, list.getCount());
		View first = list.getChildAt(0).findViewById(R.id.checkbox);
		first.performClick();
		tap("bookmarkDelSel");
		assertEquals(text(R.string.bookmarkDelSuc), toast());
		assertEquals(rows - 1, list.getCount());
		// The first list row is taken as the oldest by time_stamp: the rest keep their order, and
		// its own table is gone from sqlite_master.
		assertEquals(before.subList(1, before.size()), q("select position from bookmarks where id=3002 order by time_stamp"));
		assertEquals(Collections.emptyList(), q("select name from sqlite_master where name=?", "bookmark_3002_0_" + before.get(0)));
	}

}
