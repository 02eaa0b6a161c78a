/*
 * Drives the client through its room screens while Peer connections act as other users on the same
 * server, then checks the list popup's rows, the open room session and the pushes the peers
 * receive. Each test starts with openList, which registers the user through a throwaway Peer, logs
 * in through the client and opens the room list. The rows are read back through items(), which
 * reflects the Menu's private items vector into one string. Peers that join or create rooms before
 * openList change the member counts and names the list shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Chat rooms: list, pages, search, create, join, talk, users, private chat, kick, leave. */
public class RoomsTest extends EmulatorTest {
	/**
	 * Every assertion on the first list ends with these rows: one whose label is null and whose
	 * value is -1, then the three actions with values 1, 2 and 3.
	 */
	private static final String BASE = ";null;Room Berikutnya=1;Cari=2;Ulah Room=3;";

	@Test
	public void openListShowsRoomsWithCountsAndActions() throws Exception {
		try (Peer bob = new Peer(app.server.port()).user("bob", "pw")) {
			Peer.ok(bob.send(703, 1, "Lobby"));
			openList("ani");
		}
		// The list was loaded while bob was still in Lobby, so it shows 1 of 25 even though his
		// Peer has closed by the time items() is read.
		assertEquals("Lobby (1/25);Banjar (0/25);Kawan Lama (0/25);Musik (0/25);Olahraga (0/25)" + BASE, items());
	}

	@Test
	public void allRoomsPageForwardAndBack() throws Exception {
		openList("ani");
		pick("Room Berikutnya");
		// Seven rooms exist, so the all-rooms list shows five on its first page and adds
		// Berikutnya (value 4); the second page holds the remaining two with only Sebelumnya
		// (value 5).
		assertEquals("Lobby (0/25);Banjar (0/25);Kawan Lama (0/25);Musik (0/25);Olahraga (0/25);null;Berikutnya=4;", items());
		pick("Berikutnya");
		assertEquals("Teknologi (0/25);Kecil (0/1);null;Sebelumnya=5;", items());
		pick("Sebelumnya");
		assertTrue(items().startsWith("Lobby (0/25)"));
		// Babulik from a paged list must land on the first list again, which the BASE rows at its
		// end confirm.
		app.command("Babulik");
		app.waitMenu(7);
		assertTrue(items().endsWith(BASE));
	}

	@Test
	public void searchWithHelpKeepsQueryAcrossPages() throws Exception {
		try (Peer bob = new Peer(app.server.port()).user("bob", "pw")) {
			// Six matching rooms are one more than a page of five holds, so the search result
			// needs a second page.
			for (int i = 1; i <= 6; i++) {
				Peer.ok(bob.send(705, 1, "Pasar " + i));
			}
		}
		openList("ani");
		app.choose("Cari");
		app.waitScreen(34);
		app.press("Help?");
		app.waitScreen(35);
		assertEquals("Cari Room", app.canvas.secondaryScreen.getLabel(0));
		app.command("Tutup");
		app.waitScreen(34);
		// The lower-case query must still find the capitalised Pasar names.
		app.fill("Ngaran Room", "pasar");
		app.press("Cari");
		app.waitMenu(7);
		assertEquals("Pasar 1 (0/25);Pasar 2 (0/25);Pasar 3 (0/25);Pasar 4 (0/25);Pasar 5 (0/25);null;Berikutnya=4;", items());
		pick("Berikutnya");
		// Paging forward keeps the query, so the second page holds only Pasar 6 and none of the
		// other rooms.
		assertEquals("Pasar 6 (0/25);null;Sebelumnya=5;", items());
		app.command("Babulik");
		app.waitMenu(7);
		assertTrue(items().endsWith(BASE));
	}

	@Test
	public void createdRoomCanBeJoined() throws Exception {
		openList("ani");
		app.choose("Ulah Room");
		app.waitScreen(11);
		app.press("Help?");
		app.waitScreen(12);
		assertEquals("Ulah Room", app.canvas.secondaryScreen.getLabel(0));
		app.command("Tutup");
		app.waitScreen(11);
		app.fill("Ngaran room hanyar", "Dapur");
		app.press("Tulis");
		app.waitMenu(7);
		// The list itself is the failure message, so a missing Dapur row shows what was listed
		// instead.
		assertTrue(items(), items().contains("Dapur (0/25)"));
		join("Dapur");
		assertEquals("Dapur", room().roomId);
	}

	@Test
	public void joinOpensRoomSessionRememberedFirstAndLeaveClosesIt() throws Exception {
		openList("ani");
		// Teknologi is sixth among the seven rooms, so it is reached only on the second all-rooms
		// page.
		pick("Room Berikutnya");
		pick("Berikutnya");
		join("Teknologi");
		assertEquals(3, room().type);
		assertTrue(Emulator.text(room()).contains("Teknologi"));
		roomMenu("Kaluar Room");
		app.waitScreen(10);
		assertEquals(0, app.canvas.navigator.size());
		reopenList();
		// The room entered last comes first, ahead of the seeded order that starts with Lobby.
		assertTrue(items(), items().startsWith("Teknologi (0/25);Lobby"));
	}

	@Test
	public void messagesReachEveryMember() throws Exception {
		openList("ani");
		join("Lobby");
		try (Peer bob = new Peer(app.server.port()).user("bob", "pw"); Peer cici = new Peer(app.server.port()).user("cici", "pw")) {
			Peer.ok(bob.send(703, 1, "Lobby"));
			Peer.ok(cici.send(703, 1, "Lobby"));
			app.command("Tulis");
			app.type("halo semua");
			app.command("Kirim");
			// Both peers joined Lobby, so each must receive ani's text as a push; cici's copy also
			// carries the room name.
			bob.await(1006, 26, "halo semua");
			assertEquals("Lobby", cici.await(1006, 26, "halo semua").getString(25));
			Peer.ok(bob.send(501, 24, 1, 25, "Lobby", 26, "hai ani", 27, 3));
			app.waitFor("room message", () -> Emulator.text(room()).contains("bob: hai ani"));
		}
	}

	@Test
	public void roomMenuListsUsersOpensPrivateChatsAndKicks() throws Exception {
		openList("ani");
		join("Lobby");
		try (Peer bob = new Peer(app.server.port()).user("bob", "pw")) {
			Peer.ok(bob.send(703, 1, "Lobby"));
			roomMenu("Daftar User");
			app.waitMenu(33);
			// ani entered Lobby before bob, so she is listed first.
			assertEquals("ani;bob;", items());
			app.command("Babulik");
			app.waitMenu(29);
			app.choose("Chat Khusus");
			app.waitMenu(31);
			// The private-chat menu offers a typed username first, then each other member of the
			// room.
			assertEquals("Masukakan Username;bob;", items());
			app.choose("bob");
			app.waitScreen(6);
			assertEquals("bob", app.canvas.navigator.getSession(app.canvas.navigator.activeIndex).getUsername());
			app.key(Emulator.LEFT);
			roomMenu("Chat Khusus");
			app.waitMenu(31);
			app.choose("Masukakan Username");
			app.type("Cici");
			app.command("Lanjut");
			app.waitScreen(6);
			assertEquals("cici", app.canvas.navigator.getSession(app.canvas.navigator.activeIndex).getUsername());
			// LEFT is pressed once for each private session opened since the room was left, one
			// for bob's and one for cici's.
			app.key(Emulator.LEFT);
			app.key(Emulator.LEFT);
			roomMenu("Tinjak User");
			app.waitMenu(30);
			app.choose("bob");
			// ani entered Lobby before bob, so her kick is accepted and bob's Peer must see a push
			// of type 1008 naming the room.
			assertEquals("Lobby", bob.await(1008, 25, "Lobby").getString(25));
			app.waitMenu(20);
			assertEquals("bob sudah dikeluarkan dari room Lobby", app.popupText());
		}
	}

	@Test
	public void rulesFullRoomTakenNameKickRightsAndFiveRecentRooms() throws Exception {
		try (Peer bob = new Peer(app.server.port()).user("bob", "pw")) {
			// bob fills Kecil, whose limit is one, and enters Banjar before ani, so ani can
			// neither join Kecil nor kick anyone from Banjar.
			Peer.ok(bob.send(703, 1, "Kecil"));
			Peer.ok(bob.send(703, 1, "Banjar"));
			openList("ani");
			// the one-place room is full
			pick("Room Berikutnya");
			pick("Berikutnya");
			app.choose("Kecil");
			app.waitMenu(21);
			assertEquals("Room penuh", app.popupText());
			app.command("Babulik");
			app.waitMenu(7);
			assertTrue(items().endsWith(BASE));
			// a taken name
			app.choose("Ulah Room");
			app.waitScreen(11);
			// lobby differs from the seeded Lobby only in case, yet it must still be refused as
			// taken.
			app.fill("Ngaran room hanyar", "lobby");
			app.press("Tulis");
			app.waitMenu(21);
			assertTrue(app.popupText(), app.popupText().contains("sudah ada"));
			app.command("Babulik");
			app.waitScreen(11);
			// only the room's owner kicks, and the kicked user sees it
			app.command("Babulik");
			app.waitMenu(7);
			join("Banjar");
			roomMenu("Tinjak User");
			app.waitMenu(30);
			app.choose("bob");
			app.waitMenu(21);
			assertTrue(app.popupText(), app.popupText().contains("pamilik"));
			app.command("Babulik");
			// bob entered Banjar first, so he may kick ani; the client must then show the kick
			// popup and drop the room's session.
			Peer.ok(bob.send(706, 2, "ani", 1, "Banjar"));
			app.waitMenu(20);
			assertTrue(app.popupText(), app.popupText().contains("dikeluarkan"));
			assertEquals(-1, app.canvas.navigator.indexOfRoom("Banjar"));
		}
		// Closes the kick popup that is still open before the list is reopened.
		app.command("Lanjut");
		// Kecil and Banjar, three more, then a sixth: the five most recent stay
		for (String name : new String[] { "Lobby", "Kawan Lama", "Musik", "Olahraga" }) {
			reopenList();
			// By the Olahraga round, the five remembered rooms fill the first page of the reopened
			// list, so Olahraga has to be reached through the all-rooms list, where it is fifth.
			if (name.equals("Olahraga")) {
				pick("Room Berikutnya");
			}
			join(name);
			roomMenu("Kaluar Room");
			app.waitScreen(10);
		}
		reopenList();
		final RecordStore frms = RecordStore.openRecordStore("frms", false);
		// Six rooms were entered, and the store named frms must hold only five records.
		assertEquals(5, frms.getNumRecords());
		frms.closeRecordStore();
		// Newest first; Kecil, the oldest, is no longer among the remembered rooms.
		assertEquals("Olahraga (0/25);Musik (0/25);Kawan Lama (0/25);Lobby (0/25);Banjar (0/25)" + BASE, items());
	}

	/** Registers the user, logs in through the MIDlet and opens the base room list. */
	private void openList(final String user) throws Exception {
		// The reply to this registration is not checked, so a user who already exists does not
		// stop the login that follows.
		try (Peer p = new Peer(app.server.port())) {
			p.send(201, 2, user, 5, "pw", 6, "0812345");
		}
		app.login(user, "pw");
		app.waitScreen(41);
		app.press("Ingatakan aku kaina");
		app.waitScreen(10);
		reopenList();
	}

	private void reopenList() throws Exception {
		app.openMenuOf("Chat Rooms");
		app.choose("Buka Chat Room");
		app.waitMenu(7);
	}

	/** Chooses a list action and waits for the list it loads. */
	private void pick(final String label) throws Exception {
		app.choose(label);
		// The list counts as loaded once the menu is back in state 7 and its selected row has a
		// label that is not the action just chosen.
		app.waitFor("list", () -> app.canvas.menuState == 7 && app.canvas.currentMenu.getLabel(app.canvas.currentMenu.selectedIndex) != null && !label.equals(app.canvas.currentMenu.getLabel(app.canvas.currentMenu.selectedIndex)));
	}

	private void join(final String name) throws Exception {
		app.choose(name);
		app.waitScreen(6);
	}

	private void roomMenu(final String label) throws Exception {
		app.command("Menu");
		app.waitMenu(29);
		app.choose(label);
	}

	private Session room() {
		return app.canvas.navigator.getSession(app.canvas.navigator.activeIndex);
	}

	/** The open popup's items as "label (suffix)=value;" ("=value" only when not -1). */
	private String items() throws Exception {
		final Field f = Menu.class.getDeclaredField("items");
		f.setAccessible(true);
		final StringBuilder b = new StringBuilder();
		for (Object o : (Vector<?>) f.get(app.canvas.currentMenu)) {
			final Object[] row = (Object[]) o;
			// A row such as {…, "Lobby", …, "(1/25)", -1} becomes "Lobby (1/25);", and {…, "Cari",
			// …, null, 2} becomes "Cari=2;". row[4] is boxed, so equals(-1) compares it with
			// Integer -1.
			b.append(row[1]).append(row[3] == null ? "" : " " + row[3]).append(row[4].equals(-1) ? "" : "=" + row[4]).append(';');
		}
		return b.toString();
	}
}
