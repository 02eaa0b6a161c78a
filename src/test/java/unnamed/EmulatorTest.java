package unnamed;

import org.junit.After;
import org.junit.Before;

/** Base of the MIDlet tests: each test gets a fresh MIDlet and stand-in server. */
public abstract class EmulatorTest {
	protected Emulator app;

	@Before
	public void startApp() throws Exception {
		app = new Emulator();
	}

	@After
	public void stopApp() throws Exception {
		app.close();
	}
}
