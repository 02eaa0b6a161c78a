/*
 * Checks account features reached from the Kawan group's menu: balance, recharge, credit transfer,
 * password change, call-back with activation, SMS invite, other IM networks and settings. Each
 * test sets up users through Peer connections to the stub server, logs in through the app's forms,
 * dismisses the activation prompt when it appears, and then asserts on form labels, popup texts
 * and lines the stub server printed, such as the activation code, billing, SMS and call-back
 * lines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Call, invite a friend, my account, other IMs, settings. */
public class MyAccountTest extends EmulatorTest {
	/**
	 * The one password every user in these tests gets.
	 */
	private static final String PW = "rahasia";

	// registers a user (activated: AUD$ 5.00), then logs in with the forms
	private void enter(final String name, final boolean activated) throws Exception {
		final Peer p = new Peer(app.server.port()).user(name, PW);
		// Activation sends a mobile with 205, then 204 with the code the stub just printed.
		if (activated) {
			Peer.ok(p.send(205, 1, "0812000"));
			Peer.ok(p.send(204, 1, code()));
		}
		p.close();
		login(name);
	}

	private void login(final String name) throws Exception {
		app.login(name, PW);
		// Login ends either on screen 10 or on screen 41, which is dismissed with its remind-later
		// button.
		app.waitFor("list or activation", () -> app.canvas.menuState == 0 && (MainCanvas.screenId == 10 || MainCanvas.screenId == 41));
		if (MainCanvas.screenId == 41) {
			app.press("Ingatakan aku kaina");
		}
		app.waitScreen(10);
	}

	private String code() {
		// Takes the text after the last space of the last printed line with this prefix; a code
		// must have been printed already.
		final String line = app.printed("Kode aktivasi ikam: ");
		return line.substring(line.lastIndexOf(' ') + 1);
	}

	private void menu(final String item, final String sub) throws Exception {
		app.openMenuOf("Kawan");
		app.choose(item);
		if (sub != null) {
			app.choose(sub);
		}
	}

	// the labels of the base screen's form or page
	private String text() {
		// Uses the session form when its screen is the current one, otherwise the secondary
		// screen.
		final MenuScreen s = (app.canvas.session.screenId == MainCanvas.screenId) ? app.canvas.session : app.canvas.secondaryScreen;
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.itemCount(); i++) {
			b.append(s.getLabel(i)).append(' ');
		}
		return b.toString();
	}

	/**
	 * Reads the focused item's value from the session form only.
	 */
	private String value(final String label) throws Exception {
		app.focus(label);
		return app.canvas.session.getValue(app.canvas.session.selectedIndex);
	}

	private void go(final String button, final int screen) throws Exception {
		app.press(button);
		app.waitScreen(screen);
	}

	/**
	 * Opens a page from a button, checks it shows this text, closes it with Tutup and waits to be
	 * back on the screen given.
	 */
	private void page(final String button, final int screen, final String text, final int backScreen) throws Exception {
		go(button, screen);
		assertTrue(text(), text().contains(text));
		app.command("Tutup");
		app.waitScreen(backScreen);
	}

	/**
	 * Index of the first popup item whose label starts with the prefix, or -1; String.valueOf
	 * turns a null label into "null".
	 */
	private int item(final String prefix) throws Exception {
		for (int i = 0; i < app.popup().size(); i++) {
			if (String.valueOf(app.popup().getLabel(i)).startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Element 3 of the popup's row for that item is the suffix shown beside its label, such as
	 * "OFF".
	 */
	private String suffix(final String label) throws Exception {
		final Method row = Menu.class.getDeclaredMethod("row", int.class);
		row.setAccessible(true);
		return (String) ((Object[]) row.invoke(app.popup(), item(label)))[3];
	}

	// signs in or out; "Hapus IM" stays enabled while the details are stored
	private void msn(final String action, final boolean online) throws Exception {
		app.choose(action);
		// Waits until MSN's enabled flag matches and popup 24 is open again.
		app.waitFor(action, () -> MainCanvas.msnEnabled == online && app.canvas.menuState == 24);
		assertFalse(app.popup().isDisabled(item("Hapus IM")));
	}

	private void popup(final int state, final String text) throws Exception {
		app.waitMenu(state);
		assertTrue(app.popupText(), app.popupText().contains(text));
	}

	@Test
	public void balanceRechargeAndHelp() throws Exception {
		enter("ani", false);
		menu("Akun ku", "Balance Ku");
		app.waitScreen(20);
		// ani was registered without activation, so the balance is AUD$ 0.00.
		assertTrue(text(), text().contains("Balance ikam: AUD$ 0.00"));
		go("Isi Ulang", 25);
		page("Kirim duit", 37, "kartu keredit atau voucher", 25);
		go("Kartu keredit", 29);
		page("Help?", 26, "CVN", 29);
		app.fill("Ngaran Kartu", "Ani");
		app.fill("Nomor Kartu Keredit", "4111111111111111");
		app.fill("Expiry Date (MMYY)", "1230");
		app.fill("Verification N0. (CVN)", "123");
		// a confirmation first; one declined leaves nothing pending
		app.press("Recharge AUD$10");
		popup(22, "AUD$10");
		app.command("Babulik");
		app.press("Recharge AUD$20");
		popup(22, "AUD$20");
		// Nothing is billed before the confirmation is accepted.
		assertNull(app.printed("BILLING"));
		app.command("Lanjut");
		popup(21, "Pembayaran ditolak (declined)");
		// The AUD$20 recharge reaches the stub as 2000 cents.
		assertTrue(app.printed("BILLING").contains("2000 cents"));
		// The two Backs leave the error popup and then the card form for recharge screen 25.
		app.command("Babulik");
		app.command("Babulik");
		app.waitScreen(25);
		go("Voucher/Prepaid Card", 27);
		page("Help?", 28, "nomor voucher", 27);
		app.fill("Nomor", "998877");
		app.press("Isi Ulang");
		popup(21, "Voucher kada sah (declined)");
		assertTrue(app.printed("BILLING voucher 998877") != null);
	}

	@Test
	public void transferCreditRefusalsThenTwoPasses() throws Exception {
		final Peer budi = new Peer(app.server.port()).user("budi", PW);
		enter("ani", true);
		menu("Akun ku", "Balance Ku");
		app.waitScreen(20);
		go("Transfer keredit", 38);
		// An unknown recipient is refused before any confirmation.
		app.fill("Recipient username", "nobody");
		app.fill(MainCanvas.AMOUNT_LABEL, "2");
		app.press("Submit");
		popup(21, "Penerima kada sah");
		app.command("Babulik");
		// "Budi" is accepted for user budi, as the later confirmation names "budi".
		app.fill("Recipient username", "Budi");
		app.fill(MainCanvas.AMOUNT_LABEL, "6");
		app.press("Submit");
		// 6 is more than the activated balance of 5.00, so it is refused.
		popup(21, "balance kada cukup (AUD$ 5.00)");
		app.command("Babulik");
		// after a refusal Submit asks for the confirmation again
		app.fill(MainCanvas.AMOUNT_LABEL, "2");
		app.press("Submit");
		popup(20, "Transfer AUD$ 2.00 ka budi?");
		app.command("Lanjut");
		// 5.00 less the 2.00 sent leaves 3.00.
		popup(20, "Balance ikam: AUD$ 3.00");
		// budi, never activated, started at 0.00, so 0.00 plus 2.00 gives 2.00.
		assertEquals("Balance ikam: AUD$ 2.00", Peer.ok(budi.send(901)).getString(1));
	}

	@Test
	public void changePassword() throws Exception {
		enter("ani", false);
		menu("Akun ku", "Ubah password");
		app.waitScreen(5);
		// A wrong old password is refused; the new one stays in its field for the retry.
		app.fill("Password", "salah");
		app.fill("Password Hanyar", "baru123");
		app.press("Update");
		popup(21, "Password lama salah");
		app.command("Babulik");
		app.fill("Password", PW);
		app.press("Update");
		popup(20, "Password sudah diubah");
		// next start: the stored login holds the new password, the old one is refused
		app.start();
		app.waitScreen(15);
		assertEquals("baru123", value("Password"));
		// The stored new password is overwritten with the old one, which must now fail.
		app.fill("Password", PW);
		app.press("Masuk");
		popup(21, "Username atau password salah");
		app.command("Babulik");
		app.fill("Password", "baru123");
		// ani was never activated, so a good login lands on prompt 41.
		go("Masuk", 41);
	}

	@Test
	public void callNeedsActivationThenCallsBack() throws Exception {
		new Peer(app.server.port()).user("budi", PW);
		final Peer p = new Peer(app.server.port()).user("ani", PW);
		// ani adds budi with display name Budi and mobile 0812999, the number the call form later
		// shows.
		Peer.ok(p.send(400, 2, "budi", 7, "Budi", 6, "0812999"));
		p.close();
		login("ani");
		app.openMenuOf("Budi");
		app.choose("Lakukan Panggilan");
		// An unactivated account is asked to authenticate before it can call.
		popup(22, "authenticate");
		app.command("Lanjut");
		app.waitScreen(41);
		go("Kirim beasa Kode", 40);
		app.press("Lanjut");
		app.waitMenu(20);
		app.command("Lanjut");
		app.press("Masukakan Kode");
		// The code the stub printed when it was requested is typed into the code box.
		app.type(code());
		app.command("Lanjut");
		popup(20, "sudah aktif");
		app.command("Lanjut");
		app.waitScreen(10);
		app.openMenuOf("Budi");
		app.choose("Lakukan Panggilan");
		app.waitScreen(17);
		assertEquals("0812999", value("Destination Number"));
		// The caller's own number is filled in from MainCanvas.callerNumber.
		assertEquals(MainCanvas.callerNumber, value("Nomor Asli"));
		page("Help?", 18, "call-back", 17);
		app.press("Panggil Wahini");
		popup(20, "ka 0812999 tarifnya");
		// Nothing is dialled until the tariff popup is accepted.
		assertNull(app.printed("CALL-BACK"));
		app.command("Lanjut");
		popup(20, "Tunggu sabantar");
		assertEquals("CALL-BACK " + MainCanvas.callerNumber + " -> 0812999", app.printed("CALL-BACK").trim());
	}

	@Test
	public void inviteFriendBySms() throws Exception {
		enter("ani", false);
		menu("Bawai Kawan", null);
		app.waitScreen(23);
		app.fill("Nomor HP", "0813555");
		app.fill("Ngaran ikam", "Citra");
		app.press("Bawi Kawan");
		popup(20, "Undangan sudah dikirim ka 0813555");
		// The stub prints the SMS, which must start with the friend's name, then ani.
		assertTrue(app.printed("SMS to 0813555: Hai Citra, ani") != null);
	}

	@Test
	public void otherImDetailsSignInOutAndDelete() throws Exception {
		enter("ani", false);
		menu("IM lainnya", "MSN");
		// Delete is disabled until MSN details are stored.
		assertTrue(app.popup().isDisabled(item("Hapus IM")));
		app.choose("Tambah/Edit IM");
		app.waitScreen(22);
		app.fill("Username", "ani@mail.com");
		app.fill("Password", "msnpw");
		app.press("Simpan");
		app.waitMenu(24);
		// Signing in, out and in again each reopens popup 24 with Delete still enabled.
		msn("Sign In", true);
		msn("Sign Out", false);
		msn("Sign In", true);
		app.choose("Tambah/Edit IM");
		app.waitScreen(22);
		assertEquals("ani@mail.com", value("Username"));
		// Back from the details form returns to popup 24.
		app.command("Babulik");
		app.choose("Hapus IM");
		app.waitMenu(22);
		app.command("Lanjut");
		// Deleting signs MSN out and disables it, and Delete is disabled again.
		app.waitFor("deleted", () -> !MainCanvas.msnOnline && app.canvas.menuState == 24);
		assertFalse(MainCanvas.msnEnabled);
		assertTrue(app.popup().isDisabled(item("Hapus IM")));
		// Without stored details, sign-in fails with error popup 21.
		app.choose("Sign In");
		popup(21, "Data MSN ikam balum diisi");
		app.command("Babulik");
		app.waitMenu(24);
	}

	@Test
	public void autoConnectChainSignsInStoredNetworksAndSkipsFailingOnes() throws Exception {
		final Peer p = new Peer(app.server.port()).user("ani", PW);
		// Details are stored for the Yahoo and AIM fields only, leaving MSN without any.
		Peer.ok(p.send(906, 18, "ani@yahoo", 19, "y", 21, "ani@aim", 22, "a"));
		p.close();
		app.login("ani", PW, "MSN", "Yahoo!", "AIM");
		app.waitScreen(41);
		app.press("Ingatakan aku kaina");
		// the ticked network without details asks for them; a blank name stores none, so its sign-in fails
		app.waitScreen(22);
		app.fill("Username", " ");
		app.fill("Password", "msnpw");
		app.press("Simpan");
		popup(21, "Data MSN ikam balum diisi");
		// Back disables it, and the chain signs in the networks whose details are stored
		app.command("Babulik");
		// The chain ends at step 4 with no popup left.
		app.waitFor("chain over", () -> app.canvas.connectStep == 4 && app.canvas.menuState == 0);
		assertEquals(10, MainCanvas.screenId);
		assertTrue(MainCanvas.yahooEnabled && MainCanvas.aimEnabled && !MainCanvas.msnEnabled);
		assertEquals(0, MainCanvas.readSetting(4));
		assertEquals(1, MainCanvas.readSetting(7));
		// the chain is over: a later sign-in error goes back to the sign-in menu
		menu("IM lainnya", "MSN");
		app.choose("Sign In");
		popup(21, "Data MSN ikam balum diisi");
		app.command("Babulik");
		app.waitMenu(24);
		// a log out signs every network out
		while (app.canvas.menuState != 0) {
			app.command("Babulik");
		}
		menu("Kaluar", null);
		app.waitScreen(15);
		assertFalse(MainCanvas.yahooEnabled || MainCanvas.aimEnabled);
	}

	@Test
	public void settingsTogglesBlockedUsersAndAbout() throws Exception {
		// One connection registers budi and then ani and stays logged in as ani.
		final Peer p = new Peer(app.server.port()).user("budi", PW).user("ani", PW);
		// Leaves budi in ani's blocked list, as the blocked-users popup later shows.
		Peer.ok(p.send(420, 2, "budi", 37, (byte) 1));
		p.close();
		login("ani");
		menu("Settings", null);
		assertEquals("TCP", suffix("Current Conn."));
		// Both items toggle; Sound now shows OFF, and setting 2 becomes 2.
		app.choose("Simpan Password");
		app.choose("Sound");
		assertEquals("OFF", suffix("Sound"));
		assertEquals(2, MainCanvas.readSetting(2));
		app.choose("User yang terblok");
		app.waitMenu(34);
		assertEquals("budi", app.popup().getLabel(app.popup().selectedIndex));
		// Unblocking the only blocked user leaves the list empty.
		app.command("Buka blok");
		popup(20, "Kadada user yang terblok.");
		app.command("Lanjut");
		app.waitMenu(3);
		// Moves down until the item whose label starts with "About " is selected.
		while (app.popup().selectedIndex != item("About ")) {
			app.key(Emulator.DOWN);
		}
		app.command("Pilih");
		app.waitScreen(1);
		assertTrue(text(), text().contains("Ver: 1.0"));
		app.command("Tutup");
		app.waitMenu(3);
		// the next start leaves the password out
		app.start();
		app.waitScreen(15);
		// Simpan Password was toggled, so the password field is empty after the restart.
		assertNull(value("Password"));
	}
}
