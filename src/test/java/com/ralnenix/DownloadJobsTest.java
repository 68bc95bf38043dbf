/*
 * Exercises downloads from the chapter list, from favourites and from the queue screen, on an app
 * started once. startOnce begins each test at the main menu, logged out. The paid tests register
 * the customer through paidLogin and drop it from Servers.paidCustomers in finally. waitLanded
 * polls until the file sits under music and its id has left downings. q reads localaudios, where
 * the album row has parentid 1 and its chapters carry the album's id.
 */
package com.ralnenix;

import static com.ralnenix.DlSteps.*;
import static org.junit.Assert.*;
import static standin.Host.*;

import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Servers;

/** J14 add downloads (L4 gate), J15 the download queue. */
@RunWith(standin.HostRunner.class)
public class DownloadJobsTest {
	@Rule
	public TestWatcher dump = DlSteps.dump();

	@Before
	public void up() throws Exception {
		startOnce();
	}

	/** J14: a paid customer downloads one chosen chapter from the chapter list and a whole album from favourites. */
	@Test
	public void j14_downloadsFromChapterListAndFavourites() throws Exception {
		String id = paidLogin();
		try {
			openBook("小说连播", "古典名著", "三国演义");
			// Only the first chapter is checked, so the .mac second chapter must stay absent.
			check("第一回 宴桃园豪杰三结义");
			tap("downloadSel");
			dialog("positive");
			waitLanded("500301.mp3", 20);
			// The landed file must have its full expected length, not a partial one.
			assertEquals(24294, new File(MUSIC, "500301.mp3").length());
			assertFalse(new File(MUSIC, "500302.mac").exists());
			// The album is recorded as localid 3003 under parentid 1, and the chapter points back
			// to it.
			assertEquals(Arrays.asList("三国演义"), q("select name from localaudios where localid=3003 and parentid=1"));
			assertEquals(Arrays.asList("3003"), q("select parentid from localaudios where localid=500301"));
			assertEquals(Collections.emptyList(), q("select id from downings where id=500301"));

			openBook("小说连播", "古典名著", "西游记");
			// The whole book is favourited, then queued from the favourites list as one album row.
			tap("favoritebutton");
			dialog("positive");
			idle(2);
			menu(1);
			waitFor(() -> shows("西游记"), 5);
			check("西游记");
			tap("downloadSel");
			dialog("positive");
			waitLanded("500401.mp3", 20);
			menu(5);
			assertTrue(shows("三国演义") && shows("西游记"));
		} finally {
			Servers.paidCustomers.remove(id);
		}
	}

	/** J14: a chapter whose .tmp already holds the whole file (the server refuses the range past its end) lands once. */
	@Test
	public void j14_wholeTmpLandsOnce() throws Exception {
		String id = paidLogin();
		try {
			// A .tmp that already holds the whole file is in place before the request. The chapter
			// must still land, appear once in localaudios and leave the download thread free.
			java.nio.file.Files.copy(new File("stubs/data/tone.mp3").toPath(), new File(MUSIC, "500601.tmp").toPath());
			openBook("人文历史", "中国通史讲座");
			check("第一讲 远古传说");
			tap("downloadSel");
			dialog("positive");
			waitLanded("500601.mp3", 20);
			idle(2);
			assertEquals(Arrays.asList("500601"), q("select localid from localaudios where localid=500601"));
			assertTrue("free for the next download", Application.downloadManager.down.isThreadOver);
		} finally {
			Servers.paidCustomers.remove(id);
		}
	}

	/** L4: unpaid and logged out -> login prompt; logged in there, the batch restarts -> probation screen. */
	@Test
	public void l4_unpaidDownloadGoesToLoginThenProbation() throws Exception {
		openBook("小说连播", "武侠小说", "天涯明月刀");
		check("第一章 天涯路");
		tap("downloadSel");
		dialog("positive");
		// Unpaid and logged out, the confirmed batch raises the downloadtag prompt instead of
		// downloading.
		waitFor(() -> dialog() != null, 10);
		assertEquals(text(R.string.downloadtag), message());
		dialog("positive");
		// After this login the batch restarts, and because the account is unpaid the probation
		// screen follows.
		login("listener@example.com", "abc123");
		waitFor(() -> shows("probationBack"), 15);
		assertTrue(Configs.isLogin);
		assertTrue(shows("probationBack"));
		assertFalse(new File(MUSIC, "500201.mp3").exists());
		home();
		menu(4);
		android.widget.ListView list = (android.widget.ListView) find("downlistview");
		int stopped = 0;
		// Exactly one queue row for 500201 is in state 0: the restart left it stopped and added no
		// second row.
		for (int i = 0; i < list.getCount(); i++) {
			com.ralnenix.model.DownModel m = (com.ralnenix.model.DownModel) list.getItemAtPosition(i);
			if (m.id == 500201 && m.state == 0) stopped++;
		}
		assertEquals(1, stopped);
	}

	/** J15: delete a row, start one by its own button, pause and resume another; files land under music. */
	@Test
	public void j15_queueDeleteTogglepauseResume() throws Exception {
		openBook("小说连播", "武侠小说", "射雕英雄传");
		tap("allSel");
		tap("downloadSel");
		dialog("positive");
		waitFor(() -> dialog() != null && message().equals(text(R.string.downloadtag)), 10);
		// Declining the login leaves all three chapters in the queue, stopped.
		dialog("negative");
		String id = paidLogin();
		try {
			menu(4);
			assertEquals(text(R.string.downStateStoped), rowText("第三回 大漠风沙", R.id.state));
			assertEquals(Arrays.asList("500103"), q("select id from downings where id=500103"));
			check("第三回 大漠风沙");
			tap("delSel");
			dialog("positive");
			assertFalse(shows("第三回 大漠风沙"));
			assertEquals(Collections.emptyList(), q("select id from downings where id=500103"));

			// The row's own download button starts just that chapter; once it lands, the row
			// leaves the queue list.
			row("第一回 风雪惊变").findViewById(R.id.download).performClick();
			waitLanded("500101.mp3", 20);
			assertFalse(shows("第一回 风雪惊变"));

			check("第二回 江南七怪");
			// Restart followed at once by pause: after the idle the row is stopped and no .mac has
			// landed.
			find("restart").performClick();
			find("pause").performClick();
			idle(2);
			assertEquals(text(R.string.downStateStoped), rowText("第二回 江南七怪", R.id.state));
			assertFalse(new File(MUSIC, "500102.mac").exists());
			tap("restart");
			waitLanded("500102.mac", 20);
			assertEquals(21987, new File(MUSIC, "500102.mac").length());
			assertFalse(new File(MUSIC, "500103.mac").exists() || new File(MUSIC, "500103.mp3").exists());
		} finally {
			Servers.paidCustomers.remove(id);
		}
	}

	/** J15: a queued chapter's stored size is read back by its id. */
	@Test
	public void storedSizeReadBack() throws Exception {
		com.ralnenix.model.DownModel dm = new com.ralnenix.model.DownModel();
		dm.id = 987654;
		dm.name = "size";
		dm.duration = 4321;
		dm.parent = new com.ralnenix.model.CategoryModel();
		dm.parent.name = "size";
		com.ralnenix.engine.DownLoadDBEngine db = new com.ralnenix.engine.DownLoadDBEngine();
		// The value read back by id is the saved duration; finally removes the row so it does not
		// stay in the queue table.
		db.save(Arrays.asList(dm));
		try {
			assertEquals(4321, db.getDownLoadData(dm.id));
		} finally {
			db.delete(new java.util.ArrayList<Integer>(Arrays.asList(dm.id)));
		}
	}

	/** J14/J15 refusals: download with nothing chosen; delete from the queue with nothing chosen. */
	@Test
	public void refusals() throws Exception {
		openBook("小说连播", "古典名著", "三国演义");
		tap("downloadSel");
		// With no chapter checked, download is refused with the downloadempty message.
		assertEquals(text(R.string.downloadempty), message());
		dialog("positive");
		menu(4);
		// With nothing checked on the queue screen, delete asks the user to choose an item.
		tap("delSel");
		assertEquals(text(R.string.seldownloaditem), message());
	}
}
