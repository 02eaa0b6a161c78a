/*
 * Runs the account flows of the MIDlet in an emulator against a live server and checks the
 * resulting screen ids, popup texts and static state in MainCanvas, AccountStore and ContactList.
 * Server data is prepared first through short Peer connections (account, addAni), because the
 * MIDlet only sees what exists when it logs in. Each step is driven the way a user would: press or
 * fill a labelled row, then wait for the screen or popup id before the next action, so that no key
 * lands on a screen that is not shown yet. Peers that must stay online for the whole test are held
 * open in try-with-resources.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Register, log in, forgotten password, activation, log out, server events. */
public class AccountTest extends EmulatorTest {

	@Test
	public void registerWithHelpThenBackToLogin() throws Exception {
		// Nothing is registered yet, so the flow starts from the registration entry on the first
		// screen.
		app.connect();
		app.press("Pendaftaran");
		app.waitScreen(30);
		app.fill("Username", "budi");
		app.fill("Password", "rahasia");
		app.fill("Nomor HP", "08123");
		// The three fields are not filled again after the help screen, yet the submit succeeds for
		// budi, so the typed values must survive the trip to screen 36 and back.
		app.press("Help?");
		app.waitScreen(36);
		assertEquals("Pendaftaran", app.canvas.secondaryScreen.getLabel(0));
		app.command("Tutup");
		app.waitScreen(30);
		app.press("Submit");
		app.waitMenu(20);
		assertTrue(app.popupText().contains("budi sudah diulah"));
		// The same name and password then log in at once, which reaches the activation screen 41.
		app.command("Lanjut");
		app.waitScreen(15);
		app.fill("Username", "budi");
		app.fill("Password", "rahasia");
		app.press("Masuk");
		app.waitScreen(41);
	}

	@Test
	public void registerRefusesUntickedTermsAndTakenName() throws Exception {
		// With budi already taken, the lower-case account makes the capitalised "Budi" fail as a
		// taken name, so the check treats the two spellings alike.
		account("budi", "08123");
		app.connect();
		app.press("Masuk");
		app.waitScreen(15);
		app.press("Daftar");
		app.waitScreen(30);
		app.fill("Username", "Budi");
		app.fill("Password", "lain");
		app.fill("Nomor HP", "08999");
		// The box starts ticked: after one Edit the submit fails on the terms, and after a second
		// Edit it passes the terms and fails only on the taken name.
		app.focus("TC");
		app.command("Edit");
		app.press("Submit");
		app.waitMenu(21);
		assertEquals("You must agree to the terms and conditions.", app.popupText());
		app.command("Babulik");
		app.waitScreen(30);
		app.focus("TC");
		app.command("Edit");
		app.press("Submit");
		app.waitMenu(21);
		assertEquals("Username sudah dipakai", app.popupText());
		app.command("Babulik");
		app.waitScreen(30);
	}

	@Test
	public void loginLoadsAccountAndListThenActivationPrompt() throws Exception {
		// ani stays signed in for the whole test, which is why she appears in the list without the
		// offline box being ticked.
		try (Peer ani = new Peer(app.server.port()).user("ani", "pw")) {
			account("budi", "08123");
			addAni();
			app.login("budi", "rahasia");
			app.waitScreen(41);
			assertEquals("budi", AccountStore.credentials[0]);
			assertEquals("rahasia", AccountStore.credentials[1]);
			// The caller number comes from the stored account, and MSN counts as online only
			// because addAni stored MSN details, while no Yahoo details exist.
			assertEquals("08123", MainCanvas.callerNumber);
			assertFalse(MainCanvas.authenticated);
			assertTrue(MainCanvas.msnOnline && !MainCanvas.yahooOnline);
			assertEquals("Kawan;ani;", names());
			// This button skips activation and goes to the contact list on screen 10.
			app.press("Ingatakan aku kaina");
			app.waitScreen(10);
			// calls and SMS wait for the activation
			app.openMenuOf("Kawan");
			// Both the call and the SMS entries end at popup 22, and Lanjut leads back to screen
			// 41, so each one waits for activation.
			app.choose("Lakukan Panggilan");
			app.waitMenu(22);
			app.command("Lanjut");
			app.waitScreen(41);
			app.press("Ingatakan aku kaina");
			app.waitScreen(10);
			app.openMenuOf("Kawan");
			app.choose("Kirim SMS");
			app.waitMenu(22);
			app.command("Lanjut");
			app.waitScreen(41);
		}
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
		account("budi", "08123");
		app.connect();
		app.press("Masuk");
		app.waitScreen(15);
		// The empty form is refused on the username first; once the username is filled, it is
		// refused on the password; only then does a wrong password reach the server.
		app.press("Masuk");
		app.waitMenu(21);
		assertEquals("Username ini wajib", app.popupText());
		app.command("Babulik");
		app.fill("Username", "budi");
		app.press("Masuk");
		app.waitMenu(21);
		assertEquals("Password ini wajib", app.popupText());
		app.command("Babulik");
		app.fill("Password", "salah");
		app.press("Masuk");
		app.waitMenu(21);
		assertEquals("Username atau password salah", app.popupText());
		app.command("Babulik");
		app.waitScreen(15);
		// No credentials are kept after a failed login.
		assertNull(AccountStore.credentials[0]);
	}

	@Test
	public void savedLoginAndBoxesSurviveARestart() throws Exception {
		// ani has an account but no open connection, so she is offline and is listed only when the
		// offline box is ticked.
		account("ani", "0811");
		account("budi", "08123");
		addAni();
		app.connect();
		app.press("Masuk");
		app.waitScreen(15);
		app.fill("Username", "budi");
		app.fill("Password", "rahasia");
		app.focus("Tampaiakan kontak offline");
		app.command("Edit");
		app.focus("Yahoo!");
		app.command("Edit");
		app.press("Masuk");
		app.waitScreen(41);
		app.press("Ingatakan aku kaina");
		// the ticked Yahoo! box, with no details stored, asks for its set-up; skipping it unticks the box
		app.waitScreen(22);
		app.command("Babulik");
		app.waitScreen(10);
		// the offline contact is shown as the ticked box asks
		assertEquals("Kawan;ani;", names());
		logOut();
		// Restarting reloads the form from the saved stores: both fields, the ticked offline box
		// and the Yahoo! box that was cleared when its set-up was skipped.
		app.start();
		assertEquals(15, MainCanvas.screenId);
		assertEquals("budi", value("Username"));
		assertEquals("rahasia", value("Password"));
		assertTrue(checked("Tampaiakan kontak offline"));
		assertFalse(checked("Yahoo!"));
		// Simpan Password starts ticked, so one Edit clears it. The password then stays empty in
		// memory and is missing after the next restart.
		app.focus("Simpan Password");
		app.command("Edit");
		app.press("Masuk");
		app.waitScreen(41);
		assertEquals("", AccountStore.credentials[1]);
		app.press("Ingatakan aku kaina");
		app.waitScreen(10);
		logOut();
		app.start();
		assertEquals("budi", value("Username"));
		assertNull(value("Password"));
		assertFalse(checked("Simpan Password"));
	}

	@Test
	public void forgotPasswordSendsSmsAndReturnsToLogin() throws Exception {
		account("budi", "08123");
		app.connect();
		app.press("Masuk");
		app.waitScreen(15);
		app.press("Kada ingat Password");
		app.waitScreen(14);
		// An unknown number gives popup 21 and returns to screen 14; only the registered number
		// leads on.
		app.fill("Nomor HP", "0000");
		app.press("Lanjut");
		app.waitMenu(21);
		app.command("Babulik");
		app.waitScreen(14);
		app.fill("Nomor HP", "08123");
		app.press("Lanjut");
		app.waitMenu(20);
		// The server's printed SMS line carries both the username and the password.
		assertTrue(app.printed("SMS to 08123").endsWith("Username ikam: budi, password: rahasia"));
		app.command("Lanjut");
		app.waitScreen(15);
	}

	@Test
	public void activationWithCodeThenAnnouncementThenList() throws Exception {
		// A fresh emulator is made whose server holds an announcement text, which is shown only
		// after activation succeeds.
		app.close();
		app = new Emulator("Server baru dibuka");
		account("budi", "08123");
		app.login("budi", "rahasia");
		app.waitScreen(41);
		app.press("Kirim beasa Kode");
		app.waitScreen(40);
		assertEquals("08123", value("Nomor HP"));
		app.fill("Nomor HP", "08124");
		app.press("Lanjut");
		app.waitMenu(20);
		// The code is whatever follows the last ": " in the printed SMS line.
		final String code = app.printed("SMS to 08124: Kode aktivasi ikam: ").replaceAll(".*: ", "");
		app.command("Lanjut");
		app.waitScreen(41);
		// The wrong code is chosen so that it can never equal the real one.
		enterCode("999999".equals(code) ? "111111" : "999999");
		app.waitMenu(21);
		assertEquals("Kode aktivasi salah", app.popupText());
		app.command("Babulik");
		app.waitScreen(41);
		assertFalse(MainCanvas.authenticated);
		enterCode(code);
		app.waitMenu(20);
		assertTrue(MainCanvas.authenticated);
		app.command("Lanjut");
		app.waitMenu(20);
		assertEquals("Server baru dibuka", app.popupText());
		app.command("Lanjut");
		app.waitScreen(10);
		// After the announcement the list is shown and connectStep has reached 4.
		assertEquals(4, app.canvas.connectStep);
	}

	@Test
	public void logOutClearsListAndChats() throws Exception {
		try (Peer ani = new Peer(app.server.port()).user("ani", "pw")) {
			account("budi", "08123");
			app.login("budi", "rahasia");
			app.waitScreen(41);
			app.press("Ingatakan aku kaina");
			app.waitScreen(10);
			// ani's message opens one chat session, which logging out must remove.
			Peer.ok(ani.send(500, 24, 1, 2, "budi", 26, "halo"));
			app.waitFor("chat", () -> app.canvas.navigator.size() == 1);
			logOut();
			// Checks that a request 300 from budi was printed by the server as part of logging
			// out.
			assertTrue(app.printed("budi -> 300") != null);
			assertEquals(0, app.canvas.navigator.size());
			assertEquals("", names());
			app.press("Masuk");
			app.waitScreen(41);
		}
	}

	@Test
	public void serverInfoAndEndOfSession() throws Exception {
		try (Peer ani = new Peer(app.server.port()).user("ani", "pw")) {
			Peer.ok(ani.send(205, 1, "0811"));
			Peer.ok(ani.send(204, 1, app.printed("SMS to 0811: ").replaceAll(".*: ", "")));
			account("budi", "08123");
			app.login("budi", "rahasia");
			app.waitScreen(41);
			app.press("Ingatakan aku kaina");
			app.waitScreen(10);
			// The pushed transfer amount of 100 is shown as "AUD$ 1.00", so the value is divided
			// by 100 for display.
			Peer.ok(ani.send(903, 2, "budi", 30, 100, 29, 2));
			app.waitMenu(20);
			assertEquals("ani mantransfer AUD$ 1.00 ka ikam", app.popupText());
			app.command("Lanjut");
			app.waitScreen(10);
			// ani's request 400 naming budi switches the MIDlet to screen 8.
			Peer.ok(ani.send(400, 2, "budi"));
			app.waitScreen(8);
			try (Peer other = new Peer(app.server.port())) {
				// A second login as budi ends the MIDlet's session: it shows popup 21, returns to
				// screen 15 and clears the list.
				Peer.ok(other.send(200, 2, "budi", 5, "rahasia"));
				app.waitMenu(21);
				assertEquals("Ikam login di tempat lain", app.popupText());
				app.command("Babulik");
				app.waitScreen(15);
				assertEquals("", names());
				// nothing of the ended login is left to show to the next one
				assertTrue(app.canvas.pendingRequests.isEmpty());
			}
			app.press("Masuk");
			app.waitScreen(41);
			// Stopping the server while logged in gives the lost-connection popup and then the
			// login form.
			app.server.stop();
			app.waitMenu(21);
			assertEquals("Koneksi ke server putus.", app.popupText());
			app.command("Babulik");
			app.waitScreen(15);
		}
	}

	// registers an account on the server, password "rahasia"
	private void account(final String name, final String mobile) throws Exception {
		try (Peer p = new Peer(app.server.port())) {
			// Only this short connection registers the account, so the MIDlet itself starts with
			// no session on the server.
			Peer.ok(p.send(201, 2, name, 5, "rahasia", 6, mobile));
		}
	}

	private void enterCode(final String code) throws Exception {
		app.press("Masukakan Kode");
		app.type(code);
		app.command("Lanjut");
	}

	private void logOut() throws Exception {
		app.openMenuOf("Kawan");
		app.choose("Kaluar");
		app.waitScreen(15);
	}

	// budi (logged in from elsewhere for a moment) adds ani to his list and stores MSN details
	private void addAni() throws Exception {
		try (Peer budi = new Peer(app.server.port())) {
			Peer.ok(budi.send(200, 2, "budi", 5, "rahasia"));
			Peer.ok(budi.send(400, 2, "ani", 8, -1));
			Peer.ok(budi.send(906, 15, "budi@msn", 16, "pw"));
			Peer.ok(budi.send(300));
		}
	}

	// the visible groups and contacts after the chat-rooms entry
	private String names() {
		final StringBuilder b = new StringBuilder();
		// Entry 0 is skipped, and the loop stops at the first kind 3 entry. Group rows give their
		// group name and every other row its display name, so the result reads like "Kawan;ani;".
		for (int i = 1; ContactList.getEntry(i).kind != 3; i++) {
			b.append(ContactList.getEntry(i).kind == 0 ? ContactList.getEntry(i).groupName : ContactList.getEntry(i).displayName).append(';');
		}
		return b.toString();
	}

	private String value(final String label) throws Exception {
		app.focus(label);
		// focus moves selectedIndex to the row with that label, so the value is read from the
		// focused row.
		return app.canvas.session.getValue(app.canvas.session.selectedIndex);
	}

	private boolean checked(final String key) throws Exception {
		app.focus(key);
		return app.canvas.session.isChecked(app.canvas.session.selectedIndex);
	}
}
