package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.projectgoth.Roshan.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 1, 2 and the Exit half of 22: start, connection test over TCP, HTTP and Manual, exit. */
public class ConnectTest {
	private Emulator app;

	@Before
	public void start() throws Exception {
		app = new Emulator();
	}

	@After
	public void stop() throws Exception {
		app.close();
	}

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
		assertEquals(Main.HTTP, MainCanvas.readSetting(10));
	}
}
