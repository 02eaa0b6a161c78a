/*
 * The network worker. Every request the screens make is queued here as an ImRequest and sent by
 * this thread, over a socket:// connection or as http:// POSTs as Main.connectionType says; both
 * carry the same packets. Each request gets one reply from the server (type 1 OK or 0 ERROR),
 * preceded by any list entries (type 1011) and pushes it caused. The reply is handed to the UI
 * here: it closes the progress overlay and opens whatever screen or popup the flow goes on to.
 * While logged in, the thread also takes the server's pushes (contacts, presence, messages,
 * requests, info texts, the end of the session): it reads the socket, or polls over HTTP. The
 * stored login (username and password) lives in the "Akun" record store.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;

public final class AccountStore extends Thread {
	/**
	 * Username and password of the last successful login; the password is kept only when
	 * "Simpan Password" is on, and is "" otherwise.
	 */
	public static String[] credentials = new String[2];
	private MainCanvas canvas;
	private ContactList contactList;
	private ColorUtil navigator;
	// requests waiting to be sent, oldest first
	private Vector outgoing = new Vector();
	private volatile ImRequest current = null;
	private boolean cancelled = false;
	// list entries (type 1011) that arrived before the current reply
	private Vector items = new Vector();
	private boolean loggedIn = false;
	private StreamConnection socket = null;
	private DataOutputStream out = null;
	// set by the socket reader when the reply to the request in flight has been handled
	private boolean replied = false;
	// the address the open socket belongs to, so a changed server opens a new one
	private String socketUrl = null;
	// identifies this client to the server across HTTP exchanges
	private String sessionKey;

	public AccountStore(final MainCanvas canvas, final Main midlet, final ContactList contactList, final ColorUtil navigator) {
		this.canvas = canvas;
		this.contactList = contactList;
		this.navigator = navigator;
		this.sessionKey = new StringBuffer().append(System.currentTimeMillis()).append(Math.abs(new Random().nextInt())).toString();
	}

	/**
	 * Fills credentials from the "Akun" store; false when no login has been stored yet.
	 */
	public static boolean loadCredentials() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Akun", false);
			if (store.getNumRecords() < 2) {
				return false;
			}
			AccountStore.credentials[0] = new String(store.getRecord(1));
			final byte[] password = store.getRecord(2);
			AccountStore.credentials[1] = (password == null) ? "" : new String(password);
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			MainCanvas.closeStore(store);
		}
	}

	private static void saveCredentials() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Akun", true);
			for (int i = 0; i < 2; ++i) {
				final byte[] bytes = AccountStore.credentials[i].getBytes();
				if (store.getNumRecords() <= i) {
					store.addRecord(bytes, 0, bytes.length);
				} else {
					store.setRecord(i + 1, bytes, 0, bytes.length);
				}
			}
		} catch (Exception ex) {
		} finally {
			MainCanvas.closeStore(store);
		}
	}

	public final void run() {
		while (true) {
			ImRequest request = null;
			synchronized (this) {
				if (this.outgoing.isEmpty()) {
					// Idle: wait for a request; over HTTP a login also polls for pushes every two
					// seconds, while the socket's pushes come through its reader.
					try {
						this.wait((this.loggedIn && Main.connectionType == Main.HTTP) ? 2000L : 0L);
					} catch (InterruptedException ex) {
					}
				}
				if (!this.outgoing.isEmpty()) {
					request = (ImRequest) this.outgoing.elementAt(0);
					this.outgoing.removeElementAt(0);
					this.current = request;
					this.cancelled = false;
				}
			}
			if (request == null && !(this.loggedIn && Main.connectionType == Main.HTTP)) {
				continue;
			}
			try {
				if (Main.connectionType == Main.HTTP) {
					this.exchangeHttp(request);
				} else {
					this.exchangeSocket(request);
				}
			} catch (Exception ex) {
				this.closeSocket();
				this.failed(request);
			}
			this.current = null;
		}
	}

	private String address() {
		return new StringBuffer("//").append(NetConfig.server).append(":").append(NetConfig.port).toString();
	}

	private void exchangeSocket(final ImRequest request) throws IOException {
		final String url = "socket:".concat(this.address());
		if (this.socket == null || !url.equals(this.socketUrl)) {
			this.closeSocket();
			this.socket = (StreamConnection) Connector.open(url);
			this.socketUrl = url;
			this.out = this.socket.openDataOutputStream();
			new Thread(new SocketReader(this.socket, this.socket.openDataInputStream())).start();
		}
		// Pushes arrive through the reader; a request waits here until the reader has its reply.
		if (request != null) {
			synchronized (this) {
				this.replied = false;
				request.write(this.out);
				this.out.flush();
				while (!this.replied) {
					try {
						this.wait();
					} catch (InterruptedException ex) {
					}
				}
			}
			if (this.socket == null) {
				throw new IOException("connection lost");
			}
		}
	}

	/**
	 * Reads the socket's packets as they come; a closed or broken connection that is still the
	 * current one ends the request in flight, or the login.
	 */
	private final class SocketReader implements Runnable {
		private StreamConnection connection;
		private DataInputStream input;

		SocketReader(final StreamConnection connection, final DataInputStream input) {
			this.connection = connection;
			this.input = input;
		}

		public final void run() {
			try {
				while (true) {
					// the request in flight is looked up once the packet is in, not before the read
					final ImRequest packet = ImRequest.read(this.input);
					if (AccountStore.this.dispatch(AccountStore.this.current, packet)) {
						synchronized (AccountStore.this) {
							AccountStore.this.replied = true;
							AccountStore.this.notifyAll();
						}
					}
				}
			} catch (Exception ex) {
				synchronized (AccountStore.this) {
					// A connection closed here (the session ended) still wakes a request waiting
					// on it; one replaced by a new connection is left alone.
					if (AccountStore.this.socket != this.connection) {
						if (AccountStore.this.socket == null) {
							AccountStore.this.replied = true;
							AccountStore.this.notifyAll();
						}
						return;
					}
					AccountStore.this.closeSocket();
					AccountStore.this.replied = true;
					AccountStore.this.notifyAll();
				}
				// With no request waiting, a broken connection ends the login here.
				if (AccountStore.this.current == null) {
					AccountStore.this.failed(null);
				}
			}
		}
	}

	private void exchangeHttp(final ImRequest request) throws IOException {
		this.closeSocket();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (request != null) {
			request.write(new DataOutputStream(body));
		}
		HttpConnection connection = null;
		try {
			connection = (HttpConnection) Connector.open(new StringBuffer("http:").append(this.address()).append("/?s=").append(this.sessionKey).toString());
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			final OutputStream output = connection.openOutputStream();
			output.write(body.toByteArray());
			output.close();
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException(String.valueOf(connection.getResponseCode()));
			}
			final InputStream input = connection.openInputStream();
			final ByteArrayOutputStream answer = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int n;
			while ((n = input.read(buffer)) > 0) {
				answer.write(buffer, 0, n);
			}
			input.close();
			final DataInputStream packets = new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
			boolean gotReply = false;
			while (packets.available() > 0) {
				gotReply |= this.dispatch(request, ImRequest.read(packets));
			}
			if (request != null && !gotReply) {
				throw new IOException("no reply");
			}
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}

	private synchronized void closeSocket() {
		final StreamConnection old = this.socket;
		this.socket = null;
		this.socketUrl = null;
		try {
			if (old != null) {
				old.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns true when the packet is the reply to request.
	 */
	private boolean dispatch(final ImRequest request, final ImRequest packet) {
		if (packet.type == 1011) {
			this.items.addElement(packet);
			return false;
		}
		synchronized (this.canvas) {
			if (packet.type == 0 || packet.type == 1) {
				final Vector list = this.items;
				this.items = new Vector();
				if (request != null && !this.cancelled) {
					this.handleReply(request, packet, list);
				}
			} else {
				this.handlePush(packet);
			}
		}
		this.canvas.repaint();
		return packet.type == 0 || packet.type == 1;
	}

	private void failed(final ImRequest request) {
		synchronized (this.canvas) {
			if (this.loggedIn) {
				this.endSession("Koneksi ke server putus.");
			} else if (request != null && !this.cancelled) {
				this.showError("Kada bisa koneksi ke server ".concat(this.address().substring(2)));
			}
		}
		this.canvas.repaint();
	}

	// the server has ended the login: the error's parentState -1 leads back to the login form
	private void endSession(final String text) {
		this.dropLogin();
		// a request still in flight has no answer to show now
		this.cancelled = true;
		this.closeSocket();
		this.stopProgress();
		this.canvas.showMessage(text, 0, "Error", -1, MainCanvas.screenId, 21);
	}

	// what a login leaves behind: its chats and its queued contact requests
	private void dropLogin() {
		this.loggedIn = false;
		// the server signs every IM out with the login
		MainCanvas.msnEnabled = MainCanvas.yahooEnabled = MainCanvas.aimEnabled = false;
		this.navigator.clear();
		this.canvas.pendingRequests.removeAllElements();
	}

	private void stopProgress() {
		if (this.canvas.infoMenu != null) {
			this.canvas.infoMenu.stopProgress();
		}
	}

	// the error overlay returns to the popup the progress overlay came from
	private void showError(final String text) {
		this.stopProgress();
		this.canvas.showMessage(text, 0, "Error", (this.canvas.menuState == 23) ? this.canvas.infoMenu.parentState : 0, MainCanvas.screenId, 21);
	}

	private void showAlert(final String text, final int action, final String title, final int screenId) {
		this.stopProgress();
		this.canvas.showMessage(text, action, title, 0, screenId, 20);
	}

	// back to the contact list, or to the open chat
	private void home() {
		this.stopProgress();
		MainCanvas.screenId = this.homeScreen();
		this.canvas.menuState = 0;
		this.canvas.display.setCurrent(this.canvas);
	}

	private int homeScreen() {
		return (this.navigator.activeIndex == -1) ? 10 : 6;
	}

	// the network's sign-in menu over the contact list
	private void showSignInMenu() {
		MainCanvas.screenId = 10;
		this.canvas.menuState = 0;
		this.canvas.showSignInMenu();
	}

	// a popup list of names from the list entries, leaving out the logged-in user
	private void showNames(final Vector list, final int state, final String title, final String first) {
		this.stopProgress();
		this.canvas.currentMenu = new Menu(this.canvas, state, title, 29);
		if (first != null) {
			this.canvas.currentMenu.addItem(-1, first, (byte) 1, null, -1);
		}
		for (int i = 0; i < list.size(); ++i) {
			final String name = ((ImRequest) list.elementAt(i)).getString(1);
			if (state == 33 || !name.equals(AccountStore.credentials[0])) {
				this.canvas.currentMenu.addItem(-1, name, (byte) 1, null, -1);
			}
		}
		this.canvas.menuState = state;
	}

	private void handleReply(final ImRequest request, final ImRequest reply, final Vector list) {
		if (reply.type == 0) {
			this.showError(reply.getString(1));
			return;
		}
		final String text = reply.getString(1);
		switch (request.type) {
			case 2: {
				// A server that answered is remembered for the next start.
				MainCanvas.writeStringSetting(1, NetConfig.server);
				MainCanvas.writeStringSetting(2, NetConfig.port);
				this.stopProgress();
				MainCanvas.screenId = 43;
				this.canvas.menuState = 0;
				break;
			}
			case 200: {
				AccountStore.credentials[0] = request.getString(2);
				AccountStore.credentials[1] = (MainCanvas.readSetting(1) == 1) ? request.getString(5) : "";
				saveCredentials();
				MainCanvas.callerNumber = reply.getString(6);
				MainCanvas.authenticated = reply.getInt(40) == 1;
				MainCanvas.announcement = reply.getString(41);
				// the *Online flags say which networks have details stored
				MainCanvas.msnOnline = reply.getInt(42) == 1;
				MainCanvas.yahooOnline = reply.getInt(43) == 1;
				MainCanvas.aimOnline = reply.getInt(44) == 1;
				this.loggedIn = true;
				// the login form may have changed setting 6 (show offline contacts)
				ContactList.setChanged(true);
				this.stopProgress();
				this.canvas.imRequest = null;
				this.navigator.activeIndex = -1;
				MainCanvas.screenId = 10;
				this.canvas.menuState = 0;
				this.canvas.checkConnection(0);
				break;
			}
			case 201:
			case 202: {
				// Next (pendingType 12) returns to the login form.
				this.showAlert(text, 12, "Info", MainCanvas.screenId);
				break;
			}
			case 204: {
				// Next (pendingType 18) goes on with the login chain, or back to the list.
				MainCanvas.authenticated = true;
				this.showAlert(text, 18, "Info", 41);
				break;
			}
			case 205: {
				this.showAlert(text, 16, "Info", 41);
				break;
			}
			case 206:
			case 302: {
				final boolean online = request.type == 206;
				final int network = request.getInt(24);
				// the *Enabled flags say which networks are signed in
				if (network == 2) {
					MainCanvas.msnEnabled = online;
				} else if (network == 4) {
					MainCanvas.yahooEnabled = online;
				} else {
					MainCanvas.aimEnabled = online;
				}
				this.stopProgress();
				if (online && this.canvas.connectStep == 1) {
					// The automatic chain goes on with the next network.
					this.canvas.networkType++;
					this.canvas.connect();
				} else {
					this.showSignInMenu();
				}
				break;
			}
			case 300: {
				// The connection stays open: the server has ended the login, and closing it here
				// would make the request in flight look like a lost connection.
				this.dropLogin();
				synchronized (this.contactList) {
					ContactList.clear();
				}
				this.stopProgress();
				MainCanvas.screenId = 15;
				this.canvas.menuState = 0;
				break;
			}
			case 420: {
				// An unblock from the blocked list shows the list again.
				if (request.getInt(37) == 0) {
					this.requestBlockedUsers();
				} else {
					this.showAlert(text, 16, "Info", MainCanvas.screenId);
				}
				break;
			}
			case 421: {
				if (list.isEmpty()) {
					// Next (pendingType 19) returns to the settings menu.
					this.showAlert("Kadada user yang terblok.", 19, "User yang terblok", MainCanvas.screenId);
					break;
				}
				this.showNames(list, 34, "User yang terblok", null);
				this.canvas.currentMenu.parentState = 3;
				break;
			}
			case 413:
			case 414: {
				if (!this.canvas.pendingRequests.isEmpty()) {
					this.canvas.pendingRequests.removeElementAt(0);
				}
				this.home();
				break;
			}
			case 500: {
				// Chat messages show nothing; an SMS is confirmed.
				if (request.getInt(24) == 2) {
					this.showAlert(text, 16, "SMS", this.homeScreen());
					this.canvas.display.setCurrent(this.canvas);
				}
				break;
			}
			case 501: {
				break;
			}
			case 600: {
				// Help topics and the pages that show them.
				final int topic = request.getInt(36);
				final int page = (topic == 1) ? 35 : ((topic == 2) ? 12 : ((topic == 3) ? 26 : ((topic == 4) ? 18 : ((topic == 5) ? 36 : ((topic == 6) ? 28 : ((topic == 16) ? 37 : 39))))));
				this.stopProgress();
				this.canvas.secondaryScreen = new MenuScreen(this.canvas, "Help", page, text);
				MainCanvas.screenId = page;
				this.canvas.menuState = 0;
				break;
			}
			case 700: {
				this.stopProgress();
				MainCanvas.screenId = 10;
				if (request.get(28) != null) {
					this.canvas.chatRooms = list;
					this.canvas.openChatRooms();
					break;
				}
				// A result list: rooms, then the page steps (values 5 and 4) where there are pages.
				this.canvas.chatRoomPage = reply.getInt(14);
				this.canvas.currentMenu = new Menu(this.canvas, 7, "Chat Rooms", 0);
				for (int i = 0; i < list.size(); ++i) {
					final ImRequest room = (ImRequest) list.elementAt(i);
					this.canvas.currentMenu.addItem(0, room.getString(1), (byte) 1, new StringBuffer("(").append(room.getInt(4)).append("/").append(room.getInt(3)).append(")").toString(), -1);
				}
				if (list.isEmpty()) {
					this.canvas.currentMenu.addItem(-1, "Kadada room", (byte) 2, null, -1);
				}
				if (this.canvas.chatRoomPage > 1 || reply.getInt(37) == 1) {
					this.canvas.currentMenu.addItem(-1, null, (byte) 1, null, -1);
				}
				if (this.canvas.chatRoomPage > 1) {
					this.canvas.currentMenu.addItem(-1, "Sebelumnya", (byte) 1, null, 5);
				}
				if (reply.getInt(37) == 1) {
					this.canvas.currentMenu.addItem(-1, "Berikutnya", (byte) 1, null, 4);
				}
				this.canvas.menuState = 7;
				break;
			}
			case 703: {
				this.stopProgress();
				final int index = this.navigator.openRoom(reply.getString(25), reply.getString(25), 3);
				if (text != null) {
					this.navigator.getSession(index).addMessage(2, null, text);
				}
				this.canvas.moveTo(index, 6);
				this.canvas.menuState = 0;
				break;
			}
			case 704:
			case 753: {
				this.navigator.remove(this.navigator.indexOfRoom(request.getString(1)));
				this.home();
				break;
			}
			case 705: {
				// The new room joins the list, where it can be chosen.
				this.stopProgress();
				MainCanvas.screenId = 10;
				for (int i = 0; i < list.size(); ++i) {
					this.canvas.chatRooms.addElement(list.elementAt(i));
				}
				this.canvas.openChatRooms();
				break;
			}
			case 707: {
				// The same list serves the user list (40), a private chat (41) and a kick (39).
				if (MainCanvas.pendingType == 41) {
					this.showNames(list, 31, "Chat Khusus", "Masukakan Username");
				} else if (MainCanvas.pendingType == 39) {
					this.showNames(list, 30, "Tinjak User", null);
				} else {
					this.showNames(list, 33, "Daftar User", null);
				}
				break;
			}
			case 754: {
				this.showNames(list, 35, "Daftar User", null);
				break;
			}
			case 800: {
				// The first pass shows the call's information; its Next (pendingType 29) places
				// the call with the numbers kept here.
				if (request.getInt(29) == 1) {
					MainCanvas.smsText = request.getString(60);
					MainCanvas.callbackNumber = request.getString(61);
					this.showAlert(text, 29, "Lakukan Panggilan", 17);
				} else {
					this.showAlert(text, 16, "Lakukan Panggilan", 10);
				}
				break;
			}
			case 901: {
				// Screen 20 shows the balance text; a fresh form is built for it.
				this.stopProgress();
				MainCanvas.pendingText = text;
				this.canvas.session = null;
				MainCanvas.screenId = 20;
				this.canvas.menuState = 0;
				break;
			}
			case 903: {
				// The first pass shows the confirmation; its Next (pendingType 46) sends mode 2.
				if (request.getInt(29) == 1) {
					this.showAlert(text, 46, "Komfirmasi", 38);
				} else {
					this.showAlert(text, 16, "Transfer keredit", 10);
				}
				break;
			}
			case 904: {
				if (AccountStore.credentials[1].length() > 0) {
					AccountStore.credentials[1] = request.getString(12);
					saveCredentials();
				}
				this.showAlert(text, 16, "Ubah password", 10);
				break;
			}
			case 905: {
				// The details are kept as the 906 request to fill, then the setup form opens.
				this.stopProgress();
				this.canvas.imRequest = new ImRequest((short) 906);
				for (int i = 0; i < reply.size(); ++i) {
					this.canvas.imRequest.add(reply.attributeAt(i));
				}
				final int usernameId = (this.canvas.networkType == 85) ? 15 : ((this.canvas.networkType == 86) ? 18 : 21);
				final String networkName = (this.canvas.networkType == 85) ? "MSN" : ((this.canvas.networkType == 86) ? "Yahoo!" : "AIM");
				this.canvas.session = new MenuScreen(this.canvas, networkName.concat(" Setup"), 22, networkName);
				this.canvas.session.setCredentials(this.fieldOf(usernameId), this.fieldOf(usernameId + 1));
				MainCanvas.screenId = 22;
				this.canvas.menuState = 0;
				break;
			}
			case 906: {
				// only the networks the request carried changed
				MainCanvas.msnOnline = (request.get(15) == null) ? MainCanvas.msnOnline : this.fieldOf(15).length() > 0;
				MainCanvas.yahooOnline = (request.get(18) == null) ? MainCanvas.yahooOnline : this.fieldOf(18).length() > 0;
				MainCanvas.aimOnline = (request.get(21) == null) ? MainCanvas.aimOnline : this.fieldOf(21).length() > 0;
				// a network whose details were deleted is signed out as well
				MainCanvas.msnEnabled &= MainCanvas.msnOnline;
				MainCanvas.yahooEnabled &= MainCanvas.yahooOnline;
				MainCanvas.aimEnabled &= MainCanvas.aimOnline;
				this.stopProgress();
				if (this.canvas.connectStep == 0) {
					// Set up from the login chain: sign in from this network on.
					this.canvas.connectStep = 1;
					this.canvas.connect();
				} else {
					this.showSignInMenu();
				}
				break;
			}
			case 401:
			case 402:
			case 403:
			case 404:
			case 405:
			case 406:
			case 409:
			case 400:
			case 750: {
				this.home();
				break;
			}
			default: {
				// Invites, kicks and anything else with a text confirm it.
				this.showAlert(text, 16, "Info", this.homeScreen());
				break;
			}
		}
	}

	private String fieldOf(final int id) {
		final String value = this.canvas.imRequest.getString(id);
		return (value == null) ? "" : value;
	}

	private void handlePush(final ImRequest packet) {
		switch (packet.type) {
			case 1000:
			case 1001:
			case 1002:
			case 1003: {
				synchronized (this.contactList) {
					if (packet.type == 1000) {
						this.contactList.putGroup(packet.getInt(8), packet.getString(9));
					} else if (packet.type == 1001) {
						final Contact contact = new Contact(packet.getString(7), 1, 99, packet.getInt(8));
						for (int i = 0; i < packet.size(); ++i) {
							contact.setField(packet.attributeAt(i).id, packet.getString(packet.attributeAt(i).id));
						}
						this.contactList.putContact(contact);
					} else if (packet.type == 1002) {
						this.contactList.removeContact(packet.getInt(10));
					} else {
						this.contactList.removeGroup(packet.getInt(8));
					}
				}
				break;
			}
			case 1005: {
				if (!this.canvas.pendingRequests.contains(packet.getString(2))) {
					this.canvas.pendingRequests.addElement(packet.getString(2));
				}
				break;
			}
			case 1006: {
				this.navigator.receive(packet.getInt(24), packet.getString(2), packet.getString(25), packet.getInt(27), packet.getString(26));
				if (MainCanvas.readSetting(2) == 1) {
					AlertType.INFO.playSound(this.canvas.display);
				}
				break;
			}
			case 1007: {
				this.navigator.toGroupChat(packet.getString(2), packet.getString(25), packet.getString(1));
				break;
			}
			case 1008: {
				this.navigator.remove(this.navigator.indexOfRoom(packet.getString(25)));
				MainCanvas.infoMessage = packet.getString(26);
				break;
			}
			case 1009: {
				MainCanvas.infoMessage = packet.getString(26);
				break;
			}
			case 1010: {
				this.endSession(packet.getString(26));
				break;
			}
		}
	}

	private synchronized void send(final ImRequest request) {
		this.outgoing.addElement(request);
		this.notify();
	}

	/**
	 * Drops the request the progress overlay was waiting for: a queued one is removed, and the
	 * reply of one already sent is ignored.
	 */
	public final synchronized void cancel() {
		if (!this.outgoing.isEmpty()) {
			this.outgoing.removeElementAt(this.outgoing.size() - 1);
		} else if (this.current != null) {
			this.cancelled = true;
		}
	}

	// builds a request from id and value pairs; null values are left out
	private void send(final int type, final int[] ids, final String[] values) {
		final ImRequest request = new ImRequest((short) type);
		for (int i = 0; i < ids.length; ++i) {
			// ids 37 and 38 are flags, which travel as bytes
			if (values[i] != null && (ids[i] == 37 || ids[i] == 38)) {
				request.add(new Attribute(ids[i], (byte) Integer.parseInt(values[i])));
			} else if (values[i] != null) {
				request.add(new Attribute(ids[i], values[i]));
			}
		}
		this.send(request);
	}

	private static String flag(final boolean b) {
		return b ? "1" : "0";
	}

	public final void sendRequest(final short type) {
		this.send(new ImRequest(type));
	}

	public final void sendRequest(final short type, final String arg) {
		this.send(type, new int[] { 1 }, new String[] { arg });
	}

	public final void sendRequest(final short type, final int arg) {
		this.sendRequest(type, String.valueOf(arg));
	}

	public final void login(final String username, final String password) {
		this.send(200, new int[] { 2, 5 }, new String[] { username, password });
	}

	public final void register(final String username, final String password, final String mobile) {
		this.send(201, new int[] { 2, 5, 6 }, new String[] { username, password, mobile });
	}

	public final void requestPassword(final String mobile) {
		this.send(202, new int[] { 6 }, new String[] { mobile });
	}

	public final void acceptContact(final String username, final boolean addBack, final boolean shareMobile, final int groupId) {
		this.send(413, new int[] { 2, 37, 38, 8 }, new String[] { username, flag(addBack), flag(shareMobile), String.valueOf(groupId) });
	}

	public final void addContact(final String displayName, final String mobile, final String username, final String aimName, final String msnName, final String yahooName, final int groupId, final boolean shareMobile) {
		this.send(400, new int[] { 7, 6, 2, 52, 50, 51, 8, 37 }, new String[] { displayName, mobile, username, aimName, msnName, yahooName, String.valueOf(groupId), flag(shareMobile) });
	}

	public final void updateContact(final String displayName, final String mobile, final String username, final String msnName, final String yahooName, final String aimName, final int contactId, final int groupId) {
		this.send(401, new int[] { 7, 6, 2, 50, 51, 52, 10, 8 }, new String[] { displayName, mobile, username, msnName, yahooName, aimName, String.valueOf(contactId), String.valueOf(groupId) });
	}

	public final void moveContact(final int contactId, final int groupId) {
		this.send(402, new int[] { 10, 8 }, new String[] { String.valueOf(contactId), String.valueOf(groupId) });
	}

	public final void addGroup(final String name) {
		this.send(403, new int[] { 9 }, new String[] { name });
	}

	public final void renameGroup(final String name, final int groupId) {
		this.send(404, new int[] { 9, 8 }, new String[] { name, String.valueOf(groupId) });
	}

	public final void setPresence(final int presence) {
		this.send(405, new int[] { 11 }, new String[] { String.valueOf(presence) });
	}

	public final void setBlocked(final String username, final boolean blocked) {
		this.send(420, new int[] { 2, 37 }, new String[] { username, flag(blocked) });
	}

	public final void requestBlockedUsers() {
		this.sendRequest((short) 421);
	}

	public final void sendMessage(final short protocol, final String recipient, final int contactId, final String text) {
		this.send(500, new int[] { 24, 2, 10, 26 }, new String[] { String.valueOf(protocol), recipient, String.valueOf(contactId), text });
	}

	public final void sendRoomMessage(final short protocol, final String roomId, final String text, final int type) {
		this.send(501, new int[] { 24, 25, 26, 27 }, new String[] { String.valueOf(protocol), roomId, text, String.valueOf(type) });
	}

	public final void inviteUser(final String partner, final String invitee, final String roomId) {
		this.send(750, new int[] { 2, 58, 25 }, new String[] { partner, invitee, roomId });
	}

	public final void kickUser(final String username, final String roomId) {
		this.send(706, new int[] { 2, 1 }, new String[] { username, roomId });
	}

	public final void requestChatRooms(final String query, final int page, final String recent) {
		this.send(700, new int[] { 13, 14, 28 }, new String[] { query, String.valueOf(page), recent });
	}

	public final void requestHelp(final int topic) {
		this.send(600, new int[] { 36 }, new String[] { String.valueOf(topic) });
	}

	public final void requestCall(final String source, final String destination, final int mode) {
		this.send(800, new int[] { 60, 61, 29 }, new String[] { source, destination, String.valueOf(mode) });
	}

	public final void inviteFriend(final String mobile, final String name) {
		this.send(801, new int[] { 6, 7 }, new String[] { mobile, name });
	}

	public final void recharge(final int mode, final String cardNumber, final String expiry, final String cents, final String cvn, final String cardName, final String unused, final String voucher) {
		this.send(902, new int[] { 29, 31, 32, 30, 33, 34, 35 }, new String[] { String.valueOf(mode), cardNumber, expiry, cents, cvn, cardName, voucher });
	}

	public final void transferCredit(final String username, final int cents, final int mode) {
		this.send(903, new int[] { 2, 30, 29 }, new String[] { username, String.valueOf(cents), String.valueOf(mode) });
	}

	public final void changePassword(final String oldPassword, final String newPassword) {
		this.send(904, new int[] { 5, 12 }, new String[] { oldPassword, newPassword });
	}

	public final void sendImCommand(final short type, final int network, final int mode, final boolean hideOffline) {
		this.send(type, new int[] { 24, 29, 37 }, new String[] { String.valueOf(network), String.valueOf(mode), flag(hideOffline) });
	}

	public final void sendImDetails() {
		this.send(this.canvas.imRequest);
	}
}
