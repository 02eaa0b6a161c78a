/*
 * Keeps the open chat sessions and paints the title bar above the contact list and the chats.
 * activeIndex is the session shown, or -1 for the contact list; the left and right keys cycle
 * through -1 and every session, and each change of view also sets MainCanvas.screenId (10 list,
 * 6 chat). Incoming messages find their session by room id or by protocol and partner name,
 * opening one when needed, and mark it unread unless it is the one shown. blend computes the
 * colours of the vertical gradients drawn here, in Menu and in MenuScreen's buttons.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ColorUtil {
	public int activeIndex = -1;

	private MainCanvas canvas;
	private ContactList list;
	private Vector sessions = new Vector();

	public ColorUtil(final MainCanvas canvas, final ContactList list) {
		this.canvas = canvas;
		this.list = list;
	}

	/**
	 * Colour at i on a linear gradient from colour 1 at start to colour 2 at end; i outside the
	 * range gives the nearer end, and start == end gives colour 1.
	 */
	public static int[] blend(final int r1, final int g1, final int b1, final int r2, final int g2, final int b2, final int i, final int start, final int end) {
		int num = i - start;
		int den = end - start;
		if (den < 0) {
			num = -num;
			den = -den;
		}
		if (den == 0 || num <= 0) {
			return new int[] { r1, g1, b1 };
		}
		if (num >= den) {
			return new int[] { r2, g2, b2 };
		}
		return new int[] { r1 + (r2 - r1) * num / den, g1 + (g2 - g1) * num / den, b1 + (b2 - b1) * num / den };
	}

	public final Session getSession(final int i) {
		return (Session) this.sessions.elementAt(i);
	}

	public final int size() {
		return this.sessions.size();
	}

	/**
	 * Reuses the private chat with the same protocol and partner; a reused chat whose contact was
	 * built locally takes over a server contact passed in now.
	 */
	public final synchronized void openChat(final Contact c, final int protocol, final int type) {
		final String name = nameOn(c, protocol);
		int index = this.findPrivate(protocol, name);
		// a contact without a name on protocol can only be matched by the object itself
		for (int i = 0; index < 0 && i < this.sessions.size(); ++i) {
			if (this.getSession(i).type == 1 && this.getSession(i).protocol == protocol && this.getSession(i).contact == c) {
				index = i;
			}
		}
		if (index < 0) {
			this.sessions.addElement(new Session(this.canvas, c, protocol, type, null, (c.displayName != null) ? c.displayName : name));
			index = this.sessions.size() - 1;
		} else if (c.id != -1) {
			this.getSession(index).contact = c;
		}
		this.show(index);
		this.canvas.menuState = 0;
	}

	public final synchronized void closeCurrent() {
		if (this.activeIndex >= 0 && this.activeIndex < this.sessions.size()) {
			this.sessions.removeElementAt(this.activeIndex);
		}
		this.show(-1);
	}

	/**
	 * direction 1 goes left (previous), 2 right (next); positions run -1, 0 .. size-1 and wrap.
	 */
	public final synchronized void switchChat(final int direction) {
		final int positions = this.sessions.size() + 1;
		int p = this.activeIndex + 1;
		if (direction == 1) {
			p = (p + positions - 1) % positions;
		} else if (direction == 2) {
			p = (p + 1) % positions;
		}
		this.show(p - 1);
	}

	public final synchronized void update(final int index, final int screenId) {
		this.activeIndex = (index >= 0 && index < this.sessions.size()) ? index : -1;
		if (this.activeIndex >= 0) {
			this.getSession(this.activeIndex).unread = false;
		}
		MainCanvas.screenId = screenId;
	}

	public final synchronized int openRoom(final String roomId, final String title, final int type) {
		int index = this.indexOfRoom(roomId);
		if (index < 0) {
			this.sessions.addElement(new Session(this.canvas, null, 1, type, roomId, title));
			index = this.sessions.size() - 1;
		}
		return index;
	}

	public final synchronized int indexOfRoom(final String roomId) {
		for (int i = 0; roomId != null && i < this.sessions.size(); ++i) {
			if (roomId.equals(this.getSession(i).roomId)) {
				return i;
			}
		}
		return -1;
	}

	public final synchronized void remove(final int index) {
		if (index < 0 || index >= this.sessions.size()) {
			return;
		}
		this.sessions.removeElementAt(index);
		if (index == this.activeIndex) {
			this.activeIndex = -1;
			if (MainCanvas.screenId == 6) {
				MainCanvas.screenId = 10;
			}
		} else if (index < this.activeIndex) {
			--this.activeIndex;
		}
	}

	/**
	 * A chat left showing (screen 6) falls back to the list, since there is no session to draw.
	 */
	public final synchronized void clear() {
		this.sessions.removeAllElements();
		this.activeIndex = -1;
		if (MainCanvas.screenId == 6) {
			MainCanvas.screenId = 10;
		}
	}

	/**
	 * A session for roomId that already exists is returned as it is.
	 */
	public final synchronized int toGroupChat(final String partner, final String roomId, final String title) {
		int index = this.indexOfRoom(roomId);
		if (index >= 0) {
			return index;
		}
		index = this.findPrivate(1, partner);
		if (index >= 0) {
			final Session s = this.getSession(index);
			s.type = 2;
			s.roomId = roomId;
			s.title = title;
			s.contact = null;
			return index;
		}
		this.sessions.addElement(new Session(this.canvas, null, 1, 2, roomId, title));
		return this.sessions.size() - 1;
	}

	/**
	 * A new private chat uses the list's contact with that name on protocol, or else a local
	 * online contact carrying only that name.
	 */
	public final synchronized int receive(final int protocol, final String sender, final String roomId, final int type, final String text) {
		int index;
		if (roomId != null) {
			index = this.indexOfRoom(roomId);
			if (index < 0) {
				this.sessions.addElement(new Session(this.canvas, null, protocol, type, roomId, roomId));
				index = this.sessions.size() - 1;
			}
		} else {
			index = this.findPrivate(protocol, sender);
			if (index < 0) {
				Contact c = this.list.findByName(protocol, sender);
				if (c == null) {
					c = new Contact(sender, 1, 1, 0);
					c.setField((protocol == 4) ? 50 : ((protocol == 5) ? 52 : ((protocol == 6) ? 51 : 57)), sender);
				}
				this.sessions.addElement(new Session(this.canvas, c, protocol, 1, null, (c.displayName != null) ? c.displayName : sender));
				index = this.sessions.size() - 1;
			}
		}
		final Session s = this.getSession(index);
		s.addMessage((sender == null) ? 2 : 1, sender, text);
		if (index != this.activeIndex) {
			s.unread = true;
		}
		return index;
	}

	public final synchronized void paint(final Graphics g) {
		g.setFont(Font.getFont(64, 0, 8));
		final int w = MainCanvas.width;
		final int h = MainCanvas.titleHeight;
		for (int y = 0; y < h; ++y) {
			final int[] c = blend(132, 168, 228, 51, 85, 153, y, 0, h - 1);
			g.setColor(c[0], c[1], c[2]);
			g.drawLine(0, y, w - 1, y);
		}
		String title = "Kontak";
		if (this.activeIndex >= 0 && this.activeIndex < this.sessions.size()) {
			title = this.getSession(this.activeIndex).title;
		}
		g.setColor(255, 255, 255);
		g.drawString(MainCanvas.truncateText((title != null) ? title : "", w - 44, g), w / 2, (h - MainCanvas.fontHeight(g)) / 2, 17);
		final int mid = h / 2;
		if (this.sessions.size() > 0) {
			g.fillTriangle(2, mid, 6, mid - 4, 6, mid + 4);
			g.fillTriangle(w - 3, mid, w - 7, mid - 4, w - 7, mid + 4);
		}
		int unread = 0;
		for (int i = 0; i < this.sessions.size(); ++i) {
			if (i != this.activeIndex && this.getSession(i).unread) {
				++unread;
			}
		}
		if (unread > 0) {
			g.setColor(255, 204, 0);
			g.drawString(new StringBuffer().append(unread).append('*').toString(), w - 10, (h - MainCanvas.fontHeight(g)) / 2, 24);
		}
		if (this.canvas.busy && this.canvas.cursorBlink) {
			g.setColor(255, 204, 0);
			g.fillArc(10, mid - 3, 6, 6, 0, 360);
		}
	}

	/**
	 * Makes index the shown view (-1 the list), sets the base screen to match and clears the
	 * shown chat's unread mark.
	 */
	private void show(final int index) {
		this.activeIndex = index;
		if (index >= 0) {
			this.getSession(index).unread = false;
			MainCanvas.screenId = 6;
		} else {
			MainCanvas.screenId = 10;
		}
	}

	private int findPrivate(final int protocol, final String partner) {
		for (int i = 0; partner != null && i < this.sessions.size(); ++i) {
			final Session s = this.getSession(i);
			if (s.type == 1 && s.protocol == protocol && partner.equals(s.partnerName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The name c has on protocol: 4 MSN, 5 AIM, 6 Yahoo!, anything else the own network.
	 */
	private static String nameOn(final Contact c, final int protocol) {
		switch (protocol) {
			case 4: {
				return c.msnName;
			}
			case 5: {
				return c.aimName;
			}
			case 6: {
				return c.yahooName;
			}
			default: {
				return c.username;
			}
		}
	}
}
