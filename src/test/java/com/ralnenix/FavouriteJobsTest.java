/*
 * Drives the app's screens through the DlSteps and Host helpers to save favourites, then open,
 * play, download and delete them, and checks each step both on screen and with SQL queries on the
 * favorites table. The tests run in name order, so j18 starts from the favourites j17 left behind.
 * The paid login in j18 is undone in a finally block, so a failure does not leave the paid status
 * behind.
 */
package com.ralnenix;

import static com.ralnenix.DlSteps.*;
import static org.junit.Assert.*;
import static standin.Host.*;


import com.ralnenix.main.R;

import java.io.File;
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

/** J17 add favourites, J18 browse, play, download and delete them. */
@RunWith(standin.HostRunner.class)
@org.robolectric.annotation.Config(shadows = { standin.Host.ImplicitServiceIntents.class, standin.Host.RealTimeAudio.class })
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavouriteJobsTest {
	@Rule
	public TestWatcher dump = DlSteps.dump();

	@Before
	public void up() throws Exception {
		startOnce();
	}

	/** J17: whole album from the header, chosen chapters from the bottom bar; none chosen is refused. */
	@Test
	public void j17_addFavourites() throws Exception {
		openBook("小说连播", "武侠小说", "射雕英雄传");
		tap("favoritebutton");
		dialog("positive");
		idle(1);
		// The album row is checked as one string: parentid and type are joined with '|', so "1|1"
		// compares both columns at once.
		assertEquals(Arrays.asList("1|1"), q("select parentid||'|'||type from favorites where favoriteid=3001"));
		// The header's favourite button saves every chapter of the album (500101 to 500103) as
		// checked children of 3001, in insertion order.
		assertEquals(Arrays.asList("500101", "500102", "500103"), q("select favoriteid from favorites where parentid=3001 and checked=1 order by id"));

		openBook("小说连播", "古典名著", "三国演义");
		tap("favoriteSel");
		// With no chapter checked, favoriteSel shows the addfavoriteempty message and saves
		// nothing.
		assertEquals(text(R.string.addfavoriteempty), message());
		dialog("positive");
		openBook("小说连播", "古典名著", "三国演义");
		check("第二回 张翼德怒鞭督邮");
		tap("favoriteSel");
		dialog("positive");
		idle(1);
		// Only the checked chapter is saved, and the favourites list (menu 1) shows it without its
		// unchecked sibling.
		assertEquals(Arrays.asList("500302"), q("select favoriteid from favorites where parentid=3003 and checked=1"));
		menu(1);
		tap("三国演义");
		assertTrue(shows("第二回 张翼德怒鞭督邮"));
		assertFalse(shows("第一回 宴桃园豪杰三结义"));
	}

	/** J17: a choice dismissed and sent again saves each chapter once. */
	@Test
	public void j17b_favouriteAskedTwiceSavesOnce() throws Exception {
		openBook("小说连播", "古典名著", "西游记");
		check("第一回 灵根育孕源流出");
		tap("favoriteSel");
		// The query counts all rows under 3004, checked or not, so a duplicate from the cancelled
		// first request would fail the test.
		dialog().cancel();
		tap("favoriteSel");
		dialog("positive");
		idle(1);
		assertEquals(Arrays.asList("500401"), q("select favoriteid from favorites where parentid=3004"));
	}

	/** J18: open an album, play a chapter, download it, delete it (the emptied album goes too). */
	@Test
	public void j18_browsePlayDownloadDeleteFavourites() throws Exception {
		openBook("人文历史", "中国通史讲座");
		tap("favoritebutton");
		dialog("positive");
		idle(1);
		String id = paidLogin();
		try {
			menu(1);
			tap("中国通史讲座");
			tap("第一讲 远古传说");
			// A dialog may or may not come up before playback, so it is confirmed only when one is
			// shown.
			if (dialog() != null) dialog("positive");
			waitFor(() -> status().equals("正在播放"), 15);
			assertEquals("正在播放", status());
			menu(1);
			tap("中国通史讲座");
			tap("downloadSel");
			// Downloading with nothing checked is refused with downloadlistempty.
			assertEquals(text(R.string.downloadlistempty), message());
			dialog("positive");
			check("第一讲 远古传说");
			tap("downloadSel");
			dialog("positive");
			waitLanded("500601.mp3", 20);
			assertTrue(new File(MUSIC, "500601.mp3").isFile());
			menu(3);
			// Playback started above is stopped before the paid login is removed and the delete
			// steps run.
			tap("playerImageViewStop");
		} finally {
			Servers.paidCustomers.remove(id);
		}
		menu(1);
		tap("中国通史讲座");
		tap("delSel");
		// Deleting with nothing checked is refused with seldownloaditem.
		assertEquals(text(R.string.seldownloaditem), message());
		dialog("positive");
		check("第一讲 远古传说");
		tap("delSel");
		dialog("positive");
		idle(1);
		// Deleting the album's only chapter also removes the album, so its rows, its children and
		// the chapter row are all gone.
		assertFalse(shows("第一讲 远古传说"));
		back();
		assertFalse(shows("中国通史讲座"));
		assertEquals(Collections.emptyList(), q("select id from favorites where favoriteid in (3006, 500601) or parentid=3006"));
	}
}
