/*
 * Model and painter of the contact list screen. The groups and contacts are static, so the list
 * and its selection survive while MainCanvas and AccountStore share one instance; contacts are
 * kept sorted by name as they are put. From them a flat vector of visible entries is rebuilt on
 * every change: the chat-rooms entry, then each group followed, unless it is collapsed, by its
 * contacts, offline ones only when setting 6 says to show them. That setting is read again only
 * when setChanged(true) asks for it. count and the visible vector are replaced together after
 * each rebuild, so readers never see an index past the end. paint draws a window of rows around
 * the selection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactList {
	/**
	 * Number of visible entries.
	 */
	public int count = 0;

	private static ContactList instance;
	private static Vector groups = new Vector();
	private static Vector contacts = new Vector();
	private static Vector visible = new Vector();
	private static final Contact roomsEntry = new Contact("Chat Rooms", 3, 1, -1);
	private static int selected = 0;
	// index of the first visible row drawn
	private static int top = 0;
	private static boolean changed = true;
	private static boolean showOffline = false;

	public ContactList(final MainCanvas canvas) {
		ContactList.instance = this;
		rebuild();
	}

	/**
	 * An index past the end gives the chat-rooms entry rather than failing.
	 */
	public static Contact getEntry(final int i) {
		final Vector v = ContactList.visible;
		if (i < 0 || i >= v.size()) {
			return ContactList.roomsEntry;
		}
		return (Contact) v.elementAt(i);
	}

	public static int getSelectedIndex() {
		return ContactList.selected;
	}

	public static void clear() {
		synchronized (lock()) {
			ContactList.groups.removeAllElements();
			ContactList.contacts.removeAllElements();
			ContactList.selected = 0;
			ContactList.top = 0;
			rebuild();
		}
	}

	/**
	 * Rebuilding happens at once, reading setting 6 again, so count is right for callers that
	 * read it straight after.
	 */
	public static void setChanged(final boolean changed) {
		synchronized (lock()) {
			ContactList.changed = changed;
			if (changed) {
				rebuild();
			}
		}
	}

	/**
	 * A copy, so callers can walk it while AccountStore changes the groups.
	 */
	public final synchronized Vector getGroups() {
		final Vector copy = new Vector();
		for (int i = 0; i < ContactList.groups.size(); ++i) {
			copy.addElement(ContactList.groups.elementAt(i));
		}
		return copy;
	}

	public final synchronized void moveUp() {
		if (ContactList.selected > 0) {
			--ContactList.selected;
		}
		this.reveal();
	}

	public final synchronized void moveDown() {
		if (ContactList.selected < this.count - 1) {
			++ContactList.selected;
		}
		this.reveal();
	}

	public final synchronized void pageUp() {
		final int rows = rowsPerScreen();
		ContactList.selected = Math.max(0, ContactList.selected - rows);
		ContactList.top = Math.max(0, ContactList.top - rows);
		this.reveal();
	}

	public final synchronized void pageDown() {
		final int rows = rowsPerScreen();
		ContactList.selected = Math.min(this.count - 1, ContactList.selected + rows);
		ContactList.top = Math.min(Math.max(0, this.count - rows), ContactList.top + rows);
		this.reveal();
	}

	public final synchronized void jumpToTop() {
		ContactList.selected = 0;
		this.reveal();
	}

	public final synchronized void jumpToBottom() {
		ContactList.selected = this.count - 1;
		this.reveal();
	}

	public final synchronized void setCollapsed(final boolean collapsed, final int visibleIndex) {
		final Contact entry = getEntry(visibleIndex);
		if (entry.kind == 0) {
			entry.collapsed = collapsed;
			rebuild();
		}
	}

	public final synchronized void paint(final Graphics g) {
		final Font font = Font.getFont(64, 0, 8);
		g.setFont(font);
		final Vector v = ContactList.visible;
		final int x = MainCanvas.borderWidth;
		final int y0 = MainCanvas.titleHeight + MainCanvas.borderWidth;
		final int w = MainCanvas.width - 2 * MainCanvas.borderWidth;
		final int h = MainCanvas.contentHeight - 2 * MainCanvas.borderWidth;
		final int row = rowHeight();
		final int textHeight = MainCanvas.fontHeight(g);
		this.reveal();
		int y = y0;
		for (int i = ContactList.top; i < v.size() && y < y0 + h; ++i) {
			final Contact c = (Contact) v.elementAt(i);
			if (i == ContactList.selected) {
				g.setColor(253, 216, 137);
				g.fillRect(x, y, w, row);
				g.setColor(229, 151, 0);
				g.drawRect(x, y, w - 1, row - 1);
			} else if (c.kind != 1) {
				g.setColor(232, 240, 252);
				g.fillRect(x, y, w, row);
			}
			int icon;
			String label;
			if (c.kind == 0) {
				icon = c.collapsed ? 10 : 9;
				label = new StringBuffer((c.groupName != null) ? c.groupName : "").append(" (").append(onlineCount(c.groupId)).append("/").append(c.memberCount).append(")").toString();
			} else if (c.kind == 3) {
				icon = 11;
				label = c.displayName;
			} else {
				icon = (c.presence == 1) ? 5 : ((c.presence == 3) ? 6 : ((c.presence == 4) ? 7 : 8));
				label = nameOf(c);
			}
			final Image image = MainCanvas.getIcon(icon);
			if (image != null) {
				g.drawImage(image, x + 2, y + (row - 12) / 2, 20);
			}
			if (c.kind == 1 && c.presence == 99) {
				g.setColor(128, 128, 128);
			} else if (c.kind == 1) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(51, 85, 153);
			}
			// the right end stays free for the scroll arrows
			g.drawString(MainCanvas.truncateText(label, w - 30, g), x + 18, y + (row - textHeight) / 2, 20);
			y += row;
		}
		if (ContactList.top > 0) {
			MainCanvas.drawArrowUp(g, x + w - 7, y0 + 2);
		}
		if (ContactList.top + rowsPerScreen() < v.size()) {
			MainCanvas.drawArrowDown(g, x + w - 10, y0 + h - 6);
		}
	}

	public final synchronized void putGroup(final int groupId, final String name) {
		final Contact group = this.findGroup(groupId);
		if (group != null) {
			group.groupName = name;
			group.displayName = name;
		} else {
			ContactList.groups.addElement(new Contact(name, 0, 99, groupId));
		}
		rebuild();
	}

	public final synchronized void removeGroup(final int groupId) {
		final Contact group = this.findGroup(groupId);
		if (group != null) {
			ContactList.groups.removeElement(group);
			rebuild();
		}
	}

	/**
	 * Replaces the contact with the same id and inserts c where its name sorts.
	 */
	public final synchronized void putContact(final Contact c) {
		if (c.id != -1) {
			final Contact old = this.getContact(c.id);
			if (old != null) {
				ContactList.contacts.removeElement(old);
			}
		}
		int i = 0;
		while (i < ContactList.contacts.size() && compare(nameOf((Contact) ContactList.contacts.elementAt(i)), nameOf(c)) <= 0) {
			++i;
		}
		ContactList.contacts.insertElementAt(c, i);
		rebuild();
	}

	public final synchronized void removeContact(final int id) {
		final Contact c = this.getContact(id);
		if (c != null) {
			ContactList.contacts.removeElement(c);
			rebuild();
		}
	}

	public final synchronized Contact getContact(final int id) {
		for (int i = 0; i < ContactList.contacts.size(); ++i) {
			final Contact c = (Contact) ContactList.contacts.elementAt(i);
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The lookup ColorUtil uses for incoming messages: the contact whose name on protocol (1 own
	 * network, 4 MSN, 5 AIM, 6 Yahoo!) equals name, searched among all contacts, shown or not.
	 */
	final synchronized Contact findByName(final int protocol, final String name) {
		for (int i = 0; name != null && i < ContactList.contacts.size(); ++i) {
			final Contact c = (Contact) ContactList.contacts.elementAt(i);
			final String own = (protocol == 4) ? c.msnName : ((protocol == 5) ? c.aimName : ((protocol == 6) ? c.yahooName : c.username));
			if (name.equals(own)) {
				return c;
			}
		}
		return null;
	}

	private static Object lock() {
		return (ContactList.instance != null) ? ContactList.instance : ContactList.groups;
	}

	private Contact findGroup(final int groupId) {
		for (int i = 0; i < ContactList.groups.size(); ++i) {
			final Contact group = (Contact) ContactList.groups.elementAt(i);
			if (group.groupId == groupId) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Builds the visible entries into a new vector and swaps it in, keeping the same entry (or
	 * contact id) selected when it is still shown.
	 */
	private static void rebuild() {
		if (ContactList.changed) {
			ContactList.showOffline = MainCanvas.readSetting(6) == 1;
			ContactList.changed = false;
		}
		final Contact current = getEntry(ContactList.selected);
		final Vector v = new Vector();
		v.addElement(ContactList.roomsEntry);
		for (int g = 0; g < ContactList.groups.size(); ++g) {
			final Contact group = (Contact) ContactList.groups.elementAt(g);
			group.memberCount = 0;
			v.addElement(group);
			for (int i = 0; i < ContactList.contacts.size(); ++i) {
				final Contact c = (Contact) ContactList.contacts.elementAt(i);
				if (c.groupId == group.groupId) {
					++group.memberCount;
					if (!group.collapsed && (c.presence != 99 || ContactList.showOffline)) {
						v.addElement(c);
					}
				}
			}
		}
		int index = v.indexOf(current);
		// a pushed contact is a new object: find it again by its id
		for (int i = 0; index < 0 && current.kind == 1 && i < v.size(); ++i) {
			if (((Contact) v.elementAt(i)).kind == 1 && ((Contact) v.elementAt(i)).id == current.id) {
				index = i;
			}
		}
		if (index >= 0) {
			ContactList.selected = index;
		} else if (ContactList.selected >= v.size()) {
			ContactList.selected = v.size() - 1;
		}
		ContactList.visible = v;
		if (ContactList.instance != null) {
			ContactList.instance.count = v.size();
		}
	}

	/**
	 * Scrolls the window so the selection is inside it and no rows are wasted past the end.
	 */
	private void reveal() {
		final int rows = rowsPerScreen();
		if (ContactList.selected < ContactList.top) {
			ContactList.top = ContactList.selected;
		} else if (ContactList.selected >= ContactList.top + rows) {
			ContactList.top = ContactList.selected - rows + 1;
		}
		ContactList.top = Math.max(0, Math.min(ContactList.top, this.count - rows));
	}

	private static int onlineCount(final int groupId) {
		int n = 0;
		for (int i = 0; i < ContactList.contacts.size(); ++i) {
			final Contact c = (Contact) ContactList.contacts.elementAt(i);
			if (c.groupId == groupId && c.presence != 99) {
				++n;
			}
		}
		return n;
	}

	private static int rowHeight() {
		return Font.getFont(64, 0, 8).getHeight() + 2;
	}

	private static int rowsPerScreen() {
		return Math.max(1, (MainCanvas.contentHeight - 2 * MainCanvas.borderWidth) / rowHeight());
	}

	private static String nameOf(final Contact c) {
		if (c.displayName != null) {
			return c.displayName;
		}
		if (c.username != null) {
			return c.username;
		}
		if (c.msnName != null) {
			return c.msnName;
		}
		if (c.yahooName != null) {
			return c.yahooName;
		}
		if (c.aimName != null) {
			return c.aimName;
		}
		return (c.mobile != null) ? c.mobile : "";
	}

	/**
	 * Case-insensitive order without allocating lower-case copies.
	 */
	private static int compare(final String a, final String b) {
		final int n = Math.min(a.length(), b.length());
		for (int i = 0; i < n; ++i) {
			final int d = Character.toLowerCase(a.charAt(i)) - Character.toLowerCase(b.charAt(i));
			if (d != 0) {
				return d;
			}
		}
		return a.length() - b.length();
	}
}
