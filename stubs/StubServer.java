/*
 * Stand-in for the chat service the J2ME client talks to, which cannot be had: a small server for
 * trying the client out and for tests. It keeps everything in memory (accounts, groups, contacts,
 * presence, contact requests, block lists, balances in cents, rooms, group chats, IM gateway
 * details) and listens on the loopback address only. The outside services are plain stand-ins:
 * SMS and call-backs are printed on the console, the MSN/Yahoo!/AIM gateways only reach users of
 * this server who stored that IM name and signed in on that network (other messages are printed as
 * dropped), and billing declines every card and voucher recharge.
 *
 * The protocol in brief. A packet is a short type, a short attribute count, then per attribute a
 * short id, a kind byte (0 = String written with writeUTF, 1 = one byte) and the value; numbers
 * travel as decimal Strings, flags as bytes. One port serves two transports, told apart by the
 * first byte of a connection: a long-lived TCP stream of packets both ways (closing it logs the
 * user out), or HTTP POSTs to /?s=KEY whose body holds request packets and whose answer holds every
 * packet queued for the session KEY (an empty POST polls; sessions idle for 5 minutes are dropped).
 * Every request gets exactly one reply, type 1 OK or type 0 ERROR (attr 1 = text), after the pushes
 * it causes for the same client; lists come as type 1011 ITEM packets just before the OK.
 * Requests: 2 ping, 200 login, 201 register, 202 forgotten password, 204/205 activation code,
 * 206/302 IM sign in/out, 300 logout, 400-414 contacts, groups, presence and contact requests,
 * 420/421 blocking, 500 private message (own network, SMS or IM), 501 room/group chat message,
 * 600 help, 700-707 rooms (list in pages of 5, join, leave, create, kick, users), 750-754 group
 * chats (invite, leave, users), 800 call, 801 invite a friend by SMS, 901 balance, 902 recharge,
 * 903 credit transfer, 904 password change, 905/906 IM details.
 * Pushes: 1000 group, 1001 contact with presences, 1002/1003 contact/group removed, 1005 contact
 * request, 1006 message, 1007 group chat, 1008 kicked from a room, 1009 info, 1010 session ended.
 *
 * Run: java stubs/StubServer.java [--port N] [--announce TEXT]   (default port 5222)
 */
package stubs;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class StubServer {
	private static final String[] NETS = {"MSN", "Yahoo!", "AIM"};
	private static final long HTTP_IDLE_MS = 5 * 60_000;
	private static final Map<Integer, String> HELP = Map.of(
			1, "Cari Room\nTulis sebagian nama room, misalnya \"musik\".\nHasilnya tampil lima-lima; pilih Room Berikutnya gasan halaman selanjutnya.",
			2, "Ulah Room\nTulis nama room nang hanyar.\nIkam jadi pamilik room itu dan kawa mengeluarkan (kick) user.",
			3, "Kartu keredit\nIsi nomor kartu, tanggal habis (MM/YY), CVN wan nama di kartu.\nJumlahnya dalam AUD$.",
			4, "Lakukan Panggilan\nIsi nomor ikam wan nomor nang handak ditelpon.\n"
					+ "Server menelpon ikam dulu (call-back), imbahtu menyambungkan.\nAkun harus sudah aktif.",
			5, "Pendaftaran\nPilih username, password wan nomor HP.\n"
					+ "Kode aktivasi dikirim lewat SMS; isi kodenya gasan mengaktifkan akun wan dapat keredit AUD$ 5.00.",
			6, "Voucher/Prepaid Card\nIsi nomor voucher nang ada di kartu.\nBalance ikam batambah imbah voucher diterima.",
			16, "Recharge\nBalance kawa diisi lawan kartu keredit atau voucher.\nBalance dipakai gasan SMS wan panggilan.",
			17, "Transfer keredit\nIsi username penerima wan jumlahnya.\nIkam ditakuni dulu sabalum keredit dipindah.");

	private final ServerSocket listener;
	private final String announcement;
	private final PrintStream out;
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final Timer sweeper = new Timer("http-session-sweeper", true);
	private final Random random = new Random();
	// the state below is guarded by this object's lock
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Room> rooms = new LinkedHashMap<>();
	private final Map<String, Set<String>> chats = new HashMap<>();
	private final Map<String, Client> sessions = new HashMap<>();
	private int nextId = 1;
	private int nextChat = 1;

	private StubServer(ServerSocket listener, String announcement, PrintStream out) {
		this.listener = listener;
		this.announcement = (announcement == null || announcement.isEmpty()) ? null : announcement;
		this.out = out;
		for (String name : new String[] {"Lobby", "Banjar", "Kawan Lama", "Musik", "Olahraga", "Teknologi"}) {
			rooms.put(key(name), new Room(name, 25, null));
		}
		rooms.put("kecil", new Room("Kecil", 1, null));
	}

	public static StubServer start(int port, String announcement, PrintStream out) throws IOException {
		StubServer server = new StubServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), announcement, out);
		new Thread(server::acceptLoop, "stub-accept").start();
		server.sweeper.schedule(new TimerTask() {
			public void run() {
				server.sweep();
			}
		}, 60_000, 60_000);
		return server;
	}

	public int port() {
		return listener.getLocalPort();
	}

	public void stop() {
		sweeper.cancel();
		close(listener);
		for (Socket s : sockets) close(s);
	}

	public static void main(String[] args) throws IOException {
		int port = 5222;
		String announce = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--announce")) {
				announce = args[i + 1];
			} else {
				throw new IllegalArgumentException("usage: StubServer [--port N] [--announce TEXT]");
			}
		}
		StubServer server = start(port, announce, System.out);
		System.out.println("Stand-in chat server on " + server.listener.getInetAddress().getHostAddress() + ":" + server.port());
	}

	// ---- transports ----

	private void acceptLoop() {
		try {
			while (true) {
				Socket s = listener.accept();
				sockets.add(s);
				Thread t = new Thread(() -> connection(s), "stub-conn");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// listener closed by stop()
		}
	}

	private void connection(Socket s) {
		try (s) {
			BufferedInputStream in = new BufferedInputStream(s.getInputStream());
			in.mark(1);
			int first = in.read();
			in.reset();
			if (first == 'P' || first == 'G') {
				serveHttp(s, in);
			} else if (first >= 0) {
				serveTcp(s, in);
			}
		} catch (IOException e) {
			// the peer went away or sent garbage: nothing to answer
		} finally {
			sockets.remove(s);
		}
	}

	private void serveTcp(Socket s, InputStream in) throws IOException {
		Client c = new Client(new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
		DataInputStream din = new DataInputStream(in);
		try {
			while (true) serve(c, Packet.read(din));
		} catch (EOFException e) {
			// connection closed
		} finally {
			synchronized (this) {
				logout(c);
			}
		}
	}

	private void serveHttp(Socket s, InputStream in) throws IOException {
		String[] request = line(in).split(" ");
		int length = 0;
		for (String h = line(in); !h.isEmpty(); h = line(in)) {
			if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
		}
		byte[] body = new byte[length];
		new DataInputStream(in).readFully(body);
		String key = request.length > 1 ? sessionKey(request[1]) : null;
		byte[] answer = key == null ? new byte[0] : exchange(key, body);
		String head = (key == null ? "HTTP/1.1 400 Bad Request" : "HTTP/1.1 200 OK")
				+ "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n";
		OutputStream o = s.getOutputStream();
		o.write(head.getBytes(StandardCharsets.ISO_8859_1));
		o.write(answer);
		o.flush();
	}

	private synchronized byte[] exchange(String key, byte[] body) throws IOException {
		Client c = sessions.computeIfAbsent(key, k -> new Client(null));
		c.seen = System.currentTimeMillis();
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(body));
		while (din.available() > 0) serve(c, Packet.read(din));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bytes);
		while (!c.queue.isEmpty()) c.queue.poll().write(dout);
		return bytes.toByteArray();
	}

	private synchronized void sweep() {
		long limit = System.currentTimeMillis() - HTTP_IDLE_MS;
		sessions.values().removeIf(c -> {
			if (c.seen >= limit) return false;
			logout(c);
			return true;
		});
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int ch = in.read(); ch >= 0 && ch != '\n'; ch = in.read()) if (ch != '\r') b.append((char) ch);
		return b.toString();
	}

	private static String sessionKey(String target) {
		int q = target.indexOf('?');
		if (q >= 0) {
			for (String part : target.substring(q + 1).split("&")) {
				if (part.startsWith("s=")) return URLDecoder.decode(part.substring(2), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	// ---- requests ----

	private synchronized void serve(Client c, Packet p) {
		String who = c.user != null ? c.user.name : (p.type == 200 || p.type == 201) ? key(p.str(2)) : "-";
		Packet reply;
		try {
			reply = handle(c, p);
		} catch (Refusal e) {
			reply = new Packet(0).put(1, e.getMessage());
		}
		out.println(who + " -> " + p.type + (reply.type == 0 ? " ! " + reply.str(1) : ""));
		c.send(reply);
		if (p.type == 200 && reply.type == 1) {
			for (String requester : c.user.requests.keySet()) c.send(new Packet(1005).put(2, requester));
		}
	}

	private Packet handle(Client c, Packet p) {
		switch (p.type) {
			case 2: return ok(null);
			case 200: return login(c, p);
			case 201: return register(p);
			case 202: return forgotPassword(p);
			case 600: return ok(required(HELP.get(p.num(36)), "Bantuan kada ada"));
			default: break;
		}
		Account u = c.user;
		check(u != null, "Ikam balum login");
		switch (p.type) {
			case 204: return activate(u, p);
			case 205: return sendCode(u, p);
			case 206: return imSignIn(u, p);
			case 300: logout(c); return ok(null);
			case 302: {
				u.imOn[imNetwork(p.num(24))] = false;
				notifyWatchers(u);
				return ok(null);
			}
			case 400: return addContact(c, u, p);
			case 401: return updateContact(c, u, p);
			case 402: {
				Contact k = contact(u, p.num(10));
				k.group = group(u, p.num(8));
				c.send(contactPacket(k));
				return ok(null);
			}
			case 403: case 404: {
				int id = p.type == 403 ? nextId++ : group(u, p.num(8));
				u.groups.put(id, required(clean(p.str(9)), "Nama grup harus diisi"));
				c.send(new Packet(1000).put(8, id).put(9, u.groups.get(id)));
				return ok(null);
			}
			case 405: {
				int presence = p.num(11);
				check(presence == 1 || presence == 3 || presence == 4 || presence == 99, "Status kada dikenal");
				u.presence = presence;
				notifyWatchers(u);
				return ok(null);
			}
			case 406: {
				Contact k = contact(u, p.num(1));
				u.contacts.remove(k.id);
				c.send(new Packet(1002).put(10, k.id));
				return ok(null);
			}
			case 409: return deleteGroup(c, u, p);
			case 413: return acceptRequest(c, u, p);
			case 414: u.requests.remove(key(p.str(1))); return ok(null);
			case 420: {
				String name = key(p.str(2));
				check(accounts.containsKey(name), "User " + name + " kada ada");
				boolean block = p.num(37) == 1;
				if (block) {
					u.blocked.add(name);
				} else {
					u.blocked.remove(name);
				}
				return ok(name + (block ? " sudah diblok" : " kada diblok lagi"));
			}
			case 421: return list(c, u.blocked);
			case 500: return message(u, p);
			case 501: return chatMessage(u, p);
			case 700: return roomList(c, p);
			case 703: return joinRoom(u, p);
			case 704: {
				Room r = rooms.get(key(p.str(1)));
				if (r != null) r.members.remove(u.name);
				return ok(null);
			}
			case 705: return createRoom(c, u, p);
			case 706: return kick(u, p);
			case 707: return list(c, room(p.str(1)).members);
			case 750: return invite(u, p);
			case 753: {
				chat(u, p.str(1));
				leaveChat(u, p.str(1));
				return ok(null);
			}
			case 754: return list(c, chat(u, p.str(1)));
			case 800: return call(u, p);
			case 801: return inviteFriend(u, p);
			case 901: return ok("Balance ikam: " + money(u.cents));
			case 902: return recharge(u, p);
			case 903: return transfer(u, p);
			case 904: {
				check(u.password.equals(p.str(5)), "Password lama salah");
				u.password = required(clean(p.str(12)), "Password hanyar harus diisi");
				return ok("Password sudah diubah");
			}
			case 905: return imDetails(u);
			case 906: return setImDetails(u, p);
			default: throw new Refusal("Permintaan kada dikenal (" + p.type + ")");
		}
	}

	private Packet login(Client c, Packet p) {
		Account u = accounts.get(key(p.str(2)));
		check(u != null && u.password.equals(p.str(5)), "Username atau password salah");
		logout(c);
		if (u.client != null) {
			u.client.send(new Packet(1010).put(26, "Ikam login di tempat lain"));
			logout(u.client);
		}
		c.user = u;
		u.client = c;
		u.presence = 1;
		u.groups.forEach((id, name) -> c.send(new Packet(1000).put(8, id).put(9, name)));
		for (Contact k : u.contacts.values()) c.send(contactPacket(k));
		notifyWatchers(u);
		Packet ok = new Packet(1).put(2, u.name).put(6, u.mobile).put(40, u.activated).put(41, announcement);
		for (int n = 0; n < 3; n++) ok.put(42 + n, u.imUser[n] != null);
		return ok;
	}

	private Packet register(Packet p) {
		String name = key(p.str(2));
		String password = clean(p.str(5));
		check(!name.isEmpty() && password != null, "Username wan password harus diisi");
		check(!accounts.containsKey(name), "Username sudah dipakai");
		Account u = new Account(name, password, clean(p.str(6)));
		u.groups.put(nextId++, "Kawan");
		accounts.put(name, u);
		return ok("Akun " + name + " sudah diulah. Silakan login.");
	}

	private Packet forgotPassword(Packet p) {
		String mobile = clean(p.str(6));
		Account u = accounts.values().stream().filter(a -> a.mobile != null && a.mobile.equals(mobile)).findFirst()
				.orElseThrow(() -> new Refusal("Nomor " + mobile + " kada tadaftar"));
		sms(mobile, "Username ikam: " + u.name + ", password: " + u.password);
		return ok("Password sudah dikirim lewat SMS ka " + mobile);
	}

	private Packet activate(Account u, Packet p) {
		check(u.code != null && u.code.equals(clean(p.str(1))), "Kode aktivasi salah");
		u.code = null;
		u.activated = true;
		u.cents += 500;
		return ok("Akun ikam sudah aktif. Ikam dapat keredit " + money(500) + ".");
	}

	private Packet sendCode(Account u, Packet p) {
		String mobile = required(clean(p.str(1)) != null ? clean(p.str(1)) : u.mobile, "Nomor HP harus diisi");
		u.mobile = mobile;
		u.code = String.format("%06d", random.nextInt(1_000_000));
		sms(mobile, "Kode aktivasi ikam: " + u.code);
		return ok("Kode aktivasi sudah dikirim ka " + mobile);
	}

	private Packet imSignIn(Account u, Packet p) {
		int n = imNetwork(p.num(24));
		check(u.imUser[n] != null, "Data " + NETS[n] + " ikam balum diisi");
		u.imOn[n] = true;
		notifyWatchers(u);
		return ok(NETS[n] + " sudah tasambung sebagai " + u.imUser[n]);
	}

	// ---- contacts and groups ----

	private Packet addContact(Client c, Account u, Packet p) {
		String name = key(p.str(2));
		Account other = accounts.get(name);
		if (!name.isEmpty()) {
			check(other != null, "User " + name + " kada ada");
			check(other != u, "Kada kawa menambah diri surang");
			check(!hasContact(u, name), name + " sudah ada di daftar kawan ikam");
		}
		Contact k = new Contact(0, groupOrFirst(u, p.num(8)));
		k.username = other == null ? null : name;
		fill(k, p);
		if (k.display == null) {
			k.display = required(Stream.of(k.username, k.im[0], k.im[1], k.im[2], k.mobile).filter(Objects::nonNull).findFirst().orElse(null),
					"Data kawan masih kosong");
		}
		k.id = nextId++;
		u.contacts.put(k.id, k);
		c.send(contactPacket(k));
		if (other != null && !other.blocked.contains(u.name)) {
			other.requests.put(u.name, p.num(37) == 1);
			push(other, new Packet(1005).put(2, u.name));
		}
		return ok(k.display + " sudah ditambahkan");
	}

	private Packet updateContact(Client c, Account u, Packet p) {
		Contact k = contact(u, p.num(10));
		fill(k, p);
		if (p.str(57) != null || p.str(2) != null) k.username = clean(key(p.str(p.str(57) != null ? 57 : 2)));
		if (u.groups.containsKey(p.num(8))) k.group = p.num(8);
		c.send(contactPacket(k));
		return ok(null);
	}

	private Packet deleteGroup(Client c, Account u, Packet p) {
		int id = group(u, p.num(1));
		check(u.groups.size() > 1, "Grup nang terakhir kada kawa dihapus");
		for (Contact k : u.contacts.values()) check(k.group != id, "Grup masih ada isinya");
		u.groups.remove(id);
		c.send(new Packet(1003).put(8, id));
		return ok(null);
	}

	private Packet acceptRequest(Client c, Account u, Packet p) {
		Account requester = accounts.get(key(p.str(2)));
		Boolean shared = requester == null ? null : u.requests.remove(requester.name);
		check(shared != null, "Permintaan kada ada");
		if (p.num(37) == 1 && !hasContact(u, requester.name)) {
			Contact k = new Contact(nextId++, groupOrFirst(u, p.num(8)));
			k.display = requester.name;
			k.username = requester.name;
			k.mobile = shared ? requester.mobile : null;
			u.contacts.put(k.id, k);
			c.send(contactPacket(k));
		}
		if (p.num(38) == 1) {
			for (Contact k : requester.contacts.values()) {
				if (u.name.equals(k.username) && k.mobile == null) {
					k.mobile = u.mobile;
					push(requester, contactPacket(k));
				}
			}
		}
		return ok(null);
	}

	// ---- messages ----

	private Packet message(Account u, Packet p) {
		int protocol = p.num(24);
		int n = protocol == 4 ? 0 : protocol == 6 ? 1 : protocol == 5 ? 2 : -1;
		String to = clean(p.str(2));
		Contact k = u.contacts.get(p.num(10));
		if (to == null && k != null) to = protocol == 1 ? k.username : protocol == 2 ? k.mobile : n >= 0 ? k.im[n] : null;
		to = required(to, "Penerima harus diisi");
		String text = p.str(26) == null ? "" : p.str(26);
		if (protocol == 1) {
			Account recipient = accounts.get(key(to));
			check(recipient != null, "User " + to + " kada ada");
			if (!recipient.blocked.contains(u.name)) push(recipient, new Packet(1006).put(24, 1).put(2, u.name).put(26, text));
			return ok(null);
		}
		if (protocol == 2) {
			check(u.activated, "Akun ikam harus diaktifkan dulu gasan kirim SMS");
			sms(to, text);
			return ok("SMS sudah dikirim ka " + to);
		}
		check(n >= 0, "Protokol kada dikenal");
		Account r = imOnline(n, to);
		if (r != null) {
			r.client.send(new Packet(1006).put(24, protocol).put(2, u.imUser[n] != null ? u.imUser[n] : u.name).put(26, text));
		} else {
			out.println(NETS[n] + " message from " + u.name + " to " + to + " dropped: " + text);
		}
		return ok(null);
	}

	private Packet chatMessage(Account u, Packet p) {
		int type = p.num(27) == 2 ? 2 : 3;
		String id = clean(p.str(25));
		Set<String> members = type == 2 ? chats.get(id) : rooms.containsKey(key(id)) ? rooms.get(key(id)).members : null;
		check(members != null && members.contains(u.name), "Ikam kada ada di chat itu");
		if (type == 3) id = rooms.get(key(id)).name;
		Packet m = new Packet(1006).put(24, p.num(24) > 0 ? p.num(24) : 1).put(2, u.name)
				.put(26, p.str(26) == null ? "" : p.str(26)).put(25, id).put(27, type);
		sendToOthers(members, u.name, m);
		return ok(null);
	}

	// ---- rooms ----

	private Packet roomList(Client c, Packet p) {
		List<Room> list = new ArrayList<>();
		int page = 1;
		if (p.str(28) != null) {
			for (String name : p.str(28).split(";")) {
				Room r = rooms.get(key(name));
				if (r != null && !list.contains(r)) list.add(r);
			}
			for (Room r : rooms.values()) if (!list.contains(r)) list.add(r);
		} else {
			page = Math.max(1, p.num(14));
			String query = key(p.str(13));
			for (Room r : rooms.values()) if (r.name.toLowerCase().contains(query)) list.add(r);
		}
		int from = (page - 1) * 5;
		for (int i = from; i < Math.min(list.size(), from + 5); i++) c.send(roomItem(list.get(i)));
		return new Packet(1).put(14, page).put(37, list.size() > from + 5);
	}

	private Packet joinRoom(Account u, Packet p) {
		Room r = room(p.str(1));
		if (!r.members.contains(u.name)) {
			check(r.members.size() < r.limit, "Room penuh");
			r.members.add(u.name);
		}
		return new Packet(1).put(25, r.name).put(1, "Ikam masuk ka room " + r.name);
	}

	private Packet createRoom(Client c, Account u, Packet p) {
		String name = required(clean(p.str(1)), "Nama room harus diisi");
		check(!rooms.containsKey(key(name)), "Room " + name + " sudah ada");
		Room r = new Room(name, 25, u.name);
		rooms.put(key(name), r);
		c.send(roomItem(r));
		return ok("Room " + name + " sudah diulah");
	}

	private Packet kick(Account u, Packet p) {
		Room r = room(p.str(1));
		check(u.name.equals(r.owner()), "Cuma pamilik room nang kawa mengeluarkan user");
		String name = key(p.str(2));
		check(r.members.remove(name), name + " kada ada di room " + r.name);
		push(accounts.get(name), new Packet(1008).put(25, r.name).put(26, "Ikam dikeluarkan dari room " + r.name + " ulih " + u.name));
		return ok(name + " sudah dikeluarkan dari room " + r.name);
	}

	// ---- group chats ----

	private Packet invite(Account u, Packet p) {
		Account invitee = accounts.get(key(p.str(58)));
		check(invitee != null && invitee.client != null, key(p.str(58)) + " kada online");
		String partner = clean(key(p.str(2)));
		check(partner == null || accounts.containsKey(partner), "User " + partner + " kada ada");
		String id = clean(p.str(25));
		Set<String> members;
		if (id == null) {
			members = new LinkedHashSet<>();
			members.add(u.name);
			if (partner != null) members.add(partner);
			id = "g" + nextChat++;
			chats.put(id, members);
		} else {
			members = chat(u, id);
		}
		members.add(invitee.name);
		String title = String.join(", ", members);
		for (String m : members) {
			String former = m.equals(u.name) ? partner : m.equals(partner) ? u.name : null;
			push(accounts.get(m), new Packet(1007).put(25, id).put(2, former).put(1, title));
		}
		return ok(null);
	}

	private void leaveChat(Account u, String id) {
		Set<String> members = chats.get(id);
		members.remove(u.name);
		sendToOthers(members, u.name, new Packet(1006).put(24, 1).put(2, u.name).put(26, u.name + " kaluar").put(25, id).put(27, 2));
		if (members.isEmpty()) chats.remove(id);
	}

	// ---- calls, SMS, balance ----

	private Packet call(Account u, Packet p) {
		check(u.activated, "Akun ikam harus diaktifkan dulu gasan menelpon");
		String source = required(clean(p.str(60)) != null ? clean(p.str(60)) : u.mobile, "Nomor ikam harus diisi");
		String destination = required(clean(p.str(61)), "Nomor tujuan harus diisi");
		if (p.num(29) == 1) {
			return ok("Panggilan dari " + source + " ka " + destination + " tarifnya " + money(25)
					+ " per menit, dipotong dari balance ikam (" + money(u.cents) + "). Lanjut?");
		}
		out.println("CALL-BACK " + source + " -> " + destination);
		return ok("Tunggu sabantar, telpon " + source + " bakal bebunyi");
	}

	private Packet inviteFriend(Account u, Packet p) {
		String mobile = required(clean(p.str(6)), "Nomor HP harus diisi");
		String name = clean(p.str(7)) == null ? "" : " " + clean(p.str(7));
		sms(mobile, "Hai" + name + ", " + u.name + " maajak ikam chatting. Daftar lawan username ikam surang.");
		return ok("Undangan sudah dikirim ka " + mobile);
	}

	private Packet recharge(Account u, Packet p) {
		if (p.num(29) == 5) {
			out.println("BILLING voucher " + p.str(35) + " for " + u.name + ": declined");
			throw new Refusal("Voucher kada sah (declined)");
		}
		out.println("BILLING card payment of " + p.str(30) + " cents for " + u.name + ": declined");
		throw new Refusal("Pembayaran ditolak (declined)");
	}

	private Packet transfer(Account u, Packet p) {
		Account recipient = accounts.get(key(p.str(2)));
		check(recipient != null && recipient != u, "Penerima kada sah");
		int cents = p.num(30);
		check(cents > 0 && cents <= u.cents, "Jumlah kada sah atau balance kada cukup (" + money(u.cents) + ")");
		if (p.num(29) == 1) return ok("Transfer " + money(cents) + " ka " + recipient.name + "?");
		check(p.num(29) == 2, "Mode transfer kada dikenal");
		u.cents -= cents;
		recipient.cents += cents;
		push(recipient, new Packet(1009).put(26, u.name + " mantransfer " + money(cents) + " ka ikam"));
		return ok("Transfer " + money(cents) + " ka " + recipient.name + " sudah. Balance ikam: " + money(u.cents));
	}

	private Packet imDetails(Account u) {
		Packet ok = new Packet(1);
		for (int n = 0; n < 3; n++) {
			if (u.imUser[n] != null) {
				ok.put(15 + 3 * n, u.imUser[n]).put(16 + 3 * n, u.imPassword[n]).put(17 + 3 * n, u.imStatus[n]);
			}
		}
		return ok;
	}

	private Packet setImDetails(Account u, Packet p) {
		for (int n = 0; n < 3; n++) {
			if (p.str(15 + 3 * n) == null) continue;
			u.imUser[n] = clean(p.str(15 + 3 * n));
			if (u.imUser[n] == null) {
				u.imPassword[n] = null;
				u.imStatus[n] = 0;
				u.imOn[n] = false;
			} else {
				u.imPassword[n] = p.str(16 + 3 * n) != null ? p.str(16 + 3 * n) : u.imPassword[n];
				u.imStatus[n] = p.str(17 + 3 * n) != null ? (byte) p.num(17 + 3 * n) : u.imStatus[n];
			}
		}
		return ok(null);
	}

	// ---- helpers ----

	private void logout(Client c) {
		Account u = c.user;
		if (u == null) return;
		c.user = null;
		u.client = null;
		Arrays.fill(u.imOn, false);
		for (Room r : rooms.values()) r.members.remove(u.name);
		for (String id : new ArrayList<>(chats.keySet())) if (chats.get(id).contains(u.name)) leaveChat(u, id);
		notifyWatchers(u);
	}

	// every logged-in user with a contact entry for u gets that entry again (with u's presences)
	private void notifyWatchers(Account u) {
		for (Account a : accounts.values()) {
			if (a.client != null) {
				for (Contact k : a.contacts.values()) {
					boolean watches = u.name.equals(k.username);
					for (int n = 0; n < 3; n++) watches |= k.im[n] != null && k.im[n].equalsIgnoreCase(u.imUser[n]);
					if (watches) a.client.send(contactPacket(k));
				}
			}
		}
	}

	private Packet contactPacket(Contact k) {
		Account u = k.username == null ? null : accounts.get(k.username);
		Packet p = new Packet(1001).put(10, k.id).put(8, k.group).put(7, k.display).put(57, k.username).put(6, k.mobile);
		for (int n = 0; n < 3; n++) {
			boolean on = (u != null && u.imOn[n]) || (k.im[n] != null && imOnline(n, k.im[n]) != null);
			p.put(50 + n, k.im[n]).put(53 + n, on ? 1 : 99);
		}
		return p.put(56, u == null || u.client == null ? 99 : u.presence);
	}

	private static Packet roomItem(Room r) {
		return new Packet(1011).put(1, r.name).put(3, r.limit).put(4, r.members.size());
	}

	private static Packet list(Client c, Set<String> names) {
		for (String name : names) c.send(new Packet(1011).put(1, name));
		return ok(null);
	}

	private void sendToOthers(Set<String> members, String sender, Packet m) {
		for (String name : members) if (!name.equals(sender)) push(accounts.get(name), m);
	}

	// the logged-in user who stored this IM name and is signed in on network n
	private Account imOnline(int n, String name) {
		return accounts.values().stream().filter(a -> a.imOn[n] && name.equalsIgnoreCase(a.imUser[n])).findFirst().orElse(null);
	}

	private static int imNetwork(int code) {
		if (code == 2 || code == 4 || code == 3) return code == 2 ? 0 : code == 4 ? 1 : 2;
		throw new Refusal("Jaringan IM kada dikenal");
	}

	private static void fill(Contact k, Packet p) {
		k.display = p.str(7) != null ? clean(p.str(7)) : k.display;
		k.mobile = p.str(6) != null ? clean(p.str(6)) : k.mobile;
		for (int n = 0; n < 3; n++) k.im[n] = p.str(50 + n) != null ? clean(p.str(50 + n)) : k.im[n];
	}

	private static Contact contact(Account u, int id) {
		Contact k = u.contacts.get(id);
		check(k != null, "Kawan kada ada");
		return k;
	}

	private static boolean hasContact(Account u, String name) {
		return u.contacts.values().stream().anyMatch(k -> name.equals(k.username));
	}

	private static int group(Account u, int id) {
		check(u.groups.containsKey(id), "Grup kada ada");
		return id;
	}

	private static int groupOrFirst(Account u, int id) {
		return u.groups.containsKey(id) ? id : u.groups.keySet().iterator().next();
	}

	private Room room(String name) {
		Room r = rooms.get(key(name));
		check(r != null, "Room " + clean(name) + " kada ada");
		return r;
	}

	private Set<String> chat(Account u, String id) {
		Set<String> members = chats.get(id);
		check(members != null && members.contains(u.name), "Group chat kada ada");
		return members;
	}

	private static void push(Account a, Packet p) {
		if (a != null && a.client != null) a.client.send(p);
	}

	private void sms(String number, String text) {
		out.println("SMS to " + number + ": " + text);
	}

	private static Packet ok(String text) {
		return new Packet(1).put(1, text);
	}

	// the value, or a refusal with the message when it is missing
	private static <T> T required(T value, String message) {
		check(value != null, message);
		return value;
	}

	private static void check(boolean condition, String message) {
		if (!condition) throw new Refusal(message);
	}

	private static String clean(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	private static String key(String name) {
		return name == null ? "" : name.trim().toLowerCase();
	}

	private static String money(int cents) {
		return String.format("AUD$ %d.%02d", cents / 100, cents % 100);
	}

	// ---- state ----

	@SuppressWarnings("serial")
	private static final class Refusal extends RuntimeException {
		Refusal(String message) {
			super(message);
		}
	}

	// one client's state: a TCP connection (packets written at once) or an HTTP session (queued)
	private static final class Client {
		final DataOutputStream stream;
		final ArrayDeque<Packet> queue = new ArrayDeque<>();
		Account user;
		long seen = System.currentTimeMillis();

		Client(DataOutputStream stream) {
			this.stream = stream;
		}

		void send(Packet p) {
			if (stream == null) {
				queue.add(p);
				return;
			}
			try {
				p.write(stream);
				stream.flush();
			} catch (IOException e) {
				// the connection is gone; its reading thread logs the user out
			}
		}
	}

	private static final class Account {
		final String name;
		String password, mobile, code;
		boolean activated;
		int cents, presence = 99;
		Client client;
		final Map<Integer, String> groups = new LinkedHashMap<>();
		final Map<Integer, Contact> contacts = new LinkedHashMap<>();
		final Set<String> blocked = new LinkedHashSet<>();
		final Map<String, Boolean> requests = new LinkedHashMap<>(); // requester -> shares mobile
		final String[] imUser = new String[3]; // MSN, Yahoo!, AIM
		final String[] imPassword = new String[3];
		final byte[] imStatus = new byte[3];
		final boolean[] imOn = new boolean[3];

		Account(String name, String password, String mobile) {
			this.name = name;
			this.password = password;
			this.mobile = mobile;
		}
	}

	private static final class Contact {
		int id, group;
		String display, username, mobile;
		final String[] im = new String[3]; // MSN, Yahoo!, AIM

		Contact(int id, int group) {
			this.id = id;
			this.group = group;
		}
	}

	private static final class Room {
		final String name;
		final int limit;
		final String creator;
		final Set<String> members = new LinkedHashSet<>();

		Room(String name, int limit, String creator) {
			this.name = name;
			this.limit = limit;
			this.creator = creator;
		}

		// the creator, or for a seeded room the member who joined first and is still there
		String owner() {
			return creator != null ? creator : members.isEmpty() ? null : members.iterator().next();
		}
	}

	// a packet: short type, short count, then per attribute short id, kind byte (0 UTF String, 1 byte)
	static final class Packet {
		final short type;
		private final Map<Integer, Object> attributes = new LinkedHashMap<>();

		Packet(int type) {
			this.type = (short) type;
		}

		// null values are left out; booleans become flag bytes, numbers decimal Strings
		Packet put(int id, Object value) {
			if (value instanceof Boolean) value = (byte) ((Boolean) value ? 1 : 0);
			if (value != null) attributes.put(id, value instanceof Byte ? value : value.toString());
			return this;
		}

		String str(int id) {
			Object value = attributes.get(id);
			return value == null ? null : value.toString();
		}

		// -1 when missing or not a number
		int num(int id) {
			try {
				return Integer.parseInt(str(id).trim());
			} catch (RuntimeException e) {
				return -1;
			}
		}

		void write(DataOutputStream out) throws IOException {
			out.writeShort(type);
			out.writeShort(attributes.size());
			for (Map.Entry<Integer, Object> a : attributes.entrySet()) {
				out.writeShort(a.getKey());
				if (a.getValue() instanceof Byte) {
					out.writeByte(1);
					out.writeByte((Byte) a.getValue());
				} else {
					out.writeByte(0);
					out.writeUTF((String) a.getValue());
				}
			}
		}

		static Packet read(DataInputStream in) throws IOException {
			Packet p = new Packet(in.readShort());
			int count = in.readShort();
			for (int i = 0; i < count; i++) {
				int id = in.readShort();
				p.attributes.put(id, in.readByte() == 1 ? in.readByte() : in.readUTF());
			}
			return p;
		}
	}
}
