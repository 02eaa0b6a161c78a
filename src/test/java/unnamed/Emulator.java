package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.StubServer;

/**
 * Test harness: starts the stand-in server and the real MIDlet in MicroEmulator's headless mode,
 * pointed at that server by the application properties, and drives it as a user does, with keys
 * and soft-key commands through the emulator's display.
 */
public final class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public final ByteArrayOutputStream console = new ByteArrayOutputStream();
	public final StubServer server;
	public Main midlet;
	public MainCanvas canvas;
	private final File jad;

	public Emulator() throws Exception {
		this(null);
	}

	/**
	 * The emulator keeps its record stores in files under this home, so they outlive a restart;
	 * each new Emulator starts with none.
	 */
	private static final File HOME = new File(System.getProperty("java.io.tmpdir"), "emulator-home-" + ProcessHandle.current().pid());

	static {
		System.setProperty("user.home", HOME.getPath());
	}

	public Emulator(final String announcement) throws Exception {
		final File[] stores = new File(HOME, ".microemulator").listFiles();
		for (int i = 0; stores != null && i < stores.length; i++) {
			if (stores[i].getName().startsWith("suite")) {
				for (File f : stores[i].listFiles()) {
					f.delete();
				}
			}
		}
		this.server = StubServer.start(0, announcement, new PrintStream(this.console, true));
		this.jad = File.createTempFile("app", ".jad");
		try (FileWriter w = new FileWriter(this.jad)) {
			w.write("MIDlet-1: Chat,,com.projectgoth.Roshan.Main\nChat-Server: localhost\nChat-Port: " + this.server.port() + "\n");
		}
		start();
	}

	/** Starts the MIDlet as a fresh program start would: every static back to its first value. */
	public void start() throws Exception {
		resetStatics();
		this.midlet = null;
		final Object previous = MIDletBridge.getCurrentMIDlet();
		new Thread(() -> Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad", this.jad.getPath(), "com.projectgoth.Roshan.Main" })).start();
		// Display.getDisplay makes a display when the MIDlet has none yet, which would race with the
		// one its startApp makes: ask only once it has one
		waitFor("MIDlet start", () -> MIDletBridge.getCurrentMIDlet() != previous && MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainCanvas);
		this.midlet = (Main) MIDletBridge.getCurrentMIDlet();
		this.canvas = (MainCanvas) Display.getDisplay(this.midlet).getCurrent();
		settle();
	}

	private static void resetStatics() throws Exception {
		// before the first start the classes are not loaded yet, and need no reset
		if (MIDletBridge.getCurrentMIDlet() == null) {
			return;
		}
		Object[][] values = { { "callerNumber", null }, { "authenticated", false }, { "msnEnabled", false }, { "yahooEnabled", false }, { "aimEnabled", false }, { "msnOnline", false }, { "yahooOnline", false }, { "aimOnline", false }, { "hideOffline", false }, { "announcement", null }, { "infoMessage", null }, { "pendingText", null }, { "pendingTitle", null }, { "pendingType", 0 }, { "smsText", "" }, { "callbackNumber", "" }, { "needAuth", false }, { "needShare", false }, { "lastText", "" }, { "chatLoginPending", false } };
		for (Object[] v : values) {
			final Field f = MainCanvas.class.getDeclaredField((String) v[0]);
			f.setAccessible(true);
			f.set(null, v[1]);
		}
		AccountStore.credentials = new String[2];
		Main.connectionType = Main.TCP;
		NetConfig.server = null;
		NetConfig.port = null;
		ContactList.clear();
	}

	public void close() throws Exception {
		// This JVM goes on with the next test, so the old worker must not see its server go away
		// and change the statics the next MIDlet shares.
		if (this.canvas != null) {
			final Field network = MainCanvas.class.getDeclaredField("network");
			network.setAccessible(true);
			final Field loggedIn = AccountStore.class.getDeclaredField("loggedIn");
			loggedIn.setAccessible(true);
			loggedIn.set(network.get(this.canvas), false);
		}
		this.server.stop();
		Thread.sleep(300);
		this.jad.delete();
	}

	private DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
	}

	public Displayable current() {
		return Display.getDisplay(this.midlet).getCurrent();
	}

	/** Waits until the emulator's event thread has handled what was sent before. */
	public void settle() throws Exception {
		final CountDownLatch latch = new CountDownLatch(1);
		try {
			Display.getDisplay(this.midlet).callSerially(latch::countDown);
		} catch (RuntimeException ex) {
			// the MIDlet has ended
			return;
		}
		latch.await(5, TimeUnit.SECONDS);
	}

	public void key(final int code) throws Exception {
		access().keyPressed(code);
		settle();
	}

	/** Presses the soft key that carries the command with this label on the current screen. */
	public void command(final String label) throws Exception {
		final Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		// the canvas rebuilds its commands on every paint, so look again until it has painted
		for (int i = 0; i < 100; i++) {
			settle();
			final Displayable d = current();
			if (d == this.canvas) {
				this.canvas.repaint();
				this.canvas.serviceRepaints();
				settle();
			}
			// read on the event thread, so a paint cannot change the list while it is read
			final Object[][] commands = { {} };
			Display.getDisplay(this.midlet).callSerially(() -> {
				try {
					commands[0] = ((Vector<?>) m.invoke(d)).toArray();
				} catch (Exception ex) {
				}
			});
			settle();
			for (Object c : commands[0]) {
				if (((Command) c).getLabel().equals(label)) {
					// on the event thread, as a soft key press is, so no paint runs in between
					Display.getDisplay(this.midlet).callSerially(() -> access().commandAction((Command) c, d));
					// once more for a display change the command asked for
					settle();
					settle();
					return;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no command " + label + " on " + current() + " screen " + MainCanvas.screenId + " menu " + this.canvas.menuState);
	}

	/** Moves the form's focus down to the item with this label. */
	public void focus(final String label) throws Exception {
		for (int i = 0; i < 40; i++) {
			this.canvas.serviceRepaints();
			final MenuScreen form = MainCanvas.screenId == 8 ? this.canvas.secondaryScreen : this.canvas.session;
			if (label.equals(form.getLabel(form.selectedIndex)) || label.equals(form.getValue(form.selectedIndex))) {
				return;
			}
			key(i < 20 ? DOWN : UP);
		}
		throw new AssertionError("no item " + label + " on screen " + MainCanvas.screenId);
	}

	/** Types a value into the form field with this label through its text box. */
	public void fill(final String label, final String text) throws Exception {
		focus(label);
		command("Edit");
		type(text);
		command("Lanjut");
	}

	public void type(final String text) throws Exception {
		waitFor("text box", () -> current() instanceof TextBox);
		((TextBox) current()).setString(text);
	}

	/** Presses a form button (its Next). */
	public void press(final String label) throws Exception {
		focus(label);
		command("Lanjut");
	}

	/** The popup open now, or null. */
	public Menu popup() throws Exception {
		final Method m = MainCanvas.class.getDeclaredMethod("currentMenuOrNull");
		m.setAccessible(true);
		return (Menu) m.invoke(this.canvas);
	}

	/** A chat's lines as shown, one a line. */
	public static String text(final Session s) throws Exception {
		final Field f = Session.class.getDeclaredField("lines");
		f.setAccessible(true);
		final StringBuilder b = new StringBuilder();
		synchronized (s) {
			for (Object line : (Vector<?>) f.get(s)) {
				b.append(((Object[]) line)[1]).append('\n');
			}
		}
		return b.toString();
	}

	/** Chooses an item of the open popup by its label. */
	public void choose(final String label) throws Exception {
		for (int i = 0; i < 60; i++) {
			final Menu menu = popup();
			if (menu != null && label.equals(menu.getLabel(menu.selectedIndex))) {
				command(this.canvas.menuState == 8 ? "Finish" : "Pilih");
				return;
			}
			key(DOWN);
		}
		throw new AssertionError("no popup item " + label + " in menu " + this.canvas.menuState);
	}

	/** Selects the contact-list entry whose name is this, then opens its menu. */
	public void openMenuOf(final String name) throws Exception {
		selectEntry(name);
		command("Menu");
	}

	public void selectEntry(final String name) throws Exception {
		key('1');
		for (int i = 0; i < this.canvas.navigator.size() + 50; i++) {
			final Contact c = ContactList.getEntry(ContactList.getSelectedIndex());
			if (name.equals(c.kind == 0 ? c.groupName : c.displayName)) {
				return;
			}
			key(DOWN);
		}
		throw new AssertionError("no entry " + name);
	}

	public String popupText() throws Exception {
		final Menu menu = this.canvas.menuState == 21 ? this.canvas.errorMenu : this.canvas.menuState == 20 ? this.canvas.alertMenu : this.canvas.confirmMenu;
		final Field f = Menu.class.getDeclaredField("message");
		f.setAccessible(true);
		return (String) f.get(menu);
	}

	public void waitFor(final String what, final Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			boolean met;
			try {
				met = Boolean.TRUE.equals(condition.call());
			} catch (RuntimeException ex) {
				// the emulator may not be ready yet
				met = false;
			}
			if (met) {
				if (this.midlet != null) {
					settle();
				}
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what + " (screen " + MainCanvas.screenId + ", menu " + this.canvas.menuState + ")");
	}

	/** Waits for the base screen with no popup open. */
	public void waitScreen(final int screenId) throws Exception {
		waitFor("screen " + screenId, () -> MainCanvas.screenId == screenId && this.canvas.menuState == 0);
	}

	public void waitMenu(final int state) throws Exception {
		waitFor("popup " + state, () -> this.canvas.menuState == state);
	}

	/** From the first screen: TCP connection test, then the welcome screen. */
	public void connect() throws Exception {
		press("TCP");
		waitScreen(43);
	}

	/** Connects, then logs in with the login form's boxes of these IM networks ticked. */
	public void login(final String user, final String password, final String... networks) throws Exception {
		connect();
		press("Masuk");
		waitScreen(15);
		fill("Username", user);
		fill("Password", password);
		for (String net : networks) {
			focus(net);
			command("Edit");
		}
		press("Masuk");
	}

	/** The last line the stand-in printed that contains this text. */
	public String printed(final String text) {
		String found = null;
		for (String line : this.console.toString().split("\n")) {
			if (line.contains(text)) {
				found = line;
			}
		}
		return found;
	}
}
