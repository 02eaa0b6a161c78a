/*
 * Drives the whole client UI from one full-screen canvas, which paints one of three things: a
 * form-style MenuScreen, the contact list, or the active chat session. On top of that it draws a
 * popup Menu and rebuilds the soft-key commands on every paint. Navigation is a state machine over
 * two integers: the static screenId picks the base screen, and menuState picks the overlay, where
 * 0 means none. commandAction and keyPressed change those two values and then request a repaint,
 * and paint lazily rebuilds the screen that matches them. Network work goes through AccountStore:
 * callers usually open a progress overlay with showInfo first and then send the request, while
 * paint picks up infoMessage and pendingRequests, which are public so other code can fill them.
 * Small settings live in one record store per key, and a background thread blinks the busy
 * indicator while busyCount is positive.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements CommandListener, Runnable {
	/**
	 * Screen metrics are static so that menus, screens and drawing helpers can read them without a
	 * canvas reference; the constructor fills them once.
	 */
	public static int width;
	public static int height;
	/**
	 * Title bar height is the font ascent plus 4 pixels; for example, an ascent of 12 on a
	 * 176-pixel-high screen gives a 16-pixel title and a 160-pixel content area.
	 */
	public static int titleHeight;
	public static int contentHeight;
	/**
	 * Queue of incoming contact requests; paint turns the first element into screen 8, and the
	 * accept and reject actions both use firstElement, so the head of the queue is the request
	 * being answered.
	 */
	public Vector pendingRequests = new Vector();
	private Main midlet;
	/**
	 * Holds the open chat sessions; activeIndex -1 means the contact list is shown instead of a
	 * chat.
	 */
	public ColorUtil navigator = null;
	private ContactList contactList = null;
	/**
	 * Main form screen. paint replaces it whenever its own screenId differs from the static
	 * screenId, so typed values survive repaints only while the id stays the same.
	 */
	public MenuScreen session = null;
	/**
	 * Screen used for read-only pages and for the contact-request page (ids 1, 8, 12, 18, 26, 28,
	 * 35, 36, 37, 39); paint draws it instead of session for those ids.
	 */
	public MenuScreen secondaryScreen = null;
	/**
	 * Target of group rename and delete, kept across the confirmation or text-entry step.
	 */
	public Contact pendingContact;
	/**
	 * Contact that chat, details, delete, move and SMS actions act on; it is captured when the
	 * action starts because the list selection may change afterwards.
	 */
	public Contact selectedContact;
	public Vector chatRooms = new Vector();
	/**
	 * Nesting counter for busy periods; see incBusy and decBusy.
	 */
	public int busyCount = 0;
	public boolean busy = false;
	/**
	 * Selects the IM network for setup, sign-in and connect: 85, 86 or 87 (see networkName). The
	 * start value 1 matches none of them.
	 */
	public int networkType = 1;
	public static String callerNumber;
	public static boolean authenticated;
	public static boolean msnEnabled = false;
	public static boolean yahooEnabled = false;
	public static boolean aimEnabled = false;
	public static boolean msnOnline = false;
	public static boolean yahooOnline = false;
	public static boolean aimOnline = false;
	public static boolean hideOffline = false;
	public static String announcement = null;
	public static String infoMessage = null;
	public static String pendingText = null;
	public static String pendingTitle = null;
	/**
	 * Page number for room browsing; selection values 4 and 5 step it up or down before each
	 * request.
	 */
	public int chatRoomPage = 1;
	/**
	 * Last room search term; it is reused when paging so that later pages keep the same query, and
	 * it is cleared for the plain listing.
	 */
	private String chatRoomQuery;
	/**
	 * Stage of the IM connect flow. 0 means the automatic setup prompt, 1 the automatic connect
	 * chain, 2 manual editing from the IMs menu, 3 deleting an IM, and 4 finished. Back and error
	 * handling branch on this value.
	 */
	public int connectStep = 0;
	private Thread thread;
	/**
	 * Icon images keyed by Integer 0 to 40; key 40 is preloaded in the constructor, and the others
	 * are cut lazily from the icon strip by getIcon.
	 */
	public static Hashtable iconCache = new Hashtable();
	/**
	 * Toggled by run while busy; painting code can read it to blink an indicator.
	 */
	public boolean cursorBlink = false;
	/**
	 * Identifies the popup overlay; currentMenuOrNull maps it to a Menu, and 0 means no overlay.
	 */
	public int menuState = 0;
	/**
	 * Records which multi-step flow is in progress, so that Next, Back and confirmations know what
	 * to do when pressed later.
	 */
	public static int pendingType = 0;
	private TextBox textBox;
	public Display display;

	public static int borderWidth = 2;
	/**
	 * Scratch slot carried between the steps of a flow. It holds the SMS text, the typed mobile
	 * number while adding a phone contact, or the username on form 4 until the group picker
	 * finishes.
	 */
	public static String smsText = "";
	public static String callbackNumber = "";
	/**
	 * Has two uses. It marks an authentication prompt raised during a session, and it carries the
	 * "add back" or share flag into finishCommand for the contact flows.
	 */
	private static boolean needAuth = false;
	/**
	 * Share flag read from the contact-request page and passed to acceptContact.
	 */
	private static boolean needShare = false;
	/**
	 * Base screen id shared by everything in this class; paint, key handling and commands all
	 * branch on it.
	 */
	public static int screenId;
	public static String lastText = "";

	/**
	 * Cached IM account details. When it is null, "Tambah/Edit IM" fetches them first with request
	 * 905, and saving or deleting creates an ImRequest 906 to fill.
	 */
	public ImRequest imRequest = null;
	/**
	 * Once set, screen 42 is rebuilt with the "Koneksi Tipe" title, and paint then offers Back
	 * instead of Exit there.
	 */
	public static boolean chatLoginPending = false;

	private Command closeCommand;
	private Command menuCommand;
	private Command writeCommand;
	private Command backCommand;
	private Command selectCommand;
	private Command nextCommand;
	private Command sendCommand;
	private Command editCommand;
	private Command finishCommand;
	private Command exitCommand;
	/**
	 * Command fired when the select (FIRE) key is pressed; paint and openTextBox set it alongside
	 * the visible commands.
	 */
	private Command defaultCommand;
	private Command unblockCommand;
	/**
	 * Has a single-space label and commandAction ignores it, so it only occupies a soft-key
	 * position next to Back or Close.
	 */
	private Command blankCommand;

	private Menu mainMenu;
	private Menu groupMenu;
	private Menu settingsMenu;
	private Menu addMenu;
	private Menu chatRoomMenu;
	/**
	 * Yes/no style overlay shown in menuState 22; Next then runs the action that pendingType
	 * names, and Back returns to its parentState.
	 */
	public Menu confirmMenu;
	/**
	 * Overlay for every menuState that has no dedicated Menu field, such as the room list,
	 * presence, IMs and room actions.
	 */
	public Menu currentMenu;

	public Menu infoMenu = null;
	public Menu errorMenu = null;
	public Menu alertMenu = null;

	/**
	 * Compared against form labels during validation, so the amount field is found by this exact
	 * text.
	 */
	public static String AMOUNT_LABEL = "Amount (AUD$)";

	/**
	 * Network worker; the constructor starts it before the first screen is chosen.
	 */
	private AccountStore network;

	/**
	 * A 1x1 off-screen Graphics, so font metrics can be measured before any paint call provides a
	 * Graphics.
	 */
	public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
	public int fontHeight = 0;

	public MainCanvas(Main midlet) {
		this.midlet = midlet;
		MainCanvas.width = this.getWidth();
		MainCanvas.height = this.getHeight();
		// MIDP font constants: face 64 is proportional, style 0 is plain and size 8 is small;
		// every metric below depends on this font.
		MainCanvas.measureGraphics.setFont(Font.getFont(64, 0, 8));
		this.fontHeight = fontHeight(MainCanvas.measureGraphics);
		// Title bar height is the ascent plus 4 pixels of padding; contentHeight is whatever
		// height is left below it.
		MainCanvas.titleHeight = this.fontHeight + 4;
		MainCanvas.contentHeight = MainCanvas.height - MainCanvas.titleHeight;
		// The contact list must exist before the navigator and AccountStore, because both receive
		// it in their constructors.
		this.contactList = new ContactList(this);
		this.navigator = new ColorUtil(this, this.contactList);
		// Type 4 commands are MIDP SCREEN commands and type 2 are BACK commands; paint adds and
		// removes these same instances, so they are created only once.
		this.sendCommand = new Command("Kirim", 4, 1);
		this.menuCommand = new Command("Menu", 4, 1);
		this.selectCommand = new Command("Pilih", 4, 1);
		this.editCommand = new Command("Edit", 4, 1);
		this.nextCommand = new Command("Lanjut", 4, 1);
		this.finishCommand = new Command("Finish", 4, 1);
		this.unblockCommand = new Command("Buka blok", 4, 1);
		this.blankCommand = new Command(" ", 4, 1);
		this.writeCommand = new Command("Tulis", 2, 1);
		this.closeCommand = new Command("Tutup", 2, 1);
		this.backCommand = new Command("Babulik", 2, 1);
		this.exitCommand = new Command("Kaluar", 2, 1);
		this.setCommandListener(this);
		this.display = Display.getDisplay(midlet);
		try {
			// Icon 40 comes from its own image rather than the strip; if loading fails,
			// getIcon(40) returns null.
			MainCanvas.iconCache.put(new Integer(40), Image.createImage("/k.png"));
		} catch (Exception ex) {
		}
		// Item order is fixed. commandAction rewrites index 0 ("Chat") with setItem before each
		// display, and selection dispatches on labels, so the wording must match the compare
		// strings.
		this.mainMenu = new Menu(this, 1, "Menu", 0);
		this.mainMenu.addItem(-1, "Chat", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, null, (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "Lakukan Panggilan", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "Kirim SMS", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "Tambah Kontak", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "Bawai Kawan", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, null, (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "Akun ku", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "IM lainnya", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "Lihati Details", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "Hapus Kontak", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "Pindah ke Group", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, null, (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "Tambah Group", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "Set kehadiran", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		this.mainMenu.addItem(-1, "Kaluar", (byte) 1, null, -1);
		// Index 0 is switched between "Expand" and "Collapse" by the menu command according to the
		// group's state.
		this.groupMenu = new Menu(this, 2, "Menu", 0);
		this.groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
		this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
		this.groupMenu.addItem(-1, "Lakukan Panggilan", (byte) 1, null, -1);
		this.groupMenu.addItem(-1, "Kirim SMS", (byte) 1, null, -1);
		this.groupMenu.addItem(-1, "Tambah Kontak", (byte) 1, null, -1);
		this.groupMenu.addItem(-1, "Bawai Kawan", (byte) 1, null, -1);
		this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
		this.groupMenu.addItem(-1, "Akun ku", (byte) 1, null, -1);
		this.groupMenu.addItem(-1, "IM lainnya", (byte) 1, null, -1);
		this.groupMenu.addItem(-1, "Ngarani beasa Group", (byte) 1, null, -1);
		this.groupMenu.addItem(-1, "Hapus Group", (byte) 1, null, -1);
		this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
		this.groupMenu.addItem(-1, "Tambah Group", (byte) 1, null, -1);
		this.groupMenu.addItem(-1, "Set kehadiran", (byte) 1, null, -1);
		this.groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		this.groupMenu.addItem(-1, "Kaluar", (byte) 1, null, -1);
		this.chatRoomMenu = new Menu(this, 10, "Menu", 0);
		this.chatRoomMenu.addItem(-1, "Buka Chat Room", (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, null, (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, "Lakukan Panggilan", (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, "Kirim SMS", (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, "Tambah Kontak", (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, "Bawai Kawan", (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, null, (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, "Akun ku", (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, "IM lainnya", (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, null, (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, "Tambah Group", (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, "Set kehadiran", (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		this.chatRoomMenu.addItem(-1, "Kaluar", (byte) 1, null, -1);
		// Indices 0, 1 and 3 are later rewritten in place by setItem, so inserting items here
		// would shift those updates. The connection row uses item type 2, which commandAction also
		// uses for entries that should not act.
		this.settingsMenu = new Menu(this, 3, "Settings", 0);
		this.settingsMenu.addItem(-1, "Simpan Password", (byte) 1, (readSetting(1) == 1) ? "ON" : "OFF", -1);
		this.settingsMenu.addItem(-1, "Sound", (byte) 1, (readSetting(2) == 1) ? "ON" : "OFF", -1);
		this.settingsMenu.addItem(-1, "User yang terblok", (byte) 1, null, -1);
		this.settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
		this.settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);
		// The network worker is started before the first screen is chosen, so loginless flows such
		// as screen 42's connection test can send at once.
		this.network = new AccountStore(this, midlet, this.contactList, this.navigator);
		this.network.start();
		int initialScreen;
		// With stored credentials the app opens the login form 15 prefilled; otherwise it opens
		// screen 42.
		if (AccountStore.loadCredentials()) {
			this.session = new MenuScreen(this, "mig33", 15, null);
			// The password is filled in only when setting 1 is nonzero; otherwise null leaves the
			// field empty and only the username is kept.
			this.session.setCredentials(AccountStore.credentials[0], (MainCanvas.readSetting(1) == 0) ? null : AccountStore.credentials[1]);
			initialScreen = 15;
		} else {
			this.session = new MenuScreen(this, "mig33", 42, null);
			initialScreen = 42;
		}
		// screenId is set to match the prepared session, so the first paint reuses it instead of
		// building a new one.
		MainCanvas.screenId = initialScreen;
		(this.thread = new Thread(this)).start();
	}

	/**
	 * Returns the baseline position, which the constructor uses as the text height. For example, a
	 * font whose baseline is 11 gives 11, and a baseline of 3 falls back to getHeight.
	 */
	public static int fontHeight(final Graphics graphics) {
		// some devices report a useless baseline, fall back to the full font height
		if (graphics.getFont().getBaselinePosition() <= 4) {
			return graphics.getFont().getHeight();
		}
		return graphics.getFont().getBaselinePosition();
	}

	/**
	 * Ids outside 0 to 40 give null. Icon id sits in the strip at x = id/5*12 and y = id%5*12, five
	 * icons per column. For example, id = 7 gives the cell at (12, 24); id 40 is never cut because
	 * the constructor loads it separately.
	 */
	public static Image getIcon(final int id) {
		if (id >= 0 && id <= 40) {
			if (id != 40 && MainCanvas.iconCache.get(new Integer(id)) == null) {
				cacheIcon(id / 5 * 12, id % 5 * 12, new Integer(id));
			}
			return (Image) MainCanvas.iconCache.get(new Integer(id));
		}
		return null;
	}

	// cuts a 12x12 icon out of the icon strip
	private static void cacheIcon(final int x, final int y, final Integer key) {
		// The strip is reloaded on every miss. Drawing it at negative offsets with anchor 20
		// (TOP|LEFT) into a 12x12 image leaves only the wanted cell inside the image bounds.
		Image image = null;
		try {
			image = Image.createImage("/j.png");
		} catch (Exception ex) {
		}
		final Image icon = Image.createImage(12, 12);
		final Graphics graphics = icon.getGraphics();
		graphics.drawImage(image, -x, -y, 20);
		MainCanvas.iconCache.put(key, icon);
	}

	/**
	 * notify wakes run from its 30-second wait, so blinking starts right away instead of at the
	 * next timeout.
	 */
	public final void incBusy() {
		// The lock guards busyCount and is also the monitor that run waits on, which notify
		// requires.
		synchronized (this) {
			this.busyCount++;
			this.busy = true;
			try {
				this.notify();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * busy clears only when every incBusy has been matched, so overlapping operations keep the
	 * indicator running until the last one ends.
	 */
	public final void decBusy() {
		synchronized (this) {
			this.busyCount--;
			if (this.busyCount <= 0) {
				this.busy = false;
			}
		}
	}

	/**
	 * Maps networkType to the label used in prompts; any other type gives null.
	 */
	private String networkName() {
		return (this.networkType == 85) ? "MSN" : ((this.networkType == 86) ? "Yahoo!" : ((this.networkType == 87) ? "AIM" : null));
	}

	public final void paint(final Graphics graphics) {
		// New contact requests interrupt only the contact list (10) or a chat (6). The first
		// queued request becomes page 8 and any open overlay is closed; the vector is locked while
		// its head is read.
		if (!this.pendingRequests.isEmpty() && (MainCanvas.screenId == 10 || MainCanvas.screenId == 6)) {
			synchronized (this.pendingRequests) {
				this.secondaryScreen = new MenuScreen(this, "Permintaan Kontak", 8, this.pendingRequests.elementAt(0).toString());
				MainCanvas.screenId = 8;
				this.menuState = 0;
			}
		} else if (MainCanvas.infoMessage != null && this.display.getCurrent() != this.textBox) {
			showMessage(MainCanvas.infoMessage, 43, "Info", 0, MainCanvas.screenId, 20);
			MainCanvas.infoMessage = null;
		}

		// Every screen except the contact list and chat is a MenuScreen form drawn full screen.
		if (MainCanvas.screenId != 10 && MainCanvas.screenId != 6) {
			// A new form is built only when the id changed; ids missing from this switch keep
			// whatever session already holds.
			if (this.session == null || this.session.screenId != MainCanvas.screenId) {
				switch (MainCanvas.screenId) {
					case 3: {
						this.session = new MenuScreen(this, "Tambah Kontak", MainCanvas.screenId, null);
						break;
					}
					case 4: {
						this.session = new MenuScreen(this, "Tambah kontak mig33", MainCanvas.screenId, null);
						break;
					}
					case 17: {
						this.session = new MenuScreen(this, "Lakukan Panggilan", MainCanvas.screenId, null);
						break;
					}
					case 23: {
						this.session = new MenuScreen(this, "Bawai Kawan", MainCanvas.screenId, null);
						break;
					}
					case 27: {
						this.session = new MenuScreen(this, "Voucher/Prepaid Card", MainCanvas.screenId, null);
						break;
					}
					case 25: {
						this.session = new MenuScreen(this, "Recharge", MainCanvas.screenId, null);
						break;
					}
					case 38: {
						this.session = new MenuScreen(this, "Transfer keredit", MainCanvas.screenId, null);
						break;
					}
					case 20: {
						this.session = new MenuScreen(this, "Akun ku", MainCanvas.screenId, null);
						break;
					}
					case 34: {
						this.session = new MenuScreen(this, "Cari Room", MainCanvas.screenId, null);
						break;
					}
					case 11: {
						this.session = new MenuScreen(this, "Ulah Room", MainCanvas.screenId, null);
						break;
					}
					case 9: {
						this.session = new MenuScreen(this, "Kontak Details", MainCanvas.screenId, null);
						break;
					}
					case 41: {
						this.session = new MenuScreen(this, "Authenticate Account", MainCanvas.screenId, null);
						break;
					}
					case 42: {
						// The same id has two titles; paint later checks the title to choose
						// between Exit and Back.
						this.session = new MenuScreen(this, MainCanvas.chatLoginPending ? "Koneksi Tipe" : "mig33", MainCanvas.screenId, null);
						break;
					}
					case 13: {
						this.session = new MenuScreen(this, "Koneksi Tipe", MainCanvas.screenId, null);
						break;
					}
					case 43: {
						this.session = new MenuScreen(this, "Selamat datang di mig33", MainCanvas.screenId, null);
						break;
					}
					case 40: {
						this.session = new MenuScreen(this, "Kirim beasa Kode", MainCanvas.screenId, null);
						break;
					}
					case 14: {
						this.session = new MenuScreen(this, "Kada ingat Password", MainCanvas.screenId, null);
						break;
					}
					// Rebuilding the login form reloads stored credentials each time, and it
					// includes the password only when setting 1 equals 1.
					case 15: {
						this.session = new MenuScreen(this, "Masuk", MainCanvas.screenId, null);
						AccountStore.loadCredentials();
						this.session.setCredentials(AccountStore.credentials[0], (MainCanvas.readSetting(1) == 1) ? AccountStore.credentials[1] : null);
						break;
					}
					case 29: {
						this.session = new MenuScreen(this, "Kartu keredit", MainCanvas.screenId, null);
						break;
					}
					case 30: {
						this.session = new MenuScreen(this, "Pendaftaran", MainCanvas.screenId, null);
						break;
					}
					case 5: {
						this.session = new MenuScreen(this, "Ubah password", MainCanvas.screenId, null);
						break;
					}
					case 22: {
						this.session = new MenuScreen(this, (this.networkType == 85) ? "MSN Setup" : ((this.networkType == 86) ? "Yahoo! Setup" : "AIM Setup"), MainCanvas.screenId, this.networkName());
						break;
					}
				}
			}
			// Only pages 8 and 1 are built here; the other secondary ids expect secondaryScreen to
			// have been prepared before screenId was switched to them.
			if (this.secondaryScreen == null || this.secondaryScreen.screenId != MainCanvas.screenId) {
				if (MainCanvas.screenId == 8) {
					this.secondaryScreen = new MenuScreen(this, "Permintaan Kontak", MainCanvas.screenId, " ");
				} else if (MainCanvas.screenId == 1) {
					this.secondaryScreen = new MenuScreen(this, "About mig33", MainCanvas.screenId, null);
				}
			}
			MenuScreen menuScreen;
			// These ids are the read-only pages plus the request page, and they draw
			// secondaryScreen; every other form draws session.
			switch (MainCanvas.screenId) {
				case 28:
				case 18:
				case 12:
				case 1:
				case 8:
				case 36:
				case 37:
				case 35:
				case 39:
				case 26: {
					menuScreen = this.secondaryScreen;
					break;
				}
				default: {
					menuScreen = this.session;
					break;
				}
			}
			menuScreen.paint(graphics);
		} else {
			// Contact list or chat view. The navigator draws the title bar, then a 2-pixel blue
			// border frames a white content area below it.
			this.navigator.paint(graphics);
			graphics.setColor(142, 179, 231);
			graphics.fillRect(0, MainCanvas.titleHeight, MainCanvas.width, MainCanvas.height - MainCanvas.titleHeight);
			graphics.setColor(255, 255, 255);
			// The white area is inset by borderWidth on every side. For example, a 176-wide screen
			// with border 2 gives x = 2 and width 172.
			graphics.fillRect(MainCanvas.borderWidth, MainCanvas.titleHeight + MainCanvas.borderWidth, MainCanvas.width - 2 * MainCanvas.borderWidth, MainCanvas.contentHeight - 2 * MainCanvas.borderWidth);
			// The clip stops the list or chat from drawing over the frame lines drawn afterwards.
			graphics.setClip(MainCanvas.borderWidth, MainCanvas.titleHeight + MainCanvas.borderWidth, MainCanvas.width - 2 * MainCanvas.borderWidth, MainCanvas.contentHeight - 2 * MainCanvas.borderWidth);
			// activeIndex -1 means no chat is selected, so the contact list fills the frame.
			if (this.navigator.activeIndex == -1) {
				this.contactList.paint(graphics);
			} else {
				this.navigator.getSession(this.navigator.activeIndex).paint(graphics);
			}
			// Left and top edges are darker than the right and bottom edges drawn next, which
			// gives the frame a sunken look.
			graphics.setColor(51, 85, 153);
			graphics.drawLine(MainCanvas.borderWidth, MainCanvas.titleHeight + MainCanvas.contentHeight - MainCanvas.borderWidth, MainCanvas.borderWidth, MainCanvas.titleHeight + MainCanvas.borderWidth);
			graphics.drawLine(MainCanvas.borderWidth, MainCanvas.titleHeight + MainCanvas.borderWidth, MainCanvas.width - MainCanvas.borderWidth, MainCanvas.titleHeight + MainCanvas.borderWidth);
			graphics.setColor(136, 170, 221);
			graphics.drawLine(MainCanvas.width - MainCanvas.borderWidth, MainCanvas.titleHeight + MainCanvas.borderWidth, MainCanvas.width - MainCanvas.borderWidth, MainCanvas.titleHeight + MainCanvas.contentHeight - MainCanvas.borderWidth);
			graphics.drawLine(MainCanvas.width - MainCanvas.borderWidth, MainCanvas.titleHeight + MainCanvas.contentHeight - MainCanvas.borderWidth, MainCanvas.borderWidth, MainCanvas.titleHeight + MainCanvas.contentHeight - MainCanvas.borderWidth);
		}
		// This grey is the popup's drop shadow colour.
		graphics.setColor(160, 160, 160);
		final Menu currentMenuOrNull = this.currentMenuOrNull();
		if (currentMenuOrNull != null) {
			// The popup is centred in the content area, with its shadow offset 3 pixels right and
			// down. For example, a screen 176 wide and a menu 120 wide put the menu at x = 28 and
			// the shadow at x = 31.
			graphics.fillRect((MainCanvas.width - currentMenuOrNull.width) / 2 + 3, (MainCanvas.contentHeight - currentMenuOrNull.height) / 2 + MainCanvas.titleHeight + 3, currentMenuOrNull.width, currentMenuOrNull.height);
			// The clip is limited to the popup rectangle, so the menu cannot draw outside its own
			// box.
			graphics.setClip((MainCanvas.width - currentMenuOrNull.width) / 2, (MainCanvas.contentHeight - currentMenuOrNull.height) / 2 + MainCanvas.titleHeight, currentMenuOrNull.width, currentMenuOrNull.height);
			currentMenuOrNull.paint(graphics);
		}
		this.removeCommand(this.selectCommand);
		this.removeCommand(this.menuCommand);
		this.removeCommand(this.writeCommand);
		this.removeCommand(this.closeCommand);
		this.removeCommand(this.finishCommand);
		this.removeCommand(this.editCommand);
		this.removeCommand(this.nextCommand);
		this.removeCommand(this.exitCommand);
		this.removeCommand(this.backCommand);
		this.removeCommand(this.unblockCommand);
		this.removeCommand(this.blankCommand);
		// With an overlay open, its type decides the primary command; Back is appended after the
		// switch.
		if (this.menuState > 0) {
			switch (this.menuState) {
				case 8: {
					this.addCommand(this.finishCommand);
					this.defaultCommand = this.finishCommand;
					break;
				}
				case 20: {
					this.addCommand(this.nextCommand);
					this.defaultCommand = this.nextCommand;
					// Alerts (state 20) return early, so they show only Next and never Back.
					return;
				}
				// Info, progress and the room-user list offer only Back; the blank command fills
				// the other soft key.
				case 21:
				case 23:
				case 33: {
					this.addCommand(this.blankCommand);
					this.addCommand(this.backCommand);
					this.defaultCommand = this.backCommand;
					break;
				}
				case 22: {
					this.addCommand(this.nextCommand);
					this.defaultCommand = this.nextCommand;
					break;
				}
				case 34: {
					this.addCommand(this.unblockCommand);
					this.defaultCommand = this.unblockCommand;
					break;
				}
				default: {
					this.addCommand(this.selectCommand);
					this.defaultCommand = this.selectCommand;
					break;
				}
			}
			this.addCommand(this.backCommand);
		} else {
			// On form screens, a button item (type 5) gets Next and any other item gets Edit; this
			// is recomputed each paint as the selection moves.
			switch (MainCanvas.screenId) {
				case 38:
				case 3:
				case 9:
				case 25:
				case 17:
				case 23:
				case 20:
				case 15:
				case 42:
				case 14:
				case 40:
				case 30:
				case 22:
				case 43:
				case 29:
				case 13:
				case 11:
				case 41:
				case 34:
				case 27:
				case 5:
				case 4: {
					if (this.session.getItemType(this.session.selectedIndex) == 5) {
						this.addCommand(this.nextCommand);
						this.defaultCommand = this.nextCommand;
					} else {
						this.addCommand(this.editCommand);
						this.defaultCommand = this.editCommand;
					}
					// The authentication, login and connection screens have no Back, because there
					// is no earlier screen to return to.
					if (MainCanvas.screenId != 41 && MainCanvas.screenId != 15 && MainCanvas.screenId != 42) {
						this.addCommand(this.backCommand);
					}
					// Exit is offered on login and on screen 42 with its default title; with the
					// "Koneksi Tipe" title, Back is offered instead.
					if (MainCanvas.screenId == 15 || (MainCanvas.screenId == 42 && this.session.title.equals("mig33"))) {
						this.addCommand(this.exitCommand);
						break;
					}
					if (MainCanvas.screenId == 42 && this.session.title.equals("Koneksi Tipe")) {
						this.addCommand(this.backCommand);
						break;
					}
					break;
				}
				// The contact-request page uses the same Next/Edit rule, applied to
				// secondaryScreen.
				case 8: {
					if (this.secondaryScreen.getItemType(this.secondaryScreen.selectedIndex) == 5) {
						this.addCommand(this.nextCommand);
						this.defaultCommand = this.nextCommand;
					} else {
						this.addCommand(this.editCommand);
						this.defaultCommand = this.editCommand;
					}
					this.addCommand(this.backCommand);
					break;
				}
				// Read-only pages show only Close; the blank command fills the other soft key.
				case 12:
				case 39:
				case 37:
				case 36:
				case 28:
				case 18:
				case 1:
				case 35:
				case 26: {
					this.addCommand(this.blankCommand);
					this.addCommand(this.closeCommand);
					this.defaultCommand = this.closeCommand;
					break;
				}
				// In a chat, FIRE writes a message, while the Menu soft key opens the room menu.
				case 6: {
					this.addCommand(this.menuCommand);
					this.addCommand(this.writeCommand);
					this.defaultCommand = this.writeCommand;
					break;
				}
				case 10: {
					this.addCommand(this.menuCommand);
					this.defaultCommand = this.menuCommand;
					break;
				}
			}
		}
	}

	// each setting lives in its own record store holding a single numeric record
	public static int readSetting(final int key) {
		// Keys map to store names: 10 "TCP", 1 "Simpan Password", 2 "Sound", 6 the
		// offline-contacts store, 4, 5 and 7 the three IM stores. Each store holds its value as a
		// decimal string in record 1.
		int value = 1;
		RecordStore openRecordStore = null;
		try {
			switch (key) {
				case 10: {
					openRecordStore = RecordStore.openRecordStore("TCP", true);
					break;
				}
				case 1: {
					openRecordStore = RecordStore.openRecordStore("Simpan Password", true);
					break;
				}
				case 2: {
					openRecordStore = RecordStore.openRecordStore("Sound", true);
					break;
				}
				case 6: {
					openRecordStore = RecordStore.openRecordStore("Tampaiakan kontak offline", true);
					break;
				}
				case 4: {
					openRecordStore = RecordStore.openRecordStore("MSN", true);
					break;
				}
				case 5: {
					openRecordStore = RecordStore.openRecordStore("Yahoo!", true);
					break;
				}
				case 7: {
					openRecordStore = RecordStore.openRecordStore("AIM", true);
					break;
				}
			}
			// On the first read of a key, a default is created and persisted. IM keys take the
			// current online flag, key 6 starts at 0 and other keys at 1. For example, an empty
			// "Sound" store gets "1" written and returns 1.
			if (openRecordStore.getNumRecords() == 0) {
				if (key == 4) {
					value = (MainCanvas.msnOnline ? 1 : 0);
				} else if (key == 5) {
					value = (MainCanvas.yahooOnline ? 1 : 0);
				} else if (key == 6) {
					value = 0;
				} else if (key == 7) {
					value = (MainCanvas.aimOnline ? 1 : 0);
				} else if (key == 10) {
					// Key 10 has no default: -1 tells callers no connection preference has been
					// saved, and nothing is written.
					return -1;
				}
				final byte[] record = new StringBuffer().append(value).toString().getBytes();
				openRecordStore.addRecord(record, 0, record.length);
				return value;
			}
			// Any failure in this block lands in the catch and returns value, which is 1 unless a
			// default had already been chosen.
			return Integer.parseInt(new String(openRecordStore.getRecord(1)));
		} catch (Exception ex) {
			return value;
		} finally {
			// Runs on every return path, including the early returns above, so the store is never
			// left open.
			closeStore(openRecordStore);
		}
	}

	public static void writeSetting(final int key, final int value) {
		// Writes the decimal string of value into record 1 of the key's store. Only key 10 may add
		// its first record here; other keys overwrite record 1, which readSetting creates on first
		// read. Failures are swallowed.
		RecordStore openRecordStore = null;
		try {
			switch (key) {
				case 10: {
					openRecordStore = RecordStore.openRecordStore("TCP", true);
					break;
				}
				case 1: {
					openRecordStore = RecordStore.openRecordStore("Simpan Password", true);
					break;
				}
				case 2: {
					openRecordStore = RecordStore.openRecordStore("Sound", true);
					break;
				}
				case 6: {
					openRecordStore = RecordStore.openRecordStore("Tampaiakan kontak offline", true);
					break;
				}
				case 4: {
					openRecordStore = RecordStore.openRecordStore("MSN", true);
					break;
				}
				case 5: {
					openRecordStore = RecordStore.openRecordStore("Yahoo!", true);
					break;
				}
				case 7: {
					openRecordStore = RecordStore.openRecordStore("AIM", true);
					break;
				}
			}
			final byte[] bytes = new StringBuffer().append(value).toString().getBytes();
			if (key == 10 && openRecordStore.getNumRecords() == 0) {
				openRecordStore.addRecord(bytes, 0, bytes.length);
			} else {
				openRecordStore.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
		} finally {
			closeStore(openRecordStore);
		}
	}

	/**
	 * Key 1 reads "Server" and key 2 reads "Port"; returns null when the store is empty or on any
	 * failure.
	 */
	public static String readStringSetting(final int key) {
		RecordStore openRecordStore = null;
		try {
			switch (key) {
				case 1: {
					openRecordStore = RecordStore.openRecordStore("Server", true);
					break;
				}
				case 2: {
					openRecordStore = RecordStore.openRecordStore("Port", true);
					break;
				}
			}
			if (openRecordStore.getNumRecords() == 0) {
				return null;
			}
			return new String(openRecordStore.getRecord(1));
		} catch (Exception ex) {
			return null;
		} finally {
			closeStore(openRecordStore);
		}
	}

	/**
	 * Adds record 1 on the first write and overwrites it afterwards, so each store holds a single
	 * string.
	 */
	public static void writeStringSetting(final int key, final String value) {
		RecordStore openRecordStore = null;
		try {
			switch (key) {
				case 1: {
					openRecordStore = RecordStore.openRecordStore("Server", true);
					break;
				}
				case 2: {
					openRecordStore = RecordStore.openRecordStore("Port", true);
					break;
				}
			}
			final byte[] bytes = value.getBytes();
			if (openRecordStore.getNumRecords() == 0) {
				openRecordStore.addRecord(bytes, 0, bytes.length);
			} else {
				openRecordStore.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
		} finally {
			closeStore(openRecordStore);
		}
	}

	/**
	 * Accepts null and swallows close errors, so it can run in finally blocks whatever happened
	 * before.
	 */
	public static void closeStore(final RecordStore recordStore) {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	// remembers up to five recently joined chat rooms
	public static void saveFrms(final String roomName) {
		// Keeps at most five room names. A name already stored returns early, and finally still
		// closes the store and destroys the enumeration.
		RecordStore openRecordStore = null;
		RecordEnumeration enumerateRecords = null;
		try {
			openRecordStore = RecordStore.openRecordStore("frms", true);
			enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
			// The loop is bounded by the record count because nextRecord is called once per
			// record.
			for (int i = 1; i <= openRecordStore.getNumRecords(); ++i) {
				if (roomName.compareTo(new String(enumerateRecords.nextRecord())) == 0) {
					return;
				}
			}
			enumerateRecords.reset();
			// When five names are stored, the oldest (lowest record id, as RMS ids only grow) is
			// deleted before adding, so the count never exceeds five.
			if (openRecordStore.getNumRecords() >= 5) {
				int oldest = enumerateRecords.nextRecordId();
				while (enumerateRecords.hasNextElement()) {
					oldest = Math.min(oldest, enumerateRecords.nextRecordId());
				}
				openRecordStore.deleteRecord(oldest);
			}
			openRecordStore.addRecord(roomName.getBytes(), 0, roomName.getBytes().length);
		} catch (Exception ex) {
		} finally {
			closeStore(openRecordStore);
			if (enumerateRecords != null) {
				enumerateRecords.destroy();
			}
		}
	}

	/**
	 * Joins saved room names, each prefixed with ';'. For example, rooms "a" and "b" give ";a;b".
	 * A store that does not exist fails to open, because create is false, so the result is "".
	 */
	private static String readFrms() {
		String string = "";
		RecordStore openRecordStore = null;
		RecordEnumeration enumerateRecords = null;
		try {
			openRecordStore = RecordStore.openRecordStore("frms", false);
			enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
			while (enumerateRecords.hasNextElement()) {
				string = new StringBuffer(String.valueOf(string)).append(";").append(new String(enumerateRecords.nextRecord())).toString();
			}
		} catch (Exception ex) {
		} finally {
			closeStore(openRecordStore);
			if (enumerateRecords != null) {
				enumerateRecords.destroy();
			}
		}
		return string;
	}

	/**
	 * state chooses the overlay: 20 fills alertMenu and anything else fills errorMenu, and
	 * menuState becomes state. action goes into pendingType so a later Next knows what to
	 * continue, returnMenu becomes the menu's parentState for Back, and screenId replaces the base
	 * screen.
	 */
	public final void showMessage(final String text, final int action, final String title, final int returnMenu, final int screenId, final int state) {
		MainCanvas.pendingType = action;
		MainCanvas.screenId = screenId;
		if (state == 20) {
			this.alertMenu = new Menu(this, state, title, returnMenu);
			this.alertMenu.setMessage(text);
		} else {
			this.errorMenu = new Menu(this, state, title, returnMenu);
			this.errorMenu.setMessage(text);
		}
		this.menuState = state;
	}

	/**
	 * Opens the progress overlay (state 23) and brings the canvas back in front of any text box.
	 * Back on it cancels the network call and returns to returnMenu.
	 */
	private synchronized void showInfo(final String title, final int returnMenu, final String text) {
		this.menuState = 23;
		this.infoMenu = new Menu(this, 23, title, returnMenu);
		this.infoMenu.setMessage(text);
		this.display.setCurrent(this);
		this.infoMenu.startProgress();
	}

	/**
	 * The menu title comes from networkType and the parentState is the current menuState. The item
	 * type of "Hapus IM" follows that network's online flag.
	 */
	public final synchronized void showSignInMenu() {
		String title = null;
		boolean online = false;
		if (this.networkType == 85) {
			title = "MSN";
			online = MainCanvas.msnOnline;
		} else if (this.networkType == 86) {
			title = "Yahoo!";
			online = MainCanvas.yahooOnline;
		} else if (this.networkType == 87) {
			title = "AIM";
			online = MainCanvas.aimOnline;
		}
		this.currentMenu = new Menu(this, 24, title, this.menuState);
		this.currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
		this.currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
		this.currentMenu.addItem(-1, null, (byte) 1, null, -1);
		this.currentMenu.addItem(-1, "Tambah/Edit IM", (byte) 1, null, -1);
		this.currentMenu.addItem(-1, "Hapus IM", online ? ((byte) 1) : ((byte) 2), null, -1);
		this.menuState = 24;
	}

	/**
	 * stage is the one to start from, and each call performs only the first applicable step at or
	 * after it. The stages are: 0 warns when TCP is preferred but HTTP is in use, 1 requires
	 * authentication, 2 shows the announcement, and 3 sets up or connects the IMs. Dismissing a
	 * step calls back in with the next stage; for example, the stage-0 alert has pendingType 20,
	 * and its Next calls checkConnection(1).
	 */
	public final synchronized void checkConnection(final int stage) {
		if (stage == 0 && readSetting(10) == Main.TCP && Main.connectionType == Main.HTTP) {
			this.showMessage("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, MainCanvas.screenId, 20);
		} else if (stage <= 1 && !MainCanvas.authenticated) {
			MainCanvas.screenId = 41;
			MainCanvas.needAuth = false;
		} else if (stage <= 2 && MainCanvas.announcement != null) {
			this.showMessage(MainCanvas.announcement, 14, "Pangumuman", 0, MainCanvas.screenId, 20);
		} else if (stage <= 3) {
			this.networkType = 85;
			this.connectStep = 0;
			this.menuState = 0;
			if (readSetting(4) == 1 && !MainCanvas.msnOnline) {
				MainCanvas.screenId = 22;
				// Clearing session forces paint to build a fresh setup form, even when the
				// previous screen was also 22.
				this.session = null;
				this.networkType = 85;
			} else if (readSetting(5) == 1 && !MainCanvas.yahooOnline) {
				MainCanvas.screenId = 22;
				this.session = null;
				this.networkType = 86;
			} else if (readSetting(7) == 1 && !MainCanvas.aimOnline) {
				MainCanvas.screenId = 22;
				this.session = null;
				this.networkType = 87;
			} else {
				// connectStep 1 marks the automatic chain, so an error dismissed with Back
				// disables that network and moves on to the next.
				this.connectStep = 1;
				MainCanvas.screenId = 10;
				this.networkType = 85;
				this.connect();
			}
		}
	}

	/**
	 * networkType works as a lower bound: 85 tries all three in order, 86 skips the first and 87
	 * tries only the last. For example, with type 86, key 5 off and key 7 on, the third network is
	 * connected. When none remain, the chain finishes on the contact list with connectStep 4.
	 */
	public final synchronized void connect() {
		if (readSetting(4) == 1 && this.networkType == 85) {
			this.showInfo("konek", 0, "Koneksi ke MSN");
			this.network.sendImCommand((short) 206, 2, 1, MainCanvas.hideOffline);
		} else if (readSetting(5) == 1 && this.networkType <= 86) {
			this.showInfo("konek", 0, "Koneksi ke Yahoo!");
			this.network.sendImCommand((short) 206, 4, 1, MainCanvas.hideOffline);
		} else if (readSetting(7) == 1 && this.networkType <= 87) {
			this.showInfo("konek", 0, "Koneksi ke AIM");
			this.network.sendImCommand((short) 206, 3, 1, MainCanvas.hideOffline);
		} else {
			this.connectStep = 4;
			MainCanvas.screenId = 10;
			this.menuState = 0;
		}
	}

	/**
	 * Returns text unchanged if it fits in maxWidth pixels. Otherwise it takes the shortest prefix
	 * whose width reaches maxWidth minus the width of "..." and appends "...". For example, if "..."
	 * is 9 pixels and maxWidth is 50, the cut comes at the first prefix of 41 pixels or more. When
	 * maxWidth is below the width of "...", the first character plus "..." is returned.
	 */
	public static String truncateText(final String text, final int maxWidth, final Graphics graphics) {
		if (graphics.getFont().stringWidth(text) <= maxWidth) {
			return text;
		}
		int i = 1;
		while (i < text.length()) {
			if (graphics.getFont().stringWidth(text.substring(0, i)) >= maxWidth - graphics.getFont().stringWidth("...")) {
				break;
			}
			++i;
		}
		return text.substring(0, i).concat("...");
	}

	public final void moveTo(final int index, final int screenId) {
		this.navigator.update(index, screenId);
	}

	/**
	 * Constraint 3 is MIDP PHONENUMBER; only those boxes have a single trailing '\0' removed
	 * before their text is used.
	 */
	private void trimTrailingNull() {
		if (this.textBox.getConstraints() == 3 && this.textBox.getString().length() > 0 && this.textBox.getString().charAt(this.textBox.getString().length() - 1) == '\0') {
			this.textBox.setString(this.textBox.getString().substring(0, this.textBox.getString().length() - 1));
		}
	}

	/**
	 * Always restarts at page 1. Each room becomes an item with value -1 and a "(count/limit)"
	 * suffix from fields 4 and 3, followed by three action items with values 1 to 3; selection in
	 * state 7 tells rooms from actions by that value.
	 */
	final void openChatRooms() {
		this.chatRoomPage = 1;
		this.currentMenu = new Menu(this, 7, "Chat Rooms", 0);
		for (int i = 0; i < this.chatRooms.size(); ++i) {
			final ImRequest imRequest = (ImRequest) this.chatRooms.elementAt(i);
			this.currentMenu.addItem(0, imRequest.getString(1), (byte) 1, new StringBuffer("(").append(imRequest.getInt(4)).append("/").append(imRequest.getInt(3)).append(")").toString(), -1);
		}
		this.currentMenu.addItem(-1, null, (byte) 1, null, -1);
		this.currentMenu.addItem(-1, "Room Berikutnya", (byte) 1, null, 1);
		this.currentMenu.addItem(-1, "Cari", (byte) 1, null, 2);
		this.currentMenu.addItem(-1, "Ulah Room", (byte) 1, null, 3);
		MainCanvas.screenId = 10;
		this.menuState = 7;
	}

	private void openAccountMenu() {
		this.menuState = 26;
		(this.currentMenu = new Menu(this, 26, "Akun ku", 0)).addItem(-1, "Balance Ku", (byte) 1, null, -1);
		this.currentMenu.addItem(-1, "Recharge", (byte) 1, null, -1);
		this.currentMenu.addItem(-1, "Ubah password", (byte) 1, null, -1);
	}

	/**
	 * Adds one item per group with the group id as its value, and parentState is used on Back.
	 * Callers skip the picker when only one group exists and use getValue(0).
	 */
	private int buildContactMenu(final String title, final int parentState) {
		this.addMenu = new Menu(this, 8, title, parentState);
		final Vector groups = this.contactList.getGroups();
		for (int j = 0; j < groups.size(); ++j) {
			this.addMenu.addItem(-1, ((Contact) groups.elementAt(j)).groupName, (byte) 1, null, ((Contact) groups.elementAt(j)).groupId);
		}
		return this.addMenu.size();
	}

	private void openRoomMenu() {
		// Room sessions (type 3) get room actions, and group chats (type 2) get add and invite.
		// Other chats offer add only when contactId is -1 and invite or block only when a username
		// is known; close is always last.
		final Session chat = this.navigator.getSession(this.navigator.activeIndex);
		this.menuState = 29;
		this.currentMenu = new Menu(this, 29, "Menu", 0);
		if (chat.type == 3) {
			this.currentMenu.addItem(-1, "Daftar User", (byte) 1, null, -1);
			this.currentMenu.addItem(-1, "Chat Khusus", (byte) 1, null, -1);
			this.currentMenu.addItem(-1, "Tinjak User", (byte) 1, null, -1);
			this.currentMenu.addItem(-1, "Kaluar Room", (byte) 1, null, -1);
		} else {
			if (chat.type == 2) {
				this.currentMenu.addItem(-1, "Tambah ke daftar kontak", (byte) 1, null, -1);
				this.currentMenu.addItem(-1, "Bawai User", (byte) 1, null, -1);
			} else {
				if (chat.contactId() == -1) {
					this.currentMenu.addItem(-1, "Tambah ke daftar kontak", (byte) 1, null, -1);
				}
				if (chat.getUsername() != null) {
					this.currentMenu.addItem(-1, "Bawai User", (byte) 1, null, -1);
					this.currentMenu.addItem(-1, "Blok user", (byte) 1, null, -1);
				}
			}
			this.currentMenu.addItem(-1, "Tutup Chat", (byte) 1, null, -1);
		}
		this.display.setCurrent(this);
	}

	/**
	 * Reopens the context menu that fits the selected entry: group 2, contact 1, room 10. Other
	 * kinds leave menuState unchanged.
	 */
	private void resetMenuState() {
		switch (ContactList.getEntry(ContactList.getSelectedIndex()).kind) {
			case 0: {
				this.menuState = 2;
				break;
			}
			case 1: {
				this.menuState = 1;
				break;
			}
			case 3: {
				this.menuState = 10;
				break;
			}
		}
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// The blank placeholder has no action.
		if (command == this.blankCommand) {
			return;
		}
		if (command == this.closeCommand) {
			// Close returns each read-only page to the screen that opened it; page 18 returns to
			// whichever form session holds, and unlisted ids stay put.
			switch (MainCanvas.screenId) {
				case 1: {
					// Closing the about page lands on the contact list with the settings menu open
					// again, where it was chosen.
					MainCanvas.screenId = 10;
					this.menuState = 3;
					break;
				}
				case 12: {
					MainCanvas.screenId = 11;
					break;
				}
				case 18: {
					MainCanvas.screenId = this.session.screenId;
					break;
				}
				case 26: {
					MainCanvas.screenId = 29;
					break;
				}
				case 28: {
					MainCanvas.screenId = 27;
					break;
				}
				case 35: {
					MainCanvas.screenId = 34;
					break;
				}
				case 36: {
					MainCanvas.screenId = 30;
					break;
				}
				case 37: {
					MainCanvas.screenId = 25;
					break;
				}
				case 39: {
					MainCanvas.screenId = 38;
					break;
				}
			}
			this.repaint();
			return;
		}
		if (command == this.menuCommand) {
			// In a chat this opens the room menu; on the contact list it opens the menu for the
			// selected entry's kind, after patching item 0.
			if (MainCanvas.screenId == 6) {
				this.openRoomMenu();
			} else if (MainCanvas.screenId == 10) {
				final Contact entry = ContactList.getEntry(ContactList.getSelectedIndex());
				if (entry.kind == 3) {
					this.menuState = 10;
					this.chatRoomMenu.reset();
				} else if (entry.kind == 0) {
					// An empty group gets a type-2 "Expand" entry, and any other group gets an
					// entry matching its collapsed state.
					if (entry.memberCount == 0) {
						this.groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
					} else {
						this.groupMenu.setItem(0, -1, entry.collapsed ? "Expand" : "Collapse", (byte) 1, null, -1);
					}
					this.menuState = 2;
					this.groupMenu.reset();
				} else if (entry.kind == 1) {
					// "Chat" is type 1 only for a reachable contact whose presence is not 99.
					this.mainMenu.setItem(0, -1, "Chat", (entry.isReachable() && entry.presence != 99) ? (byte) 1 : (byte) 2, null, -1);
					this.menuState = 1;
					this.mainMenu.reset();
				}
			}
			this.repaint();
			return;
		}
		if (command == this.unblockCommand) {
			// The selected label in the blocked-users list is used as the username, both in the
			// progress text and in the request.
			this.showInfo("User yang terblok", this.menuState, new StringBuffer("Membuka blok ").append(this.currentMenu.getLabel(this.currentMenu.selectedIndex)).toString());
			this.network.setBlocked(this.currentMenu.getLabel(this.currentMenu.selectedIndex), false);
			return;
		}
		if (command == this.backCommand) {
			// Back has three contexts: an open overlay, a text box on screen, or a form or list
			// screen.
			if (this.menuState > 0) {
				switch (this.menuState) {
					// Top-level context menus simply close.
					case 29:
					case 10:
					case 2:
					case 1: {
						this.menuState = 0;
						break;
					}
					// Submenus return to the context menu of the selected entry.
					case 25:
					case 27:
					case 3:
					case 9:
					case 26: {
						this.resetMenuState();
						break;
					}
					case 7: {
						// The base room list ends with action value 3, so Back from it returns to
						// the room context menu; any other list returns to the base list.
						if (this.currentMenu.getValue(this.currentMenu.size() - 1) <= 3 && this.currentMenu.getValue(this.currentMenu.size() - 1) != -1) {
							this.menuState = 10;
							break;
						}
						this.openChatRooms();
						break;
					}
					case 8: {
						// parentState -1 is treated as "no parent", which closes the overlay.
						this.menuState = ((this.addMenu.parentState == -1) ? 0 : this.addMenu.parentState);
						break;
					}
					case 21: {
						// An error with parentState -1 is fatal to the session: the contact list
						// is cleared and the login form is shown.
						if (this.errorMenu.parentState == -1) {
							MainCanvas.screenId = 15;
							ContactList.clear();
							this.menuState = 0;
							break;
						}
						this.menuState = this.errorMenu.parentState;
						if (this.errorMenu.parentState == 7) {
							this.openChatRooms();
						} else if (this.errorMenu.parentState == 29) {
							this.openRoomMenu();
						}
						// During the automatic chain, dismissing an error disables auto-connect
						// for the failed network and tries the next. For example, a failure on 85
						// writes key 4 = 0, sets networkType 86 and calls connect.
						if (this.connectStep == 1) {
							if (this.networkType == 85) {
								this.networkType = 86;
								writeSetting(4, 0);
								this.connect();
							} else if (this.networkType == 86) {
								this.networkType = 87;
								writeSetting(5, 0);
								this.connect();
							} else {
								writeSetting(7, 0);
								this.connectStep = 4;
								MainCanvas.screenId = 10;
								this.menuState = 0;
							}
						}
						break;
					}
					case 22: {
						// a declined confirmation leaves nothing pending: a card recharge asks again
						MainCanvas.pendingType = 0;
						// A confirmation opened from the sign-in menu rebuilds that menu, because
						// its items depend on the current online state.
						if (this.confirmMenu.parentState == 24) {
							this.showSignInMenu();
							break;
						}
						this.menuState = this.confirmMenu.parentState;
						break;
					}
					case 23: {
						// Leaving a progress overlay cancels the pending network call and stops
						// its animation; a cancelled first pass of a transfer asks again.
						this.menuState = this.infoMenu.parentState;
						MainCanvas.pendingType = 0;
						this.network.cancel();
						this.infoMenu.stopProgress();
						break;
					}
					case 24: {
						// Back from the sign-in menu returns to the IMs list, in manual mode
						// (connectStep 2).
						this.connectStep = 2;
						(this.currentMenu = new Menu(this, 27, "IMs", 0)).addItem(-1, "MSN", (byte) 1, null, -1);
						this.currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
						this.currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
						this.menuState = 27;
						break;
					}
					// Submenus of the room menu return to it.
					case 30:
					case 31:
					case 32:
					case 33:
					case 35: {
						this.openRoomMenu();
						break;
					}
					case 34: {
						this.menuState = 3;
						break;
					}
				}
			} else if (this.display.getCurrent() == this.textBox) {
				// In a text box, pendingType names the step being typed, and Back returns to the
				// previous step. Steps 2 and 5 reopen the previous text box, restoring the stored
				// SMS text in step 2.
				switch (MainCanvas.pendingType) {
					case 0:
					case 1: {
						this.resetMenuState();
						break;
					}
					case 2: {
						MainCanvas.pendingType = 1;
						this.openTextBox("SMS Message:", (MainCanvas.smsText != null) ? MainCanvas.smsText : "", 160, 0);
						return;
					}
					case 4: {
						MainCanvas.screenId = 3;
						break;
					}
					case 5: {
						MainCanvas.pendingType = 4;
						this.openTextBox("Nomor HP", "", 320, 3);
						return;
					}
					case 6: {
						MainCanvas.screenId = 17;
						break;
					}
					case 10: {
						this.menuState = 2;
						break;
					}
					case 13: {
						MainCanvas.screenId = 41;
						break;
					}
					case 15: {
						MainCanvas.screenId = 40;
						break;
					}
					case 38: {
						this.openRoomMenu();
						break;
					}
				}
				// Steps that do not reopen a text box return the display to the canvas.
				this.display.setCurrent(this);
			} else if (this.menuState == -1 || MainCanvas.screenId == 14 || MainCanvas.screenId == 42 || MainCanvas.screenId == 30) {
				MainCanvas.screenId = 15;
				this.menuState = 0;
			} else {
				switch (MainCanvas.screenId) {
					case 3:
					case 17:
					case 23: {
						this.resetMenuState();
						MainCanvas.screenId = 10;
						break;
					}
					case 4: {
						// Form 4 can be reached from the add-contact chooser or from a chat, so
						// Back goes to whichever of the two is active.
						MainCanvas.screenId = ((this.navigator.activeIndex == -1) ? 3 : 6);
						break;
					}
					case 20:
					case 5:
					case 25: {
						MainCanvas.screenId = 10;
						this.openAccountMenu();
						break;
					}
					case 9: {
						if (this.navigator.activeIndex != -1) {
							this.openRoomMenu();
							break;
						}
						this.resetMenuState();
						MainCanvas.screenId = 10;
						break;
					}
					case 11:
					case 34: {
						this.openChatRooms();
						break;
					}
					case 13: {
						MainCanvas.screenId = 42;
						break;
					}
					case 22: {
						// From automatic setup (connectStep 0), skipping disables auto-connect for
						// that network and stage 3 moves on to the next one. In manual mode (2) it
						// returns to the sign-in menu over the contact list.
						if (this.connectStep == 0) {
							switch (this.networkType) {
								case 85: {
									writeSetting(4, 0);
									break;
								}
								case 86: {
									writeSetting(5, 0);
									break;
								}
								case 87: {
									writeSetting(7, 0);
									break;
								}
							}
							this.checkConnection(3);
							break;
						}
						if (this.connectStep == 2) {
							this.connectStep = 4;
							MainCanvas.screenId = 10;
							this.showSignInMenu();
						}
						break;
					}
					case 27:
					case 29: {
						MainCanvas.screenId = 25;
						break;
					}
					case 38: {
						MainCanvas.screenId = 20;
						break;
					}
					case 40: {
						MainCanvas.screenId = 41;
						break;
					}
				}
			}
			this.repaint();
			return;
		}
		if (command == this.selectCommand) {
			final Menu currentMenuOrNull = this.currentMenuOrNull();
			// Disabled items ignore selection; otherwise the selected label drives the default
			// branch below.
			if (currentMenuOrNull.isDisabled(currentMenuOrNull.selectedIndex)) {
				return;
			}
			final String label = currentMenuOrNull.getLabel(currentMenuOrNull.selectedIndex);
			switch (this.menuState) {
				case 7: {
					// Values other than -1 are actions: 1 reloads the full list, 2 opens search, 3
					// opens create, and 4 or 5 step the page, keeping the saved query.
					if (this.currentMenu.getValue(this.currentMenu.selectedIndex) != -1) {
						if (this.currentMenu.getValue(this.currentMenu.selectedIndex) == 1) {
							this.chatRoomQuery = null;
							this.showInfo("Chat Rooms", 0, "Memuat...");
							this.network.requestChatRooms(null, -1, null);
						} else if (this.currentMenu.getValue(this.currentMenu.selectedIndex) == 2) {
							MainCanvas.screenId = 34;
							this.menuState = 0;
						} else if (this.currentMenu.getValue(this.currentMenu.selectedIndex) == 3) {
							this.chatRoomQuery = null;
							MainCanvas.screenId = 11;
							this.menuState = 0;
						} else if (this.currentMenu.getValue(this.currentMenu.selectedIndex) == 4) {
							this.showInfo("Chat Rooms", 0, "Memuat...");
							this.network.requestChatRooms((this.chatRoomQuery != null) ? this.chatRoomQuery : null, ++this.chatRoomPage, null);
						} else if (this.currentMenu.getValue(this.currentMenu.selectedIndex) == 5) {
							this.showInfo("Chat Rooms", 0, "Memuat...");
							this.network.requestChatRooms((this.chatRoomQuery != null) ? this.chatRoomQuery : null, --this.chatRoomPage, null);
						}
						this.repaint();
						return;
					}
					// A room entry is remembered in the recent list, then joined; parentState 7
					// lets Back on the progress overlay return to the list.
					saveFrms(this.currentMenu.getLabel(this.currentMenu.selectedIndex));
					this.showInfo("Chat Rooms", 7, "Umpat ke Chat Room...");
					this.network.sendRequest((short) 703, this.currentMenu.getLabel(this.currentMenu.selectedIndex));
					return;
				}
				case 9: {
					int presence = 1;
					// Item ids 10, 11, 12 and 14 map to presence codes 1, 4, 3 and 99; an unknown
					// id keeps 1.
					switch (this.currentMenu.getId(this.currentMenu.selectedIndex)) {
						case 10: {
							presence = 1;
							break;
						}
						case 11: {
							presence = 4;
							break;
						}
						case 12: {
							presence = 3;
							break;
						}
						case 14: {
							presence = 99;
							break;
						}
					}
					this.showInfo("Kehadiran", 0, "Mengubah kehadiran...");
					this.network.setPresence(presence);
					return;
				}
				case 25: {
					// The chosen label selects the protocol passed to openChat: 1, 4, 6 or 5.
					if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("mig33 chat")) {
						this.navigator.openChat(this.selectedContact, 1, 1);
					} else if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("MSN chat")) {
						this.navigator.openChat(this.selectedContact, 4, 1);
					} else if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("Yahoo! chat")) {
						this.navigator.openChat(this.selectedContact, 6, 1);
					} else if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("AIM chat")) {
						this.navigator.openChat(this.selectedContact, 5, 1);
					}
					this.repaint();
					return;
				}
				case 27: {
					if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("MSN")) {
						this.networkType = 85;
					} else if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("Yahoo!")) {
						this.networkType = 86;
					} else if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("AIM")) {
						this.networkType = 87;
					}
					this.showSignInMenu();
					this.repaint();
					return;
				}
				case 29: {
					// The three user-list actions send the same request 707 for the active room;
					// only pendingType and the progress title differ.
					if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("Daftar User")) {
						MainCanvas.pendingType = 40;
						this.showInfo("Daftar User", this.menuState, "Melihat user room...");
						this.network.sendRequest((short) 707, this.navigator.getSession(this.navigator.activeIndex).roomId);
					} else if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("Bawai User")) {
						// Invite candidates are contacts with a username, presence other than 99,
						// and a username different from the logged-in user. With none, an error
						// appears whose Back reopens the room menu (29).
						this.currentMenu = new Menu(this, 32, "Bawai User", 0);
						synchronized (this.contactList) {
							for (int n = 0; n < this.contactList.count; ++n) {
								if (ContactList.getEntry(n).kind == 1 && ContactList.getEntry(n).username != null && ContactList.getEntry(n).userPresence != 99 && !ContactList.getEntry(n).username.equals(AccountStore.credentials[0])) {
									this.currentMenu.addItem(-1, ContactList.getEntry(n).username, (byte) 1, null, -1);
								}
							}
						}
						if (this.currentMenu.size() == 0) {
							this.showMessage("Kadada yang online di kontak ikam.", MainCanvas.pendingType, "Peringatan", 29, MainCanvas.screenId, 21);
						} else {
							this.menuState = 32;
						}
					} else if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("Chat Khusus")) {
						MainCanvas.pendingType = 41;
						this.showInfo("Chat Khusus", 29, "Memuat...");
						this.network.sendRequest((short) 707, this.navigator.getSession(this.navigator.activeIndex).roomId);
					} else if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("Tinjak User")) {
						MainCanvas.pendingType = 39;
						this.showInfo("Tinjak User", 29, "Memuat...");
						this.network.sendRequest((short) 707, this.navigator.getSession(this.navigator.activeIndex).roomId);
					} else if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("Kaluar Room")) {
						this.showInfo("Kaluar Room", 0, "Memperoses...");
						this.network.sendRequest((short) 704, this.navigator.getSession(this.navigator.activeIndex).roomId);
					} else if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("Tambah ke daftar kontak")) {
						// A group chat with no single partner first fetches its users (pendingType
						// 42); a one-to-one chat opens form 4 prefilled with the partner's
						// username.
						if (this.navigator.getSession(this.navigator.activeIndex).getUsername() == null) {
							MainCanvas.pendingType = 42;
							this.showInfo("Group Chat", 0, "Memuat daftar User...");
							this.network.sendRequest((short) 754, this.navigator.getSession(this.navigator.activeIndex).roomId);
						} else {
							this.session = new MenuScreen(this, "Tambah kontak mig33", 4, this.navigator.getSession(this.navigator.activeIndex).getUsername());
							MainCanvas.screenId = 4;
							this.menuState = 0;
						}
					} else if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("Blok user")) {
						// Blocking asks for confirmation first; Next in the confirmation
						// (pendingType 35) sends the block.
						MainCanvas.pendingType = 35;
						this.confirmMenu = new Menu(this, 22, "Blok user", this.menuState);
						this.confirmMenu.setMessage(new StringBuffer("Apakah ikam yakin untuk mamblok ").append(this.navigator.getSession(this.navigator.activeIndex).getUsername()).append(" ?").toString());
						this.menuState = 22;
					} else if (this.currentMenu.getLabel(this.currentMenu.selectedIndex).equals("Tutup Chat")) {
						// Group chats (type 2) are left with a server request; other chats are
						// closed locally.
						if (this.navigator.getSession(this.navigator.activeIndex).type == 2) {
							this.showInfo("Kaluar Room", 0, "Sedang kaluar Group Chat...");
							this.network.sendRequest((short) 753, this.navigator.getSession(this.navigator.activeIndex).roomId);
						} else {
							this.navigator.closeCurrent();
							this.menuState = 0;
						}
					}
					this.repaint();
					return;
				}
				case 30: {
					this.showInfo("Tinjak User", 0, "Meminta tinjakan...");
					// The selected label is the user to kick from the active room.
					this.network.kickUser(this.currentMenu.getLabel(this.currentMenu.selectedIndex), this.navigator.getSession(this.navigator.activeIndex).roomId);
					return;
				}
				case 31: {
					// Index 0 asks for a username to type; any other entry opens a private chat
					// with a Contact built from that label.
					if (this.currentMenu.selectedIndex == 0) {
						MainCanvas.pendingType = 38;
						this.openTextBox("Masukakan Username", "", 320, 0);
						return;
					}
					final Contact contact = new Contact(this.currentMenu.getLabel(this.currentMenu.selectedIndex), 1, 1, 0);
					contact.setField(57, this.currentMenu.getLabel(this.currentMenu.selectedIndex));
					this.navigator.openChat(contact, 1, 1);
					this.menuState = 0;
					this.repaint();
					return;
				}
				case 32: {
					this.showInfo("Bawai User", this.menuState, "Membawai user...");
					// Room sessions pass a null username plus their room id, while private chats
					// pass the partner's username and their room id.
					this.network.inviteUser((this.navigator.getSession(this.navigator.activeIndex).roomId != null) ? null : this.navigator.getSession(this.navigator.activeIndex).getUsername(), this.currentMenu.getLabel(this.currentMenu.selectedIndex), this.navigator.getSession(this.navigator.activeIndex).roomId);
					return;
				}
				case 35: {
					// With pendingType 42 this list came from a group chat, and choosing a name
					// opens the add-contact form for it.
					if (MainCanvas.pendingType == 42) {
						this.session = new MenuScreen(this, "Tambah kontak mig33", 4, this.currentMenu.getLabel(this.currentMenu.selectedIndex));
						MainCanvas.screenId = 4;
						this.menuState = 0;
					}
					this.repaint();
					return;
				}
				default: {
					// Builds a protocol picker from the contact's reachable networks; protocol
					// keeps the last one added. With one entry or none, the chat opens at once;
					// for example, only the 4 entry opens the chat with protocol 4, and no entries
					// opens it with 1.
					if (label.compareTo("Chat") == 0) {
						int protocol = 1;
						this.selectedContact = ContactList.getEntry(ContactList.getSelectedIndex());
						this.currentMenu = new Menu(this, 25, "Chat", this.menuState);
						if (this.selectedContact.username != null && this.selectedContact.userPresence != 99) {
							this.currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
						}
						if (MainCanvas.msnEnabled && this.selectedContact.msnName != null && this.selectedContact.msnPresence != 99) {
							this.currentMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
							protocol = 4;
						}
						if (MainCanvas.yahooEnabled && this.selectedContact.yahooName != null && this.selectedContact.yahooPresence != 99) {
							this.currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
							protocol = 6;
						}
						if (MainCanvas.aimEnabled && this.selectedContact.aimName != null && this.selectedContact.aimPresence != 99) {
							this.currentMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
							protocol = 5;
						}
						if (this.currentMenu.size() > 1) {
							this.menuState = 25;
						} else {
							this.navigator.openChat(this.selectedContact, protocol, 1);
						}
						this.repaint();
						return;
					}
					if (label.compareTo("Lihati Details") == 0) {
						this.selectedContact = ContactList.getEntry(ContactList.getSelectedIndex());
						this.session = new MenuScreen(this, "Kontak Details", 9, null);
						// Only text items (type 0) are filled, each matched to a contact field by
						// its exact label.
						for (int j = 0; j < this.session.itemCount(); ++j) {
							if (this.session.getItemType(j) == 0) {
								if (this.session.getLabel(j).compareTo("Display Ngaran") == 0) {
									this.session.setValue(j, this.selectedContact.displayName);
								} else if (this.session.getLabel(j).compareTo("mig33 Username") == 0 && this.selectedContact.username != null) {
									this.session.setValue(j, this.selectedContact.username);
								} else if (this.session.getLabel(j).compareTo("Nomor HP") == 0) {
									this.session.setValue(j, this.selectedContact.mobile);
								} else if (this.session.getLabel(j).compareTo("MSN Username") == 0) {
									this.session.setValue(j, this.selectedContact.msnName);
								} else if (this.session.getLabel(j).compareTo("Yahoo! ID") == 0) {
									this.session.setValue(j, this.selectedContact.yahooName);
								} else if (this.session.getLabel(j).compareTo("AIM Username") == 0) {
									this.session.setValue(j, this.selectedContact.aimName);
								}
							}
						}
						MainCanvas.screenId = 9;
						this.menuState = 0;
						this.repaint();
						return;
					}
					if (label.compareTo("Sign In") == 0) {
						this.showInfo("konek", this.menuState, new StringBuffer("Koneksi ke ").append(this.networkName()).toString());
						// Argument codes 2, 4 and 3 stand for networks 85, 86 and 87; sign-in also
						// passes the hide-offline flag.
						this.network.sendImCommand((short) 206, (this.networkType == 85) ? 2 : ((this.networkType == 86) ? 4 : 3), 1, MainCanvas.hideOffline);
						return;
					}
					if (label.compareTo("Sign Out") == 0) {
						this.showInfo("Pemutusan", this.menuState, new StringBuffer("Pemutusan dari ").append(this.networkName()).toString());
						this.network.sendImCommand((short) 302, (this.networkType == 85) ? 2 : ((this.networkType == 86) ? 4 : 3), -1, false);
						return;
					}
					// Without cached details the code fetches them first; otherwise the setup form
					// is prefilled from attributes 15/16, 18/19 or 21/22, with an empty string
					// where an attribute is absent.
					if (label.compareTo("Tambah/Edit IM") == 0) {
						this.connectStep = 2;
						if (this.imRequest == null) {
							this.showInfo("IM Details", this.menuState, "Retrieving IM Details...");
							this.network.sendRequest((short) 905);
							return;
						}
						if (this.networkType == 85) {
							this.session = new MenuScreen(this, "MSN Setup", 22, "MSN");
							this.session.setCredentials((this.imRequest.getString(15) != null) ? this.imRequest.getString(15) : "", (this.imRequest.getString(16) != null) ? this.imRequest.getString(16) : "");
						} else if (this.networkType == 86) {
							this.session = new MenuScreen(this, "Yahoo! Setup", 22, "Yahoo!");
							this.session.setCredentials((this.imRequest.getString(18) != null) ? this.imRequest.getString(18) : "", (this.imRequest.getString(19) != null) ? this.imRequest.getString(19) : "");
						} else if (this.networkType == 87) {
							this.session = new MenuScreen(this, "AIM Setup", 22, "AIM");
							this.session.setCredentials((this.imRequest.getString(21) != null) ? this.imRequest.getString(21) : "", (this.imRequest.getString(22) != null) ? this.imRequest.getString(22) : "");
						}
						MainCanvas.screenId = 22;
						this.menuState = 0;
						this.repaint();
						return;
					}
					if (label.compareTo("Buka Chat Room") == 0) {
						// The old list is cleared and the recent-rooms string from readFrms goes
						// with the request.
						this.chatRoomQuery = null;
						this.chatRooms.removeAllElements();
						this.showInfo("Chat Rooms", 0, "Memuat...");
						this.network.requestChatRooms(null, -1, readFrms());
						return;
					}
					if (label.compareTo("Expand") == 0) {
						// Collapse state is changed under the contact list's lock, so the list is
						// not rebuilt mid-update; collapsing also marks the list changed.
						synchronized (this.contactList) {
							this.contactList.setCollapsed(false, ContactList.getSelectedIndex());
						}
						this.menuState = 0;
						this.repaint();
						return;
					}
					if (label.compareTo("Collapse") == 0) {
						synchronized (this.contactList) {
							this.contactList.setCollapsed(true, ContactList.getSelectedIndex());
							ContactList.setChanged(true);
						}
						this.menuState = 0;
						this.repaint();
						return;
					}
					if (label.compareTo("Hapus Kontak") == 0) {
						MainCanvas.pendingType = 21;
						this.selectedContact = ContactList.getEntry(ContactList.getSelectedIndex());
						this.confirmMenu = new Menu(this, 22, "Hapus Kontak?", this.menuState);
						// An extra sentence is appended when the contact also has names on other
						// networks.
						this.confirmMenu.setMessage(new StringBuffer("You are about to delete \"").append(this.selectedContact.displayName).append("\" dari daftar kontak ikam").append((this.selectedContact.msnName == null && this.selectedContact.yahooName == null) ? "" : " ini juga akan menghapus dari disktop IM ikam").toString());
						this.menuState = 22;
						this.repaint();
						return;
					}
					if (label.compareTo("Hapus Group") == 0) {
						this.pendingContact = ContactList.getEntry(ContactList.getSelectedIndex());
						// Only an empty group can be deleted, and never the last remaining group.
						if (this.pendingContact.memberCount == 0) {
							if (this.contactList.getGroups().size() > 1) {
								MainCanvas.pendingType = 22;
								this.confirmMenu = new Menu(this, 22, "Hapus Group?", this.menuState);
								this.confirmMenu.setMessage(new StringBuffer("You are about to delete the group \"").append(this.pendingContact.groupName).append("\"dari daftar kontak ikam").toString());
								this.menuState = 22;
							} else {
								this.showMessage("You must have at least one group.", MainCanvas.pendingType, "Peringatan", 2, MainCanvas.screenId, 21);
							}
						} else {
							this.showMessage("Group harus di kosongkan", MainCanvas.pendingType, "Peringatan", 2, MainCanvas.screenId, 21);
						}
						this.repaint();
						return;
					}
					if (label.compareTo("Kaluar") == 0) {
						this.showInfo("Keluar", 0, "Logging out...");
						this.network.sendRequest((short) 300);
						return;
					}
					if (label.compareTo("About mig33") == 0) {
						MainCanvas.screenId = 1;
						this.menuState = 0;
						this.repaint();
						return;
					}
					if (label.compareTo("Lakukan Panggilan") == 0) {
						// Unauthenticated users get a confirmation with pendingType 23, whose Next
						// opens the authentication screen 41.
						if (MainCanvas.authenticated) {
							boolean destinationPrefilled = false;
							MainCanvas.screenId = 17;
							this.menuState = 0;
							this.session = new MenuScreen(this, "Lakukan Panggilan", 17, null);
							final Contact entry = ContactList.getEntry(ContactList.getSelectedIndex());
							for (int k = 0; k < this.session.itemCount(); ++k) {
								if (this.session.getItemType(k) == 0) {
									if (this.session.getLabel(k) != null && this.session.getLabel(k).equals("Destination Number")) {
										// Prefills the destination with the selected contact's
										// mobile number and remembers that it did so.
										if (entry.kind == 1 && entry.mobile != null) {
											this.session.setValue(k, entry.mobile);
											destinationPrefilled = true;
										}
									} else if (this.session.getLabel(k) != null && this.session.getLabel(k).equals("Nomor Asli")) {
										this.session.setValue(k, MainCanvas.callerNumber);
										// When a destination was prefilled, k advances to the
										// first button item and it is selected; the outer loop
										// continues from there.
										if (destinationPrefilled) {
											// jump straight to the first button
											while (this.session.getItemType(k) != 5) {
												++k;
											}
											this.session.select(k);
										}
									}
								}
							}
						} else {
							MainCanvas.needAuth = true;
							this.confirmMenu = new Menu(this, 22, "Info", this.menuState);
							this.confirmMenu.setMessage("You need to authenticate your account first.");
							this.menuState = 22;
							MainCanvas.pendingType = 23;
						}
						this.repaint();
						return;
					}
					if (label.compareTo("Tambah Kontak") == 0) {
						MainCanvas.screenId = 3;
						this.menuState = 0;
						this.repaint();
						return;
					}
					if (label.compareTo("Bawai Kawan") == 0) {
						MainCanvas.screenId = 23;
						this.menuState = 0;
						this.repaint();
						return;
					}
					// pendingType 0 adds a group, while 10 renames pendingContact; Next in the
					// text box branches on it.
					if (label.compareTo("Tambah Group") == 0 || label.compareTo("Ngarani beasa Group") == 0) {
						if (label.compareTo("Tambah Group") == 0) {
							MainCanvas.pendingType = 0;
						} else if (label.compareTo("Ngarani beasa Group") == 0) {
							MainCanvas.pendingType = 10;
							this.pendingContact = ContactList.getEntry(ContactList.getSelectedIndex());
						}
						this.menuState = 0;
						this.openTextBox(label.equals("Tambah Group") ? "Ngaran Group" : "Ngaran Group Hanyar", "", 320, 0);
						return;
					}
					if (label.compareTo("Kirim SMS") == 0) {
						// The SMS flow takes the message first (pendingType 1) and the number
						// second; a selected contact's mobile is offered as the number.
						if (MainCanvas.authenticated) {
							MainCanvas.pendingType = 1;
							this.selectedContact = null;
							this.pendingContact = null;
							if (ContactList.getEntry(ContactList.getSelectedIndex()).kind == 1) {
								this.selectedContact = ContactList.getEntry(ContactList.getSelectedIndex());
							}
							this.menuState = 0;
							this.openTextBox("SMS Message", "", 160, 0);
							return;
						}
						MainCanvas.needAuth = true;
						MainCanvas.pendingType = 23;
						this.confirmMenu = new Menu(this, 22, "Info", this.menuState);
						this.confirmMenu.setMessage("You need to authenticate your account first.");
						this.menuState = 22;
						this.repaint();
						return;
					}
					if (label.compareTo("Settings") == 0) {
						this.menuState = 3;
						this.settingsMenu.reset();
						// Refreshes the connection row (index 3) from the live connection type
						// each time settings opens.
						this.settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2, (Main.connectionType == Main.HTTP) ? "HTTP" : "TCP", -1);
						this.repaint();
						return;
					}
					if (label.compareTo("Pindah ke Group") == 0) {
						this.selectedContact = ContactList.getEntry(ContactList.getSelectedIndex());
						// The picker's Finish on screen 10 moves selectedContact to the chosen
						// group.
						this.buildContactMenu("Tamba ke Group", this.menuState);
						this.menuState = 8;
						this.repaint();
						return;
					}
					if (label.compareTo("Set kehadiran") == 0) {
						(this.currentMenu = new Menu(this, 9, "Kehadiran", 0)).addItem(10, "Online", (byte) 1, null, -1);
						this.currentMenu.addItem(11, "Tulak", (byte) 1, null, -1);
						this.currentMenu.addItem(12, "Hauran", (byte) 1, null, -1);
						this.currentMenu.addItem(14, "Talihat Offline", (byte) 1, null, -1);
						this.menuState = 9;
						this.repaint();
						return;
					}
					if (label.compareTo("IM lainnya") == 0) {
						(this.currentMenu = new Menu(this, 27, "IMs", 0)).addItem(-1, "MSN", (byte) 1, null, -1);
						this.currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
						this.currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
						this.menuState = 27;
						this.repaint();
						return;
					}
					if (label.compareTo("Simpan Password") == 0) {
						// Flips the stored 0/1 value and rewrites row 0's label from what is
						// stored afterwards.
						writeSetting(1, (readSetting(1) == 1) ? 0 : 1);
						this.settingsMenu.setItem(0, -1, "Simpan Password", (byte) 1, (readSetting(1) == 1) ? "ON" : "OFF", -1);
						this.menuState = 3;
						this.repaint();
						return;
					}
					if (label.compareTo("Sound") == 0) {
						// Writes 2 when the stored value is 1 and 1 otherwise; the label shows ON
						// only for 1.
						writeSetting(2, (readSetting(2) == 1) ? 2 : 1);
						this.settingsMenu.setItem(1, -1, "Sound", (byte) 1, (readSetting(2) == 1) ? "ON" : "OFF", -1);
						this.menuState = 3;
						this.repaint();
						return;
					}
					if (label.compareTo("Akun ku") == 0) {
						this.openAccountMenu();
						this.repaint();
						return;
					}
					if (label.compareTo("Balance Ku") == 0) {
						this.showInfo("Isi akun", this.menuState, "Retrieving Balance...");
						this.network.sendRequest((short) 901);
						return;
					}
					if (label.compareTo("Ubah password") == 0) {
						MainCanvas.screenId = 5;
						this.menuState = 0;
						this.repaint();
						return;
					}
					if (label.compareTo("Recharge") == 0) {
						MainCanvas.screenId = 25;
						this.menuState = 0;
						this.repaint();
						return;
					}
					if (label.compareTo("Hapus IM") == 0) {
						MainCanvas.pendingType = 30;
						// parentState 24 makes Back rebuild the sign-in menu; Next (pendingType
						// 30) performs the delete.
						this.confirmMenu = new Menu(this, 22, "Hapus IM", 24);
						this.confirmMenu.setMessage(new StringBuffer("Menghapus ").append(this.networkName()).append(" Im akan dihapus semua ").append(this.networkName()).append(" ").toString());
						this.menuState = 22;
						this.repaint();
						return;
					}
					if (label.compareTo("User yang terblok") == 0) {
						this.showInfo("User yang terblok", this.menuState, "Memuat...");
						this.network.requestBlockedUsers();
						return;
					}
					return;
				}
			}
		}
		if (command == this.writeCommand) {
			MainCanvas.pendingType = 7;
			this.menuState = 0;
			// A fresh chat text box of up to 320 characters is created with Send and Back; Send
			// arrives in the next/send branch with pendingType 7.
			this.textBox = new TextBox("", "", 320, 0);
			this.textBox.addCommand(this.sendCommand);
			this.textBox.addCommand(this.backCommand);
			this.textBox.setCommandListener(this);
			this.textBox.setTitle("Tulis pesan:");
			this.display.setCurrent(this.textBox);
			this.defaultCommand = this.sendCommand;
			return;
		}
		if (command == this.nextCommand || command == this.sendCommand) {
			// With an overlay open, Next completes the flow named by pendingType.
			if (this.menuState > 0) {
				switch (MainCanvas.pendingType) {
					// Plain acknowledgements only close the overlay; 12 also returns to the login
					// form.
					case 12:
					case 16:
					case 26:
					case 44: {
						this.menuState = 0;
						if (MainCanvas.pendingType == 12) {
							MainCanvas.screenId = 15;
						}
						break;
					}
					case 14: {
						// After the announcement is dismissed, the connect chain resumes at stage
						// 3.
						MainCanvas.announcement = null;
						this.menuState = 0;
						MainCanvas.pendingType = 0;
						this.checkConnection(3);
						break;
					}
					case 15: {
						// Nothing is sent while the code text box is empty.
						if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
							this.trimTrailingNull();
							this.showInfo("Kirim beasa Kode", 0, "Requesting Authentication Code...");
							this.network.sendRequest((short) 205, this.textBox.getString());
						}
						return;
					}
					case 18: {
						// An authentication prompt raised mid-session returns to the contact list;
						// the startup prompt continues the chain at stage 1.
						if (!MainCanvas.needAuth) {
							this.checkConnection(1);
							break;
						}
						MainCanvas.needAuth = false;
						MainCanvas.screenId = 10;
						this.menuState = 0;
						break;
					}
					case 19: {
						this.menuState = 3;
						break;
					}
					case 20: {
						this.checkConnection(1);
						break;
					}
					case 21: {
						this.showInfo("Hapus Kontak", 0, "Memperoses...");
						this.network.sendRequest((short) 406, this.selectedContact.id);
						return;
					}
					case 22: {
						this.showInfo("Hapus Group", 0, "Memperoses...");
						this.network.sendRequest((short) 409, this.pendingContact.groupId);
						return;
					}
					case 23: {
						MainCanvas.screenId = 41;
						this.menuState = 0;
						break;
					}
					case 29: {
						this.showInfo("Lakukan Panggilan", 0, "Requesting CallBack...");
						this.network.requestCall(MainCanvas.smsText, MainCanvas.callbackNumber, 0);
						break;
					}
					case 30: {
						// Deleting an IM sends empty credential attributes for the chosen network,
						// reusing or creating the 906 request.
						this.connectStep = 3;
						if (this.imRequest == null) {
							this.imRequest = new ImRequest((short) 906);
						}
						if (this.networkType == 85) {
							this.showInfo("Hapus IM", this.menuState, "Menghapus MSN...");
							this.imRequest.add(new Attribute(15, ""));
							this.imRequest.add(new Attribute(16, ""));
						} else if (this.networkType == 86) {
							this.showInfo("Hapus IM", this.menuState, "Menghapu Yahoo!...");
							this.imRequest.add(new Attribute(18, ""));
							this.imRequest.add(new Attribute(19, ""));
						} else if (this.networkType == 87) {
							this.showInfo("Hapus IM", this.menuState, "Menghapus AIM...");
							this.imRequest.add(new Attribute(21, ""));
							this.imRequest.add(new Attribute(22, ""));
						}
						this.network.sendImDetails();
						break;
					}
					case 34: {
						this.openAccountMenu();
						break;
					}
					case 35: {
						this.showInfo("Blok user", 29, "Memperoses...");
						this.network.setBlocked(this.navigator.getSession(this.navigator.activeIndex).getUsername(), true);
						break;
					}
					case 38: {
						if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
							// Usernames are lowercased before a private chat is opened with them.
							final Contact contact = new Contact(this.textBox.getString().toLowerCase(), 1, 1, 0);
							contact.setField(57, this.textBox.getString().toLowerCase());
							this.navigator.openChat(contact, 1, 1);
							this.display.setCurrent(this);
						}
						break;
					}
					case 43: {
						// Closing the info alert restores the overlay that was open underneath it.
						this.menuState = this.alertMenu.parentState;
						break;
					}
					case 45:
					// Confirmation for a recharge (45) or a credit transfer (46): the overlay is
					// cleared and Next runs again on the form, which now sees that pendingType and
					// sends the real request. For example, a confirmed transfer of 5 sends 500
					// with mode 2.
					case 46: {
						this.menuState = 0;
						this.commandAction(this.nextCommand, this);
						break;
					}
				}
				this.repaint();
				return;
			}
			// In a text box, pendingType says what the typed text is for.
			if (this.display.getCurrent() == this.textBox) {
				switch (MainCanvas.pendingType) {
					case 0:
					case 10: {
						// Empty names are ignored and the text box stays open.
						if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
							if (MainCanvas.pendingType == 0) {
								this.showInfo("Tambah Group", 0, "Memperoses...");
								this.network.addGroup(this.textBox.getString());
								return;
							}
							if (MainCanvas.pendingType == 10) {
								this.showInfo("Update", 0, "Memperoses...");
								this.network.renameGroup(this.textBox.getString(), this.pendingContact.groupId);
							}
						}
						return;
					}
					case 1: {
						// The SMS text is kept in smsText while the number is asked for in a
						// PHONENUMBER box.
						MainCanvas.smsText = this.textBox.getString();
						MainCanvas.pendingType = 2;
						this.openTextBox("Nomor HP", (this.selectedContact != null && this.selectedContact.mobile != null) ? this.selectedContact.mobile : "", 320, 3);
						return;
					}
					case 2: {
						if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
							this.trimTrailingNull();
							this.showInfo("SMS", 0, "Mengirim SMS...");
							// The number goes as the recipient and the text kept in smsText as the
							// body.
							this.network.sendMessage((short) 2, this.textBox.getString(), -1, MainCanvas.smsText);
						}
						return;
					}
					case 4: {
						// Adding a phone contact takes the number first (kept in smsText), then
						// the display name.
						if (this.textBox.getString().length() > 0) {
							this.trimTrailingNull();
							MainCanvas.smsText = this.textBox.getString();
							MainCanvas.pendingType = 5;
							this.openTextBox("Display Ngaran", "", 320, 0);
						}
						return;
					}
					case 5: {
						// With more than one group, a picker decides where the contact goes;
						// otherwise the first group is used.
						if (this.buildContactMenu("Tamba ke Group", this.menuState) > 1) {
							this.menuState = 8;
							break;
						}
						this.showInfo("Tambah Kontak", 0, "Memperoses...");
						this.network.addContact(this.textBox.getString(), MainCanvas.smsText, null, null, null, null, this.addMenu.getValue(0), false);
						return;
					}
					case 6:
					case 8:
					case 9:
					case 11:
					case 15:
					case 24:
					case 25:
					case 27: {
						// Ordinary form fields are written back into the selected session item;
						// username fields are lowercased.
						if (this.textBox.getTitle().equals("Username")) {
							this.session.setValue(this.session.selectedIndex, this.textBox.getString().toLowerCase());
							break;
						}
						this.trimTrailingNull();
						this.session.setValue(this.session.selectedIndex, this.textBox.getString());
						break;
					}
					case 7: {
						// Blank messages leave the text box open. Otherwise the message is echoed
						// locally first and then routed: to a room by room id, to a known contact
						// by the name for the chat's protocol, or else by the partner's name on it.
						final String message = this.textBox.getString().trim();
						if (message.length() > 0) {
							// The navigator is locked so the active session cannot change while
							// the message is added and sent.
							synchronized (this.navigator) {
								final Session chat = this.navigator.getSession(this.navigator.activeIndex);
								chat.addMessage(0, AccountStore.credentials[0], message);
								if (chat.roomId != null) {
									this.network.sendRoomMessage((short) chat.protocol, chat.roomId, message, chat.type);
								} else if (chat.contactId() != -1) {
									String recipient = null;
									switch (chat.protocol) {
										case 1: {
											recipient = chat.getUsername();
											break;
										}
										case 4: {
											recipient = chat.getMsnName();
											break;
										}
										case 5: {
											recipient = chat.getAimName();
											break;
										}
										case 6: {
											recipient = chat.getYahooName();
											break;
										}
									}
									this.network.sendMessage((short) chat.protocol, recipient, chat.contactId(), message);
								} else if (chat.partnerName() != null) {
									this.network.sendMessage((short) chat.protocol, chat.partnerName(), -1, message);
								}
							}
							MainCanvas.screenId = 6;
							break;
						}
						return;
					}
					case 13: {
						if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
							this.showInfo("Aktivat akun", 0, "Memperoses...");
							this.network.sendRequest((short) 204, this.textBox.getString());
						}
						break;
					}
					case 31: {
						// The network is picked by the selected item's label; an unrecognised
						// label sends nothing.
						if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
							if (this.session.getLabel(this.session.selectedIndex).equals("MSN")) {
								this.showInfo("Tambah Kontak", 0, "Memperoses...");
								this.network.addContact(null, null, null, null, this.textBox.getString().trim(), null, -1, false);
							} else if (this.session.getLabel(this.session.selectedIndex).equals("Yahoo!")) {
								this.showInfo("Tambah Kontak", 0, "Memperoses...");
								this.network.addContact(null, null, null, null, null, this.textBox.getString().trim(), -1, false);
							} else {
								if (!this.session.getLabel(this.session.selectedIndex).equals("AIM")) {
									return;
								}
								this.showInfo("Tambah Kontak", 0, "Memperoses...");
								this.network.addContact(null, null, null, this.textBox.getString().trim(), null, null, -1, false);
							}
						}
						return;
					}
					case 50: {
						// Generic edits store text as typed, except that username fields are
						// lowercased.
						if (!this.session.getLabel(this.session.selectedIndex).equals("mig33 Username") && !this.session.getLabel(this.session.selectedIndex).equals("Recipient username")) {
							this.session.setValue(this.session.selectedIndex, this.textBox.getString());
							break;
						}
						this.session.setValue(this.session.selectedIndex, this.textBox.getString().toLowerCase());
						break;
					}
				}
				this.display.setCurrent(this);
				this.repaint();
				return;
			}
			// Next on a form either follows a button item or validates and submits the whole form.
			switch (MainCanvas.screenId) {
				case 3:
				case 4:
				case 5:
				case 9:
				case 11:
				case 13:
				case 14:
				case 15:
				case 17:
				case 22:
				case 23:
				case 25:
				case 27:
				case 29:
				case 30:
				case 34:
				case 38:
				case 40:
				case 41: {
					// A fresh error overlay with parentState 0 receives any validation message
					// below.
					this.errorMenu = new Menu(this, 21, "Error", 0);
					// Help buttons request a topic number that depends on the screen.
					if (this.session.getLabel(this.session.selectedIndex).compareTo("Help?") == 0) {
						if (MainCanvas.screenId == 17) {
							this.showInfo("Lakukan Panggilan", 0, "Retrieving help...");
							this.network.requestHelp(4);
						} else if (MainCanvas.screenId == 30) {
							this.showInfo("Pendaftaran", 0, "Retrieving help...");
							this.network.requestHelp(5);
						} else if (MainCanvas.screenId == 11) {
							this.showInfo("Ulah Room", 0, "Retrieving help...");
							this.network.requestHelp(2);
						} else if (MainCanvas.screenId == 34) {
							this.showInfo("Cari Room", 0, "Retrieving help...");
							this.network.requestHelp(1);
						} else if (MainCanvas.screenId == 27) {
							this.showInfo("Voucher/Prepaid Card", 0, "Retrieving help...");
							this.network.requestHelp(6);
						} else if (MainCanvas.screenId == 38) {
							this.showInfo("Transfer keredit", 0, "Retrieving help...");
							this.network.requestHelp(17);
						} else if (MainCanvas.screenId == 29) {
							this.showInfo("Kartu keredit", 0, "Retrieving help...");
							this.network.requestHelp(3);
						}
					} else if (this.session.getLabel(this.session.selectedIndex).equals("mig33")) {
						MainCanvas.screenId = 4;
					} else {
						if (this.session.getLabel(this.session.selectedIndex).equals("Nomor HP") && this.session.getItemType(this.session.selectedIndex) == 5) {
							MainCanvas.pendingType = 4;
							this.openTextBox("Nomor HP", "", 320, 3);
							return;
						}
						if (this.session.getLabel(this.session.selectedIndex).equals("MSN")) {
							MainCanvas.pendingType = 31;
							this.openTextBox("MSN Username", "", 320, 0);
							return;
						}
						if (this.session.getLabel(this.session.selectedIndex).equals("AIM")) {
							MainCanvas.pendingType = 31;
							this.openTextBox("AIM Username", "", 320, 0);
							return;
						}
						if (this.session.getLabel(this.session.selectedIndex).equals("Yahoo!") && MainCanvas.screenId == 3) {
							MainCanvas.pendingType = 31;
							this.openTextBox("Yahoo! ID", "", 320, 0);
							return;
						}
						// Choosing the connection type from a form sets chatLoginPending, so
						// screen 42 is rebuilt with its Back-enabled title.
						if (this.session.getLabel(this.session.selectedIndex).equals("Koneksi Tipe")) {
							MainCanvas.chatLoginPending = true;
							MainCanvas.screenId = 42;
							this.repaint();
							return;
						}
						if (this.session.getLabel(this.session.selectedIndex).equals("Masukakan Kode")) {
							MainCanvas.pendingType = 13;
							this.openTextBox("Masukakan Kode", "", 320, 2);
							return;
						}
						if (this.session.getLabel(this.session.selectedIndex).equals("Kirim beasa Kode")) {
							MainCanvas.screenId = 40;
						} else if (this.session.getLabel(this.session.selectedIndex).equals("Ingatakan aku kaina")) {
							if (!MainCanvas.needAuth) {
								this.checkConnection(2);
							} else {
								MainCanvas.needAuth = false;
								MainCanvas.screenId = 10;
							}
						} else if (this.session.getLabel(this.session.selectedIndex).equals("Kada ingat Password")) {
							MainCanvas.screenId = 14;
						} else if (this.session.getLabel(this.session.selectedIndex).equals("Kartu keredit")) {
							MainCanvas.screenId = 29;
						} else if (this.session.getLabel(this.session.selectedIndex).equals("Voucher/Prepaid Card")) {
							MainCanvas.screenId = 27;
						} else if (this.session.getLabel(this.session.selectedIndex).equals("Daftar")) {
							MainCanvas.screenId = 30;
						} else if (!this.session.getLabel(this.session.selectedIndex).equals("Kirim duit")) {
							boolean valid = true;
							boolean shareMobile = false;
							String username = null;
							String password = null;
							String mobile = null;
							String destination = null;
							String sourceNumber = null;
							String cardNumber = null;
							String expiry = null;
							String cvn = null;
							String newPassword = null;
							String roomName = null;
							String mig33Username = null;
							String displayName = null;
							String msnName = null;
							String number = null;
							String amount = null;
							String yahooId = null;
							String server = null;
							String port = null;
							String aimName = null;
							// Walks every item: type 0 is text, 1 is password and 6 is a checkbox.
							// The first missing required field sets the message "<label> ini
							// wajib" and stops the walk. Some fields are optional only on the
							// details form 9.
							for (int l = 0; l < this.session.itemCount(); ++l) {
								final String label = this.session.getLabel(l);
								final String value = this.session.getValue(l);
								final boolean hasValue = value != null && value.length() > 0;
								if (this.session.getItemType(l) == 0) {
									if (label.equals("Username") || label.equals("Recipient username")) {
										if (!hasValue) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
										username = value;
										// On the login form the Username value is also what login
										// sends.
										if (MainCanvas.screenId == 15) {
											mig33Username = value;
										}
									} else if (label.equals("Display Ngaran") || label.equals("Ngaran Kartu") || label.equals("Ngaran ikam")) {
										if (!hasValue) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
										displayName = value;
									} else if (label.equals("mig33 Username")) {
										if (hasValue) {
											mig33Username = value;
										} else if (MainCanvas.screenId != 9) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
									} else if (label.equals(MainCanvas.AMOUNT_LABEL)) {
										if (hasValue) {
											amount = value;
										} else if (MainCanvas.screenId != 9) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
									} else if (label.equals("Penerima Nomor")) {
										if (hasValue) {
											number = value;
										} else if (MainCanvas.screenId != 9) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
									} else if (label.equals("MSN Username")) {
										if (hasValue) {
											msnName = value;
										}
									} else if (label.equals("AIM Username")) {
										if (hasValue) {
											aimName = value;
										}
									} else if (label.equals("Yahoo! ID")) {
										if (hasValue) {
											yahooId = value;
										}
									} else if (label.equals("Password")) {
										if (!hasValue) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
										password = value;
									} else if (label.equals("Nomor HP")) {
										if (hasValue) {
											mobile = value;
										} else if (MainCanvas.screenId != 9) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
									} else if (label.equals("Destination Number")) {
										if (!hasValue) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
										destination = value;
									} else if (label.equals("Nomor Asli")) {
										if (!hasValue) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
										sourceNumber = value;
									} else if (label.equals("Nomor Kartu Keredit")) {
										if (!hasValue) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
										cardNumber = value;
									} else if (label.equals("Expiry Date (MMYY)")) {
										if (!hasValue) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
										expiry = value;
									} else if (label.equals("Verification N0. (CVN)")) {
										if (!hasValue) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
										cvn = value;
									} else if (label.equals("Password Hanyar")) {
										if (!hasValue) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
										newPassword = value;
									} else if (!label.equals("Ngaran Room") && !label.equals("Ngaran room hanyar")) {
										if (label.equals("Nomor")) {
											if (!hasValue) {
												valid = false;
												this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
												break;
											}
											number = value;
										} else if (label.equals("Server")) {
											if (!hasValue) {
												valid = false;
												this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
												break;
											}
											server = value;
										} else if (label.equals("Port")) {
											if (!hasValue) {
												valid = false;
												this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
												break;
											}
											port = value;
										}
									} else {
										if (!hasValue) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
										roomName = value;
									}
								} else if (this.session.getItemType(l) == 1) {
									if (label.equals("Password")) {
										if (!hasValue) {
											valid = false;
											this.errorMenu.setMessage(new StringBuffer(String.valueOf(label)).append(" ini wajib").toString());
											break;
										}
										password = value;
										if (MainCanvas.screenId == 15) {
											password = value.toString();
										}
									}
								} else if (this.session.getItemType(l) == 6) {
									// The terms checkbox must be ticked; other checkboxes are
									// saved as soon as they are visited, even if validation later
									// fails.
									if (value.equals("TC")) {
										if (!this.session.isChecked(l)) {
											valid = false;
											this.errorMenu.setMessage("You must agree to the terms and conditions.");
											break;
										}
									} else if (value.equals("Share Mobile")) {
										shareMobile = this.session.isChecked(l);
									} else if (value.equals("Simpan Password")) {
										writeSetting(1, this.session.isChecked(l) ? 1 : 0);
										this.settingsMenu.setItem(0, -1, "Simpan Password", (byte) 1, (readSetting(1) == 1) ? "ON" : "OFF", -1);
									} else {
										// A checkbox label maps to a setting key: the three
										// network labels to 4, 5 and 7, and any other label to 6,
										// which also updates hideOffline.
										writeSetting(label.equals("MSN") ? 4 : (label.equals("Yahoo!") ? 5 : (label.equals("AIM") ? 7 : 6)), this.session.isChecked(l) ? 1 : 0);
										if (label.equals("Tampaiakan kontak offline")) {
											MainCanvas.hideOffline = this.session.isChecked(l);
										}
									}
								}
							}
							if (valid) {
								switch (MainCanvas.screenId) {
									case 4: {
										// The username and share flag are parked in smsText and
										// needAuth so Finish on the group picker can send them.
										MainCanvas.smsText = mig33Username;
										MainCanvas.needAuth = shareMobile;
										if (this.buildContactMenu("Tamba ke Group", this.menuState) > 1) {
											this.menuState = 8;
											this.repaint();
											break;
										}
										this.showInfo("Tambah Kontak", 0, "Memperoses...");
										this.network.addContact(null, null, mig33Username, null, null, null, this.addMenu.getValue(0), shareMobile);
										break;
									}
									case 5: {
										this.showInfo("Ubah password", 0, "Mengbah Password...");
										this.network.changePassword(password, newPassword);
										break;
									}
									case 9: {
										this.showInfo("Update Details", 0, "Memperoses...");
										this.network.updateContact(displayName, mobile, mig33Username, msnName, yahooId, aimName, this.selectedContact.id, this.selectedContact.groupId);
										break;
									}
									case 11: {
										this.showInfo("Ulah Room", 0, "Memperoses...");
										this.network.sendRequest((short) 705, roomName);
										break;
									}
									case 13: {
										// Manual setup switches to TCP with the typed server and
										// port, then tests the connection with request 2.
										Main.connectionType = Main.TCP;
										NetConfig.server = server;
										NetConfig.port = port;
										this.showInfo("Ping", 0, "Mantest Koneksi...");
										this.network.sendRequest((short) 2);
										break;
									}
									case 14: {
										this.showInfo("Kada ingat Password", 0, "Requesting Info...");
										this.network.requestPassword(mobile);
										break;
									}
									case 15: {
										this.showInfo("Masuk", 0, "Menghubungakan...");
										this.network.login(mig33Username, password);
										break;
									}
									case 17: {
										this.showInfo("Lakukan Panggilan", 0, "Retrieving Info...");
										this.network.requestCall(sourceNumber, destination, 1);
										break;
									}
									case 22: {
										if (this.imRequest == null) {
											this.imRequest = new ImRequest((short) 906);
										}
										if (this.networkType == 85) {
											this.showInfo("MSN Setup", this.menuState, "Memperoses...");
											this.imRequest.add(new Attribute(15, username));
											this.imRequest.add(new Attribute(16, password));
											this.imRequest.add(new Attribute(17, (byte) 0));
										} else if (this.networkType == 86) {
											this.showInfo("Yahoo! Setup", this.menuState, "Memperoses...");
											this.imRequest.add(new Attribute(18, username));
											this.imRequest.add(new Attribute(19, password));
											this.imRequest.add(new Attribute(20, (byte) 0));
										} else if (this.networkType == 87) {
											this.showInfo("AIM Setup", this.menuState, "Memperoses...");
											this.imRequest.add(new Attribute(21, username));
											this.imRequest.add(new Attribute(22, password));
											this.imRequest.add(new Attribute(23, (byte) 0));
										}
										this.network.sendImDetails();
										break;
									}
									case 23: {
										this.showInfo("Bawai Kawan", 0, "Memperoses...");
										this.network.inviteFriend(mobile, displayName);
										break;
									}
									case 27: {
										this.showInfo("Voucher/Prepaid Card", 0, "Memperoses...");
										this.network.recharge(5, null, null, null, null, null, null, number);
										break;
									}
									case 29: {
										// A card recharge takes two passes. The first takes the
										// amount from the selected button's label and asks for
										// confirmation; the confirmed pass (pendingType 45)
										// recomputes it from the same selection and sends it. For
										// example, "Recharge AUD$20" gives cents "2000", and the
										// prompt shows 2000/100 = 20.
										String cents = "";
										if (this.session.getLabel(this.session.selectedIndex).equals("Recharge AUD$10")) {
											cents = "1000";
										} else if (this.session.getLabel(this.session.selectedIndex).equals("Recharge AUD$20")) {
											cents = "2000";
										} else if (this.session.getLabel(this.session.selectedIndex).equals("Recharge AUD$50")) {
											cents = "5000";
										}
										if (MainCanvas.pendingType == 45) {
											this.showInfo("Recharge", 0, "Memperoses...");
											this.network.recharge(3, cardNumber, expiry, cents, cvn, displayName, null, null);
											break;
										}
										MainCanvas.pendingType = 45;
										this.confirmMenu = new Menu(this, 22, "Komfirmasi", 0);
										this.confirmMenu.setMessage(new StringBuffer("You are about to recharge AUD$").append(Integer.parseInt(cents) / 100).append(" through credit card.").toString());
										this.menuState = 22;
										break;
									}
									case 30: {
										this.showInfo("Pendaftaran", 0, "Mendaftarkan User...");
										this.network.register(username, password, mobile);
										break;
									}
									case 34: {
										this.currentMenu = null;
										this.chatRoomQuery = roomName;
										this.showInfo("Cari Room", 0, "Retrieving Info...");
										this.network.requestChatRooms(roomName, -1, null);
										break;
									}
									case 38: {
										// Amounts are typed in whole units and sent times 100. The
										// first pass sends mode 1 to get a confirmation and sets
										// pendingType 46; the confirmed pass sends mode 2.
										if (MainCanvas.pendingType == 46) {
											this.showInfo("Transfer keredit", 0, "sedang mentransfer keredit...");
											this.network.transferCredit(username, Integer.parseInt(amount) * 100, 2);
											break;
										}
										MainCanvas.pendingType = 46;
										this.showInfo("Transfer keredit", 0, "Acquiring confirmation...");
										this.network.transferCredit(username, Integer.parseInt(amount) * 100, 1);
										break;
									}
									case 40: {
										this.showInfo("Kirim beasa Kode", 0, "Memperoses...");
										this.network.sendRequest((short) 205, mobile);
										break;
									}
								}
							} else {
								// A failed validation shows the error overlay prepared above.
								this.menuState = 21;
							}
						} else {
							this.showInfo("Recharge", 0, "Retrieving help...");
							this.network.requestHelp(16);
						}
					}
					this.repaint();
					return;
				}
				case 8: {
					// Accepting reads two checkboxes: "Tambah ke daftar kontak" into needAuth and
					// "Share Mobile" into needShare. The contact goes into the picked group, or
					// into the first group when only one exists.
					if (this.secondaryScreen.getLabel(this.secondaryScreen.selectedIndex).equals("Ijinkan")) {
						MainCanvas.needAuth = true;
						MainCanvas.needShare = true;
						int j = 0;
						while (j < this.secondaryScreen.itemCount()) {
							if (this.secondaryScreen.getItemType(j) == 6) {
								if (this.secondaryScreen.getValue(j).equals("Tambah ke daftar kontak")) {
									if (!this.secondaryScreen.isChecked(j)) {
										MainCanvas.needAuth = false;
									}
								} else if (this.secondaryScreen.getValue(j).equals("Share Mobile") && !this.secondaryScreen.isChecked(j)) {
									MainCanvas.needShare = false;
								}
							}
							++j;
						}
						if (this.buildContactMenu("Tamba ke Group", this.menuState) > 1) {
							this.menuState = 8;
							this.display.setCurrent(this);
							this.repaint();
							return;
						}
						this.showInfo("Terima Kontak", 0, "Memperoses...");
						this.network.acceptContact(this.pendingRequests.firstElement().toString(), MainCanvas.needAuth, MainCanvas.needShare, this.addMenu.getValue(0));
						return;
					}
					if (this.secondaryScreen.getLabel(this.secondaryScreen.selectedIndex).equals("Tolak")) {
						this.showInfo("Permintaan Kontak", 0, "Memperoses...");
						// Rejecting sends request 414 for the head of the request queue.
						this.network.sendRequest((short) 414, this.pendingRequests.firstElement().toString());
						return;
					}
					return;
				}
				case 20: {
					// Any button other than "Isi Ulang" leads to the transfer form 38.
					MainCanvas.screenId = (this.session.getLabel(this.session.selectedIndex).equals("Isi Ulang") ? 25 : 38);
					this.repaint();
					return;
				}
				case 42: {
					if (this.session.getLabel(this.session.selectedIndex).equals("Manual")) {
						MainCanvas.screenId = 13;
						this.repaint();
						return;
					}
					// Only HTTP is saved as the connection preference; TCP is used for this
					// session without being written.
					if (this.session.getLabel(this.session.selectedIndex).equals("HTTP")) {
						Main.connectionType = Main.HTTP;
						writeSetting(10, Main.connectionType);
					} else {
						Main.connectionType = Main.TCP;
					}
					this.showInfo("Koneksi", 0, "Koneksi ke server...");
					this.network.sendRequest((short) 2);
					return;
				}
				case 43: {
					if (this.session.getLabel(this.session.selectedIndex).equals("Masuk")) {
						MainCanvas.screenId = 15;
					} else if (this.session.getLabel(this.session.selectedIndex).equals("Pendaftaran")) {
						MainCanvas.screenId = 30;
					}
					this.repaint();
					return;
				}
				default: {
					return;
				}
			}
		}
		if (command == this.finishCommand) {
			// Finish commits the group picker according to the screen. On 3 it adds a phone
			// contact, with the text box still holding the display name; on 10 it moves
			// selectedContact; on 4 it adds by username using smsText and needAuth; on 8 it
			// accepts the queued request.
			if (MainCanvas.screenId == 3) {
				if (this.session.getLabel(this.session.selectedIndex).equals("Nomor HP")) {
					this.showInfo("Tambah Kontak", 8, "Memperoses...");
					this.network.addContact(this.textBox.getString(), MainCanvas.smsText, null, null, null, null, this.addMenu.getValue(this.addMenu.selectedIndex), false);
				}
			} else if (MainCanvas.screenId == 10) {
				this.showInfo("Pindah ke Group", 8, "Memperoses...");
				this.network.moveContact(this.selectedContact.id, this.addMenu.getValue(this.addMenu.selectedIndex));
			} else if (MainCanvas.screenId == 4) {
				this.showInfo("Tambah Kontak", 0, "Memperoses...");
				this.network.addContact(null, null, MainCanvas.smsText, null, null, null, this.addMenu.getValue(this.addMenu.selectedIndex), MainCanvas.needAuth);
			} else if (MainCanvas.screenId == 8) {
				this.showInfo("Terima Kontak", 0, "Memperoses...");
				this.network.acceptContact(this.pendingRequests.firstElement().toString(), MainCanvas.needAuth, MainCanvas.needShare, this.addMenu.getValue(this.addMenu.selectedIndex));
			}
			return;
		}
		if (command == this.editCommand) {
			// pendingType 50 is the default for edits; a few forms replace it so that their Next
			// handling applies.
			MainCanvas.pendingType = 50;
			switch (MainCanvas.screenId) {
				case 4:
				case 9:
				case 15:
				case 22:
				case 30: {
					// Text and password items open a text box holding the current value;
					// checkboxes toggle in place. Constraint 3 is PHONENUMBER for "Nomor HP", and
					// 65536 is the PASSWORD flag for "Password" on every form except registration.
					if (this.session.getItemType(this.session.selectedIndex) == 0 || this.session.getItemType(this.session.selectedIndex) == 1) {
						if (MainCanvas.screenId == 9) {
							MainCanvas.pendingType = 11;
						} else if (MainCanvas.screenId == 15) {
							MainCanvas.pendingType = 9;
						} else if (MainCanvas.screenId == 22) {
							MainCanvas.pendingType = 25;
						}
						this.openTextBox(this.session.getLabel(this.session.selectedIndex), (this.session.getValue(this.session.selectedIndex) != null) ? this.session.getValue(this.session.selectedIndex) : "", 320, this.session.getLabel(this.session.selectedIndex).equals("Nomor HP") ? 3 : ((this.session.getLabel(this.session.selectedIndex).equals("Password") && MainCanvas.screenId != 30) ? 65536 : 0));
						return;
					}
					if (this.session.getItemType(this.session.selectedIndex) == 6) {
						this.session.setChecked(this.session.selectedIndex, !this.session.isChecked(this.session.selectedIndex));
						this.repaint();
					}
					return;
				}
				case 8: {
					this.secondaryScreen.setChecked(this.secondaryScreen.selectedIndex, !this.secondaryScreen.isChecked(this.secondaryScreen.selectedIndex));
					this.repaint();
					return;
				}
				default: {
					// Other forms edit through pendingType 27 unless a screen below overrides it.
					// Constraint 3 (PHONENUMBER) applies to phone fields, and 2 (NUMERIC) to card
					// details other than name and number, to transfer fields other than the
					// recipient, and to the Port field.
					MainCanvas.pendingType = 27;
					int constraints = 0;
					if (MainCanvas.screenId == 23) {
						if (this.session.getLabel(this.session.selectedIndex).equals("Nomor HP")) {
							constraints = 3;
						}
					} else if (MainCanvas.screenId == 17) {
						MainCanvas.pendingType = 6;
						constraints = 3;
					} else if (MainCanvas.screenId == 29) {
						if (!this.session.getLabel(this.session.selectedIndex).equals("Ngaran Kartu") && !this.session.getLabel(this.session.selectedIndex).equals("Nomor Kartu Keredit")) {
							constraints = 2;
						}
					} else if (MainCanvas.screenId == 40) {
						MainCanvas.pendingType = 15;
						constraints = 3;
					} else if (MainCanvas.screenId == 14) {
						MainCanvas.pendingType = 24;
						constraints = 3;
					} else if (MainCanvas.screenId == 38 ? !this.session.getLabel(this.session.selectedIndex).equals("Recipient username") : (MainCanvas.screenId == 13 && this.session.getLabel(this.session.selectedIndex).equals("Port"))) {
						constraints = 2;
					}
					this.openTextBox(this.session.getLabel(this.session.selectedIndex), (this.session.getValue(this.session.selectedIndex) != null) ? this.session.getValue(this.session.selectedIndex) : "", 320, constraints);
					return;
				}
			}
		}
		if (command == this.exitCommand) {
			// Outside the login and connection screens, Exit logs out through the server; on those
			// screens it ends the MIDlet.
			if (MainCanvas.screenId != 15 && MainCanvas.screenId != 42) {
				this.showInfo("Keluar", 0, "Logging Out...");
				this.network.sendRequest((short) 300);
				return;
			}
			this.midlet.exit();
		}
	}

	private void openTextBox(final String title, final String text, final int maxSize, final int constraints) {
		// A new TextBox is created each time, so no earlier text or commands carry over; Next
		// becomes the FIRE default.
		this.textBox = new TextBox(title, text, maxSize, constraints);
		this.textBox.setCommandListener(this);
		this.textBox.removeCommand(this.editCommand);
		this.textBox.removeCommand(this.finishCommand);
		this.textBox.removeCommand(this.sendCommand);
		this.textBox.addCommand(this.nextCommand);
		this.textBox.addCommand(this.backCommand);
		this.display.setCurrent(this.textBox);
		this.defaultCommand = this.nextCommand;
	}

	public final void keyPressed(final int keyCode) {
		// MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE; any other key falls through to
		// the digit shortcuts.
		final int gameAction = this.getGameAction(keyCode);
		switch (gameAction) {
			case 1: {
				// With an overlay open, UP moves its selection instead of the screen underneath.
				if (this.menuState > 0) {
					this.currentMenuOrNull().moveUp();
					break;
				}
				switch (MainCanvas.screenId) {
					case 1:
					case 12:
					case 18:
					case 26:
					case 35:
					case 36:
					case 37:
					case 39: {
						this.secondaryScreen.scrollUp();
						this.repaint();
						return;
					}
					case 6: {
						// Only the content area is repainted, and only when the chat actually
						// scrolled.
						if (this.navigator.getSession(this.navigator.activeIndex).scrollUp()) {
							this.repaint(0, MainCanvas.titleHeight, MainCanvas.width, MainCanvas.height - MainCanvas.titleHeight);
						}
						return;
					}
					case 10: {
						this.contactList.moveUp();
						this.repaint(0, MainCanvas.titleHeight, MainCanvas.width, MainCanvas.height - MainCanvas.titleHeight);
						return;
					}
					// Forms move to the previous item; page 8 uses secondaryScreen.
					default: {
						(MainCanvas.screenId == 8 ? this.secondaryScreen : this.session).previousItem();
						this.repaint();
						return;
					}
				}
			}
			case 2: {
				// LEFT and RIGHT switch between chats only with no overlay, on the contact list or
				// in a chat.
				if (this.menuState == 0 && (MainCanvas.screenId == 10 || MainCanvas.screenId == 6)) {
					this.navigator.switchChat(1);
					break;
				}
				return;
			}
			case 5: {
				if (this.menuState == 0 && (MainCanvas.screenId == 10 || MainCanvas.screenId == 6)) {
					this.navigator.switchChat(2);
					break;
				}
				return;
			}
			case 6: {
				// DOWN mirrors UP.
				if (this.menuState > 0) {
					this.currentMenuOrNull().moveDown();
					break;
				}
				switch (MainCanvas.screenId) {
					case 1:
					case 12:
					case 18:
					case 26:
					case 35:
					case 36:
					case 37:
					case 39: {
						this.secondaryScreen.scrollDown();
						this.repaint();
						return;
					}
					case 6: {
						if (this.navigator.getSession(this.navigator.activeIndex).scrollDown()) {
							this.repaint(0, MainCanvas.titleHeight, MainCanvas.width, MainCanvas.height - MainCanvas.titleHeight);
						}
						return;
					}
					case 10: {
						this.contactList.moveDown();
						this.repaint(0, MainCanvas.titleHeight, MainCanvas.width, MainCanvas.height - MainCanvas.titleHeight);
						return;
					}
					default: {
						(MainCanvas.screenId == 8 ? this.secondaryScreen : this.session).nextItem();
						this.repaint();
						return;
					}
				}
			}
			case 8: {
				// FIRE on the contact list opens the entry's context menu and then runs the menu
				// and select commands, so the item the freshly reset menu selects is performed at
				// once. Elsewhere FIRE runs defaultCommand.
				if (MainCanvas.screenId == 10 && this.menuState == 0) {
					final Contact entry = ContactList.getEntry(ContactList.getSelectedIndex());
					if (entry.kind == 3) {
						this.menuState = 10;
						this.chatRoomMenu.reset();
					} else if (entry.kind == 1) {
						this.menuState = 1;
						this.mainMenu.reset();
					} else if (entry.kind == 0) {
						this.menuState = 2;
						this.groupMenu.reset();
					}
					this.commandAction(this.menuCommand, this);
					this.commandAction(this.selectCommand, this);
					return;
				}
				if (this.defaultCommand != null) {
					this.commandAction(this.defaultCommand, this);
				}
				return;
			}
			default: {
				// On the contact list, digit key codes 51, 57, 49 and 55 (keys 3, 9, 1, 7) page
				// up, page down, jump to the top and jump to the bottom.
				if (this.menuState == 0 && MainCanvas.screenId == 10) {
					if (keyCode == 51) {
						this.contactList.pageUp();
						break;
					}
					if (keyCode == 57) {
						this.contactList.pageDown();
						break;
					}
					if (keyCode == 49) {
						this.contactList.jumpToTop();
						break;
					}
					if (keyCode == 55) {
						this.contactList.jumpToBottom();
					}
					break;
				}
				return;
			}
		}
		this.repaint();
	}

	private Menu currentMenuOrNull() {
		// States 3, 1, 2, 8, 10, 21, 20, 22 and 23 have fixed menus; every other nonzero state
		// shows currentMenu.
		if (this.menuState == 0) {
			return null;
		}
		if (this.menuState == 3) {
			return this.settingsMenu;
		}
		if (this.menuState == 1) {
			return this.mainMenu;
		}
		if (this.menuState == 2) {
			return this.groupMenu;
		}
		if (this.menuState == 8) {
			return this.addMenu;
		}
		if (this.menuState == 10) {
			return this.chatRoomMenu;
		}
		if (this.menuState == 21) {
			return this.errorMenu;
		}
		if (this.menuState == 20) {
			return this.alertMenu;
		}
		if (this.menuState == 22) {
			return this.confirmMenu;
		}
		if (this.menuState == 23) {
			return this.infoMenu;
		}
		return this.currentMenu;
	}

	/**
	 * Draws four black rows starting at (x, y), each one pixel lower, starting one pixel further
	 * left and two pixels wider. For example, rows span x..x+1, x-1..x+2, x-2..x+3 and x-3..x+4.
	 */
	public static void drawArrowUp(final Graphics graphics, int x, int y) {
		graphics.setColor(0, 0, 0);
		for (int i = 0; i < 4; ++i) {
			graphics.drawLine(x, y, x + 1 + 2 * i, y);
			--x;
			++y;
		}
	}

	/**
	 * Draws four black rows that narrow by two pixels per row while shifting right by one. For
	 * example, rows span x..x+7, x+1..x+6, x+2..x+5 and x+3..x+4.
	 */
	public static void drawArrowDown(final Graphics graphics, int x, int y) {
		graphics.setColor(0, 0, 0);
		for (int i = 3; i >= 0; --i) {
			graphics.drawLine(x, y, x + 1 + 2 * i, y);
			++x;
			++y;
		}
	}

	// blinks the busy indicator in the title bar while work is pending
	public final void run() {
		// Never exits. While busy it toggles cursorBlink every 750 ms and repaints only the title
		// strip; while idle it waits up to 30 seconds, or until incBusy notifies.
		while (true) {
			if (this.busy) {
				this.cursorBlink = !this.cursorBlink;
				this.repaint(0, 0, MainCanvas.width, MainCanvas.titleHeight);
				try {
					Thread.sleep(750L);
				} catch (Exception ex) {
				}
			} else {
				// wait needs this object's monitor, which is the same lock incBusy holds when it
				// calls notify.
				synchronized (this) {
					try {
						this.wait(30000L);
					} catch (Exception ex) {
					}
				}
			}
		}
	}

}
