/*
 * Checks the contact list built from server data and from user actions. Each test first uses Peer
 * connections to the stub server to set up accounts, contacts and groups, then enters the app
 * through the connection and login forms and drives menus and popups. The list is read back from
 * ContactList, from entry 0 up to the first entry of kind 3, naming groups (kind 0) by group name
 * and the others by display name, joined with '|'. Peers made by peer() stay connected so they can
 * push and receive, and they are closed after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Contact list, add contact, contact requests, details, groups, presence. */
public class ContactsTest extends EmulatorTest {
	/**
	 * Connections that stay logged in for the whole test; closePeers closes each one after it.
	 */
	private final List<Peer> peers = new ArrayList<>();

	@After
	public void closePeers() throws Exception {
		for (Peer p : peers) p.close();
	}

	@Test
	public void listShowsGroupsAndOnlineContactsAndFollowsKeysAndPushes() throws Exception {
		Peer budi = peer("budi");
		register("cici");
		// Each row is in the form prepare expects: a request type, then id and value pairs.
		List<Object[]> setup = new ArrayList<>(Arrays.asList(r(400, 2, "budi"), r(400, 2, "cici", 7, "Budi"), r(400, 7, "Dodi", 6, "0811")));
		StringBuilder groups = new StringBuilder();
		// Twelve groups make the list long: Chat Rooms at 0, Kawan at 1, budi at 2 and G0 to G11
		// at 3 to 14.
		for (int i = 0; i < 12; i++) {
			setup.add(r(403, 9, "G" + i));
			groups.append("|G").append(i);
		}
		prepare("ani", setup.toArray(new Object[0][]));
		enter("ani", false);
		expectList("Chat Rooms|Kawan|budi" + groups);
		// The group counts all 3 added contacts, though only budi is listed at this point.
		assertEquals(3, entry("Kawan").memberCount);
		// From index 1, '9' must land strictly inside the groups, '3' goes back to Kawan at 1, '7'
		// to the last entry 14, UP to 13, and '1' to the top at 0.
		app.key(Emulator.DOWN);
		app.key('9');
		int page = ContactList.getSelectedIndex();
		assertTrue(page > 2 && page < 14);
		app.key('3');
		assertEquals(1, ContactList.getSelectedIndex());
		app.key('7');
		assertEquals(14, ContactList.getSelectedIndex());
		app.key(Emulator.UP);
		assertEquals(13, ContactList.getSelectedIndex());
		app.key('1');
		assertEquals(0, ContactList.getSelectedIndex());
		// cici, shown as "Budi", sorts beside budi; budi's push puts him below her
		peer("cici");
		expectList("Chat Rooms|Kawan|budi|Budi" + groups);
		// Two DOWN presses from 0 select budi at 2; after his presence push the selection must
		// still be on his entry, now moved below Budi.
		app.key(Emulator.DOWN);
		app.key(Emulator.DOWN);
		budi.send(405, 11, 4);
		app.waitFor("budi busy", () -> entry("budi").presence == 4);
		assertEquals("Chat Rooms|Kawan|Budi|budi" + groups, list());
		assertEquals(entry("budi"), ContactList.getEntry(ContactList.getSelectedIndex()));
		// After request 300 on budi's connection his entry leaves the list, because ani logged in
		// without showing offline contacts.
		budi.send(300);
		expectList("Chat Rooms|Kawan|Budi" + groups);
	}

	@Test
	public void addContactByUsernamePhoneAndImNames() throws Exception {
		Peer budi = peer("budi");
		enter("ani", true);
		// An unknown user opens error popup 21 with this text, and Back returns to the add form so
		// the same field can be filled again.
		addByUsername("nobody");
		app.waitMenu(21);
		assertEquals("User nobody kada ada", app.popupText());
		app.command("Babulik");
		// The field's label is read off form 4 rather than written out here.
		app.fill(label(4, 1), "budi");
		// Edit on the checkbox toggles it, so this add shares ani's mobile.
		app.focus("Share Mobile");
		app.command("Edit");
		app.press("Lanjut");
		expectList("Chat Rooms|Kawan|budi");
		// budi's side sees the request from ani and accepts it, and then a push must arrive whose
		// field 6 is set because Share Mobile was ticked.
		budi.await(1005, 2, "ani");
		Peer.ok(budi.send(413, 2, "ani", 37, (byte) 1));
		assertNotNull("mobile shared", budi.await(1001, 57, "ani").getString(6));
		addGroup("Kantor");
		app.openMenuOf("Kawan");
		app.choose("Tambah Kontak");
		// A mobile-number add asks for the number, then the name, then a group from popup 8.
		app.press("Nomor HP");
		app.type("0811222");
		app.command("Lanjut");
		app.type("Dodi");
		app.command("Lanjut");
		app.waitMenu(8);
		app.choose("Kantor");
		expectList("Chat Rooms|Kawan|budi|Kantor|Dodi");
		assertEquals("0811222", entry("Dodi").mobile);
		// Each network's add stores the typed name in that network's field of the new entry.
		for (String net : new String[] { "MSN", "Yahoo!", "AIM" }) {
			app.openMenuOf("Kawan");
			app.choose("Tambah Kontak");
			app.press(net);
			app.type("x" + net);
			app.command("Lanjut");
			waitEntry("x" + net);
		}
		assertEquals("xMSN", entry("xMSN").msnName);
		assertEquals("xYahoo!", entry("xYahoo!").yahooName);
		assertEquals("xAIM", entry("xAIM").aimName);
	}

	@Test
	public void contactRequestAcceptedIntoPickedGroupThenNextRejected() throws Exception {
		Peer budi = peer("budi"), cici = peer("cici");
		prepare("ani", r(403, 9, "Kantor"));
		enter("ani", false);
		// Two requests arrive together: the first is shown on screen 8, and the second waits in
		// pendingRequests.
		budi.send(400, 2, "ani");
		cici.send(400, 2, "ani");
		// Clears budi's earlier pushes so the await after acceptance only matches what comes
		// later.
		drain(budi);
		app.waitScreen(8);
		app.focus("Share Mobile");
		app.command("Edit");
		app.press("Ijinkan");
		app.waitMenu(8);
		app.choose("Kantor");
		// Once budi is placed in Kantor, the form returns on screen 8 for cici, the only request
		// left.
		app.waitFor("next request", () -> MainCanvas.screenId == 8 && app.canvas.menuState == 0 && app.canvas.pendingRequests.size() == 1);
		assertEquals("cici", app.canvas.pendingRequests.firstElement());
		assertNotNull("mobile shared", budi.await(1001, 57, "ani").getString(6));
		// Rejecting shows up at the stub as request 414 from ani.
		app.press("Tolak");
		app.waitScreen(10);
		assertTrue(app.canvas.pendingRequests.isEmpty());
		assertNotNull(app.printed("ani -> 414"));
		expectList("Chat Rooms|Kawan|Kantor|budi");
	}

	@Test
	public void detailsUpdateMoveAndDelete() throws Exception {
		peer("budi");
		prepare("ani", r(400, 2, "budi", 6, "0899"), r(403, 9, "Kantor"));
		enter("ani", false);
		app.openMenuOf("budi");
		app.choose("Lihati Details");
		app.waitScreen(9);
		// Item 4 of form 9 holds the contact's username, which still reads budi before the update.
		app.focus(label(9, 4));
		assertEquals("budi", app.canvas.session.getValue(app.canvas.session.selectedIndex));
		app.fill("Display Ngaran", "Budi B");
		app.fill("Nomor HP", "0877");
		app.press("Update");
		// The new display name replaces the old one in the list.
		expectList("Chat Rooms|Kawan|Budi B|Kantor");
		assertEquals("0877", entry("Budi B").mobile);
		app.openMenuOf("Budi B");
		app.choose("Pindah ke Group");
		app.waitMenu(8);
		app.choose("Kantor");
		expectList("Chat Rooms|Kawan|Kantor|Budi B");
		app.openMenuOf("Budi B");
		app.choose("Hapus Kontak");
		app.waitMenu(22);
		assertTrue(app.popupText().contains("Budi B"));
		app.command("Lanjut");
		expectList("Chat Rooms|Kawan|Kantor");
		// Deletion reaches the stub as request 406 from ani.
		assertNotNull(app.printed("ani -> 406"));
	}

	@Test
	public void groupsAddRenameDeleteButNeverTheLast() throws Exception {
		// With Kawan as the only group, deleting it is refused in error popup 21.
		enter("ani", false);
		app.openMenuOf("Kawan");
		app.choose("Hapus Group");
		app.waitMenu(21);
		assertEquals("You must have at least one group.", app.popupText());
		// The first Back leaves the error popup, the second leaves the group's menu.
		app.command("Babulik");
		app.command("Babulik");
		addGroup("Kantor");
		app.openMenuOf("Kantor");
		app.choose("Ngarani beasa Group");
		// The rename box starts empty, not filled with the old name.
		assertEquals("", ((TextBox) app.current()).getString());
		app.type("Kerja");
		app.command("Lanjut");
		expectList("Chat Rooms|Kawan|Kerja");
		app.openMenuOf("Kerja");
		app.choose("Hapus Group");
		app.waitMenu(22);
		app.command("Lanjut");
		expectList("Chat Rooms|Kawan");
		// The exact printed line checks that the delete request came from ani.
		assertEquals("ani -> 409", app.printed("-> 409"));
	}

	@Test
	public void presenceReachesWatchersAndTheirsReachesTheList() throws Exception {
		Peer budi = peer("budi");
		prepare("ani", r(400, 2, "budi"));
		// budi answers ani's request before ani logs in, so the presence changes below reach him.
		Peer.ok(budi.send(413, 2, "ani", 37, (byte) 1));
		enter("ani", false);
		// Only the pushes caused by the presence changes remain for the awaits.
		drain(budi);
		// Each pair is a presence item's label and the value budi must then receive in field 56 of
		// a 1001 push.
		String[][] states = { { "Tulak", "4" }, { "Hauran", "3" }, { "Talihat Offline", "99" }, { "Online", "1" } };
		for (String[] s : states) {
			app.openMenuOf("Kawan");
			app.choose("Set kehadiran");
			app.choose(s[0]);
			app.waitScreen(10);
			budi.await(1001, 56, s[1]);
		}
		// budi's own change reaches ani's list as presence 3.
		budi.send(405, 11, 3);
		app.waitFor("budi away", () -> entry("budi").presence == 3);
	}

	@Test
	public void collapseExpandEmptyGroupAndNonEmptyDeleteRefused() throws Exception {
		peer("budi");
		prepare("ani", r(400, 2, "budi"), r(403, 9, "Kantor"));
		enter("ani", false);
		app.openMenuOf("Kawan");
		// Collapsing Kawan hides budi; Expand brings him back.
		app.choose("Collapse");
		expectList("Chat Rooms|Kawan|Kantor");
		app.openMenuOf("Kawan");
		app.choose("Expand");
		expectList("Chat Rooms|Kawan|budi|Kantor");
		// Expand is disabled on the empty Kantor group, so choosing it leaves menu state 2 open.
		app.openMenuOf("Kantor");
		app.choose("Expand");
		assertEquals("disabled Expand does nothing", 2, app.canvas.menuState);
		app.command("Babulik");
		app.openMenuOf("Kawan");
		// A group that still has members is refused with a different text, and no 409 request is
		// sent.
		app.choose("Hapus Group");
		app.waitMenu(21);
		assertEquals("Group harus di kosongkan", app.popupText());
		assertNull(app.printed("-> 409"));
	}

	@Test
	public void offlineContactsShownWhenTheLoginBoxSaysSo() throws Exception {
		// Dodi is added without a username, by display name and mobile only.
		prepare("ani", r(400, 7, "Dodi", 6, "0811"));
		enter("ani", true);
		expectList("Chat Rooms|Kawan|Dodi");
		// The ticked box is stored as setting 6 with value 1, and Dodi shows with presence 99.
		assertEquals(1, MainCanvas.readSetting(6));
		assertEquals(99, entry("Dodi").presence);
	}

	/**
	 * Lets callers write a request row inline as a list of values.
	 */
	private static Object[] r(Object... request) {
		return request;
	}

	/**
	 * Locks the peer's push list while clearing it, so a later await only matches pushes that
	 * arrive afterwards.
	 */
	private static void drain(Peer p) {
		synchronized (p.pushes) {
			p.pushes.clear();
		}
	}

	/**
	 * Connects as this user with password pw and keeps the connection so it is closed after the
	 * test.
	 */
	private Peer peer(String name) throws Exception {
		Peer p = new Peer(app.server.port()).user(name, "pw");
		peers.add(p);
		return p;
	}

	/**
	 * Sends 201 with the name, password pw and a mobile, without checking the reply, then
	 * disconnects.
	 */
	private void register(String name) throws Exception {
		try (Peer p = new Peer(app.server.port())) {
			p.send(201, 2, name, 5, "pw", 6, "0812");
		}
	}

	/** Registers user and, logged in as that user, sends each request (type, id, value...). */
	private void prepare(String user, Object[]... requests) throws Exception {
		try (Peer p = new Peer(app.server.port()).user(user, "pw")) {
			// The first element is unboxed as the request type and the rest is passed on as its
			// pairs; Peer.ok checks each reply.
			for (Object[] request : requests) Peer.ok(p.send((Integer) request[0], Arrays.copyOfRange(request, 1, request.length)));
			// The final 300 is sent without a check before the connection closes.
			p.send(300);
		}
	}

	/** From the first screen to the contact list, registering the user first when new. */
	private void enter(String user, boolean showOffline) throws Exception {
		register(user);
		app.connect();
		app.press("Masuk");
		app.waitScreen(15);
		signIn(user, showOffline);
	}

	private void signIn(String user, boolean showOffline) throws Exception {
		app.fill("Username", user);
		app.fill("Password", "pw");
		app.focus("Tampaiakan kontak offline");
		// Edit toggles the box, so it is pressed only when the box's state differs from the one
		// wanted.
		if (app.canvas.session.isChecked(app.canvas.session.selectedIndex) != showOffline) app.command("Edit");
		app.press("Masuk");
		// an unactivated account first lands on the activation prompt
		app.waitScreen(41);
		app.press("Ingatakan aku kaina");
		app.waitScreen(10);
	}

	/** The own-network labels are read off the form: the item at this index of that screen. */
	private String label(int screen, int index) throws Exception {
		// Waits for that form first, because the label is only there once the form is showing.
		app.waitFor("form " + screen, () -> app.canvas.session != null && app.canvas.session.screenId == screen);
		return app.canvas.session.getLabel(index);
	}

	private void addByUsername(String name) throws Exception {
		app.openMenuOf("Kawan");
		app.choose("Tambah Kontak");
		app.press(label(3, 1));
		app.waitScreen(4);
		app.fill(label(4, 1), name);
		app.press("Lanjut");
	}

	private void addGroup(String name) throws Exception {
		app.openMenuOf("Kawan");
		app.choose("Tambah Group");
		app.type(name);
		app.command("Lanjut");
		waitEntry(name);
	}

	/** Waits for the entry, and for the reply that closes the progress popup after its push. */
	private void waitEntry(String name) throws Exception {
		app.waitFor(name, () -> entry(name) != null && app.canvas.menuState == 0);
	}

	private static Contact entry(String name) {
		// Starts at 1 to skip Chat Rooms and stops at the first kind-3 entry; returns null when no
		// name matches.
		for (int i = 1; ContactList.getEntry(i).kind != 3; i++) {
			Contact c = ContactList.getEntry(i);
			if (name.equals(c.kind == 0 ? c.groupName : c.displayName)) return c;
		}
		return null;
	}

	private static String list() {
		StringBuilder b = new StringBuilder(ContactList.getEntry(0).displayName);
		for (int i = 1; ContactList.getEntry(i).kind != 3; i++) {
			Contact c = ContactList.getEntry(i);
			b.append('|').append(c.kind == 0 ? c.groupName : c.displayName);
		}
		return b.toString();
	}

	private void expectList(String expected) throws Exception {
		try {
			// On timeout the lists are compared once more, so the failure shows expected and
			// actual; if they match by then, the timeout is still rethrown.
			app.waitFor(expected, () -> list().equals(expected) && app.canvas.menuState == 0);
		} catch (AssertionError e) {
			assertEquals(expected, list());
			throw e;
		}
	}
}
