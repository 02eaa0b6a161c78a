/*
 * Drives chats in the emulator while Peer connections act as the other users and send or await raw
 * requests by number and attribute. loginAnn prepares ann's stored MSN details and contacts on the
 * server, closes that connection and only then logs the MIDlet in as ann, so the contact list
 * exists before the first screen is shown. Tests check both sides: what the MIDlet's sessions show
 * (through Emulator.text, chat() and the private Session.top) and what the peers receive (await on
 * request 1006 or 1007 with an expected attribute). Every peer made through peer() is closed after
 * each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Chat, group chat and blocking, SMS; plus how messages are routed. */
public class ChatTest extends EmulatorTest {
	private final List<Peer> peers = new ArrayList<>();

	@After
	public void closePeers() throws Exception {
		for (Peer p : peers) {
			p.close();
		}
	}

	/**
	 * Each named peer is kept so that closePeers can close it even when an assertion fails partway
	 * through.
	 */
	private Peer peer(final String name) throws Exception {
		final Peer p = new Peer(app.server.port()).user(name, "pw");
		peers.add(p);
		return p;
	}

	/** Registers ann with MSN details and contacts (request 400 attributes each); the MIDlet logs in as ann, MSN ticked. */
	private void loginAnn(final Object[]... contacts) throws Exception {
		final Peer ann = new Peer(app.server.port()).user("ann", "pw");
		Peer.ok(ann.send(906, 15, "ann@msn", 16, "x"));
		for (Object[] c : contacts) {
			Peer.ok(ann.send(400, c));
		}
		// ann's own connection is closed before the MIDlet logs in under the same name.
		ann.close();
		app.login("ann", "pw", "MSN");
		app.waitScreen(41);
		app.press("Ingatakan aku kaina");
		// the login chain signs in to MSN with the stored details
		app.waitFor("MSN signed in", () -> MainCanvas.msnEnabled);
		app.waitScreen(10);
	}

	private Session chat() {
		return app.canvas.navigator.getSession(app.canvas.navigator.activeIndex);
	}

	private void write(final String text) throws Exception {
		app.command("Tulis");
		app.type(text);
		app.command("Kirim");
	}

	private void openChat(final String name) throws Exception {
		app.openMenuOf(name);
		app.choose("Chat");
	}

	/**
	 * Session exposes no getter for its scroll window, so the field is read reflectively.
	 */
	private static int top(final Session s) throws Exception {
		final Field f = Session.class.getDeclaredField("top");
		f.setAccessible(true);
		return f.getInt(s);
	}

	@Test
	public void chatWithAContact() throws Exception {
		final Peer bob = peer("bob");
		loginAnn(new Object[] { 2, "bob" });
		openChat("bob");
		app.waitScreen(6);
		assertEquals("bob", chat().title);
		// FIRE in a chat opens the text box
		app.canvas.repaint();
		app.canvas.serviceRepaints();
		app.key(Emulator.FIRE);
		app.type("halo bob");
		app.command("Kirim");
		app.waitScreen(6);
		assertTrue(Emulator.text(chat()).contains("ann: halo bob"));
		bob.await(1006, 26, "halo bob");
		// Thirty wrapped replies fill more than one screen, while staying under the 50-message
		// limit, so nothing is dropped and top settles at its last-page value.
		for (int i = 0; i < 30; i++) {
			bob.send(500, 24, 1, 2, "ann", 26, "balas " + i);
		}
		app.waitFor("replies", () -> Emulator.text(chat()).contains("bob: balas 29"));
		final int end = top(chat());
		app.key(Emulator.UP);
		app.key(Emulator.UP);
		// Each UP lowers top by one and stops following: if end is E, two UPs give E-2 and one
		// DOWN gives E-1.
		assertEquals(end - 2, top(chat()));
		app.key(Emulator.DOWN);
		assertEquals(end - 1, top(chat()));
		// LEFT leaves the chat for the list screen 10, and RIGHT returns to the open chat on
		// screen 6.
		app.key(Emulator.LEFT);
		assertEquals(10, MainCanvas.screenId);
		app.key(Emulator.RIGHT);
		assertEquals(6, MainCanvas.screenId);
		app.command("Menu");
		app.choose("Tutup Chat");
		app.waitScreen(10);
		assertEquals(0, app.canvas.navigator.size());
	}

	@Test
	public void groupChatInviteAddAndLeave() throws Exception {
		final Peer bob = peer("bob");
		final Peer carl = peer("carl");
		loginAnn(new Object[] { 2, "bob" }, new Object[] { 2, "carl" });
		openChat("bob");
		app.command("Menu");
		app.choose("Bawai User");
		app.waitMenu(32);
		app.choose("carl");
		// Inviting carl turns the private chat into a group chat (type 2) with a room id.
		app.waitFor("group chat", () -> chat().type == 2);
		final String id = chat().roomId;
		// bob's invite names ann as sender, carl's names the room, and both carry the same room
		// id.
		assertEquals(id, bob.await(1007, 2, "ann").getString(25));
		assertEquals(id, carl.await(1007, 25, id).getString(25));
		write("halo semua");
		bob.await(1006, 26, "halo semua");
		carl.await(1006, 26, "halo semua");
		// carl's message to the room id is shown in the group chat under his name.
		carl.send(501, 24, 1, 25, id, 26, "hai", 27, 2);
		app.waitFor("carl's line", () -> Emulator.text(chat()).contains("carl: hai"));
		app.command("Menu");
		app.choose("Tambah ke daftar kontak");
		app.waitMenu(35);
		app.choose("carl");
		app.waitScreen(4);
		// The add-contact form on screen 4 opens with carl already in its focused field.
		assertEquals("carl", app.canvas.session.getValue(app.canvas.session.selectedIndex));
		app.command("Babulik");
		app.waitScreen(6);
		app.command("Menu");
		app.choose("Tutup Chat");
		app.waitScreen(10);
		// Closing the group chat tells bob that ann left and removes the room from the navigator.
		bob.await(1006, 26, "ann kaluar");
		assertEquals(-1, app.canvas.navigator.indexOfRoom(id));
	}

	@Test
	public void blockUserFromAChat() throws Exception {
		final Peer bob = peer("bob");
		loginAnn(new Object[] { 2, "bob" });
		openChat("bob");
		app.command("Menu");
		app.choose("Blok user");
		app.waitMenu(22);
		assertTrue(app.popupText().contains("bob"));
		app.command("Lanjut");
		app.waitMenu(20);
		app.command("Lanjut");
		bob.send(500, 24, 1, 2, "ann", 26, "masih ada?");
		bob.send(400, 2, "ann");
		app.key(Emulator.LEFT);
		app.openMenuOf("Kawan");
		app.choose("Settings");
		app.choose("User yang terblok");
		app.waitMenu(34);
		// bob is the first entry of the blocked-users menu.
		assertEquals("bob", app.canvas.currentMenu.getLabel(0));
		// pushes come before this later reply: none came from bob
		assertFalse(Emulator.text(app.canvas.navigator.getSession(0)).contains("masih ada?"));
		assertTrue(app.canvas.pendingRequests.isEmpty());
	}

	@Test
	public void smsNeedsActivationThenGoesToTheContactsMobile() throws Exception {
		peer("bob");
		// Attribute 6 gives bob a mobile number, which later fills the SMS number box.
		loginAnn(new Object[] { 2, "bob", 6, "0812345" });
		app.openMenuOf("bob");
		app.choose("Kirim SMS");
		app.waitMenu(22);
		app.command("Lanjut");
		app.waitScreen(41);
		app.press("Kirim beasa Kode");
		app.waitScreen(40);
		app.press("Lanjut");
		app.waitMenu(20);
		app.command("Lanjut");
		final String line = app.printed("Kode aktivasi ikam: ");
		app.press("Masukakan Kode");
		// The activation code is the last six characters of the printed SMS line.
		app.type(line.substring(line.length() - 6));
		app.command("Lanjut");
		app.waitMenu(20);
		app.command("Lanjut");
		app.waitScreen(10);
		app.openMenuOf("bob");
		app.choose("Kirim SMS");
		app.type("tes sms");
		app.command("Lanjut");
		app.waitFor("number box", () -> "0812345".equals(((TextBox) app.current()).getString()));
		app.command("Lanjut");
		app.waitMenu(20);
		assertTrue(app.printed("SMS to 0812345: tes sms") != null);
	}

	@Test
	public void routingByProtocolAndSender() throws Exception {
		final Peer bob = peer("bob");
		Peer.ok(bob.send(906, 15, "bobby", 16, "x"));
		Peer.ok(bob.send(206, 24, 2, 29, 1, 37, (byte) 0));
		// another user whose own-network name is bob's MSN name
		final Peer bobby = peer("bobby");
		loginAnn(new Object[] { 2, "bob", 50, "bobby" });
		openChat("bob");
		// bob has an MSN name as well, so opening the chat first asks which protocol to use.
		app.waitMenu(25);
		app.choose("MSN chat");
		assertEquals(4, chat().protocol);
		write("lewat msn");
		final ImRequest got = bob.await(1006, 26, "lewat msn");
		// The MSN message carries protocol 4 and ann's MSN name as its sender.
		assertEquals("4", got.getString(24));
		assertEquals("ann@msn", got.getString(2));
		// own-network messages open sessions of their own, even from the MSN partner's name
		bob.send(500, 24, 1, 2, "ann", 26, "dari bob");
		bobby.send(500, 24, 1, 2, "ann", 26, "dari bobby");
		app.waitFor("two more chats", () -> app.canvas.navigator.size() == 3);
		// The MSN chat keeps only ann's own line; bob's and bobby's own-network messages did not
		// join it.
		assertEquals("ann: lewat msn\n", Emulator.text(chat()));
		final Session own = app.canvas.navigator.getSession(1);
		// Incoming messages that open a new session mark it unread until it is shown.
		assertEquals(1, own.protocol);
		assertEquals("bob: dari bob\n", Emulator.text(own));
		assertTrue(own.unread);
		assertEquals("bobby: dari bobby\n", Emulator.text(app.canvas.navigator.getSession(2)));
		// a message to an MSN name nobody is signed in with is dropped by the gateway
		Peer.ok(bob.send(302, 24, 2));
		write("sudah pergi");
		app.waitFor("dropped", () -> app.printed("MSN message from ann to bobby dropped: sudah pergi") != null);
		// a reply to an MSN name that is not in the list goes back to it on MSN
		Peer.ok(bobby.send(906, 15, "bobby@msn", 16, "x"));
		Peer.ok(bobby.send(206, 24, 2, 29, 1, 37, (byte) 0));
		bobby.send(500, 24, 4, 2, "ann@msn", 26, "dari msn");
		app.waitFor("MSN chat", () -> app.canvas.navigator.size() == 4);
		app.key(Emulator.LEFT);
		app.key(Emulator.LEFT);
		// The reply from bobby@msn arrives as a fourth session, and the two LEFT presses leave it
		// as the active chat.
		assertEquals("bobby@msn: dari msn\n", Emulator.text(chat()));
		write("balas msn");
		// The answer goes back with protocol 4, even though bobby@msn is not in ann's list.
		assertEquals("4", bobby.await(1006, 26, "balas msn").getString(24));
	}
}
