/*
 * Drives the emulated MIDlet from its first screen through the connection choices. Each test gets
 * a fresh MIDlet and stub server from EmulatorTest, presses form items and soft-key commands
 * through the Emulator, and then checks the screen or popup reached, or the static connection
 * values kept in Main, MainCanvas and NetConfig.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.projectgoth.Roshan.Main;

import org.microemu.MIDletBridge;
import stubs.StubServer;
import org.junit.Test;

/** Start, connection test over TCP, HTTP and Manual, exit. */
public class ConnectTest extends EmulatorTest {

	@Test
	public void startsOnConnectionTypeScreen() throws Exception {
		assertEquals(42, MainCanvas.screenId);
		assertEquals(0, app.canvas.menuState);
	}

	@Test
	public void tcpAndHttpReachWelcome() throws Exception {
		app.connect();
		assertEquals(Main.TCP, Main.connectionType);
		app.press("Masuk");
		app.waitScreen(15);
		app.press("Koneksi Tipe");
		app.waitScreen(42);
		app.press("HTTP");
		app.waitScreen(43);
		assertEquals(Main.HTTP, Main.connectionType);
		// The chosen type is also written to setting 10, so a later start can read it back.
		assertEquals(Main.HTTP, MainCanvas.readSetting(10));
	}

	@Test
	public void manualServerIsTestedAndRemembered() throws Exception {
		final StubServer other = StubServer.start(0, null, System.out);
		try {
			app.press("Manual");
			app.waitScreen(13);
			app.fill("Port", String.valueOf(other.port()));
			app.press("Konek");
			app.waitScreen(43);
			// A restart puts NetConfig.port back to null, so the port seen afterwards can only
			// come from what the manual form stored.
			app.start();
			assertEquals(String.valueOf(other.port()), NetConfig.port);
			app.connect();
		} finally {
			other.stop();
		}
	}

	@Test
	public void failedTestShowsErrorAndBackReturnsToForm() throws Exception {
		// With the test's own server stopped, the TCP test must fail and open error popup 21; Back
		// then returns to screen 42.
		app.server.stop();
		app.press("TCP");
		app.waitMenu(21);
		app.command("Babulik");
		app.waitScreen(42);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		app.command("Kaluar");
		app.waitFor("MIDlet end", () -> MIDletBridge.getMIDletContext(app.midlet) == null);
	}

	@Test
	public void httpLoginTakesPushesByPolling() throws Exception {
		try (Peer bob = new Peer(app.server.port())) {
			bob.user("bob", "pw");
			Peer.ok(bob.send(201, 2, "alice", 5, "secret", 6, "0812"));
			app.press("HTTP");
			app.waitScreen(43);
			app.press("Masuk");
			app.fill("Username", "alice");
			app.fill("Password", "secret");
			app.press("Masuk");
			app.waitScreen(41);
			// The push is sent while the app runs over HTTP, and waitFor allows ten seconds for it
			// to appear as a session.
			Peer.ok(bob.send(500, 24, 1, 2, "alice", 10, -1, 26, "halo"));
			app.waitFor("message by poll", () -> app.canvas.navigator.size() == 1);
			assertEquals("bob", app.canvas.navigator.getSession(0).getUsername());
		}
	}
}
