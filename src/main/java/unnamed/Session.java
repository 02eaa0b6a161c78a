/*
 * One chat: a private chat with a contact (type 1), a group chat (type 2) or a chat room (type 3).
 * Messages are word-wrapped once, when they arrive, into a flat vector of display lines that
 * remember which kind of message they came from, so paint only draws. At most 50 messages are
 * kept; dropping the oldest also drops its lines. The view is a window of lines starting at top:
 * it follows the newest line until the user scrolls up, and follows again once scrolled back down
 * to the end.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Session {
	public int type;
	public String roomId;
	public int protocol;
	public String title;
	public Contact contact;
	public boolean unread = false;

	private static final int MAX_MESSAGES = 50;
	// text inset from the frame on both sides
	private static final int MARGIN = 3;

	/**
	 * One Object[] {Integer kind, String text} per display line.
	 */
	private Vector lines = new Vector();
	/**
	 * Number of display lines of each kept message, oldest first.
	 */
	private Vector lineCounts = new Vector();
	private int top = 0;
	private boolean follow = true;

	/**
	 * canvas is passed by every caller, but a session draws only through the Graphics it is
	 * given.
	 */
	public Session(final MainCanvas canvas, final Contact contact, final int protocol, final int type, final String roomId, final String title) {
		this.contact = contact;
		this.protocol = protocol;
		this.type = type;
		this.roomId = roomId;
		this.title = title;
	}

	public final int contactId() {
		return (this.contact != null) ? this.contact.id : -1;
	}

	public final String getUsername() {
		return (this.type == 1 && this.contact != null) ? this.contact.username : null;
	}

	public final String getMsnName() {
		return (this.contact != null) ? this.contact.msnName : null;
	}

	public final String getYahooName() {
		return (this.contact != null) ? this.contact.yahooName : null;
	}

	public final String getAimName() {
		return (this.contact != null) ? this.contact.aimName : null;
	}

	/**
	 * Null for group chats and rooms, which have no single partner.
	 */
	public final String partnerName() {
		if (this.type != 1 || this.contact == null) {
			return null;
		}
		switch (this.protocol) {
			case 4: {
				return this.contact.msnName;
			}
			case 5: {
				return this.contact.aimName;
			}
			case 6: {
				return this.contact.yahooName;
			}
			default: {
				return this.contact.username;
			}
		}
	}

	/**
	 * kind 0 own message, 1 someone else's, 2 a system line; from may be null, and then only the
	 * text is shown.
	 */
	public final synchronized void addMessage(final int kind, final String from, final String text) {
		final StringBuffer line = new StringBuffer();
		if (from != null && kind != 2) {
			line.append(from).append(": ");
		}
		line.append((text != null) ? text : "");
		final Vector wrapped = Menu.wrap(line.toString(), MainCanvas.width - 2 * MainCanvas.borderWidth - 2 * MARGIN, MainCanvas.measureGraphics.getFont());
		final Integer k = new Integer(kind);
		for (int i = 0; i < wrapped.size(); ++i) {
			this.lines.addElement(new Object[] { k, wrapped.elementAt(i) });
		}
		this.lineCounts.addElement(new Integer(wrapped.size()));
		if (this.lineCounts.size() > MAX_MESSAGES) {
			final int drop = ((Integer) this.lineCounts.elementAt(0)).intValue();
			this.lineCounts.removeElementAt(0);
			for (int i = 0; i < drop; ++i) {
				this.lines.removeElementAt(0);
			}
			this.top = Math.max(0, this.top - drop);
		}
		if (this.follow) {
			this.top = Math.max(0, this.lines.size() - this.visibleLines());
		}
	}

	public final synchronized boolean scrollUp() {
		if (this.top <= 0) {
			return false;
		}
		--this.top;
		this.follow = false;
		return true;
	}

	public final synchronized boolean scrollDown() {
		if (this.top + this.visibleLines() >= this.lines.size()) {
			this.follow = true;
			return false;
		}
		++this.top;
		this.follow = this.top + this.visibleLines() >= this.lines.size();
		return true;
	}

	public final synchronized void paint(final Graphics g) {
		g.setFont(Font.getFont(64, 0, 8));
		final int x = MainCanvas.borderWidth + MARGIN;
		final int y0 = MainCanvas.titleHeight + MainCanvas.borderWidth + 1;
		final int line = lineHeight();
		final int rows = this.visibleLines();
		for (int i = 0; i < rows && this.top + i < this.lines.size(); ++i) {
			final Object[] entry = (Object[]) this.lines.elementAt(this.top + i);
			switch (((Integer) entry[0]).intValue()) {
				case 0: {
					g.setColor(0, 51, 153);
					break;
				}
				case 1: {
					g.setColor(153, 34, 0);
					break;
				}
				default: {
					g.setColor(128, 128, 128);
					break;
				}
			}
			g.drawString((String) entry[1], x, y0 + i * line, 20);
		}
		final int right = MainCanvas.width - MainCanvas.borderWidth;
		if (this.top > 0) {
			MainCanvas.drawArrowUp(g, right - 7, y0 + 1);
		}
		if (this.top + rows < this.lines.size()) {
			MainCanvas.drawArrowDown(g, right - 10, MainCanvas.titleHeight + MainCanvas.contentHeight - MainCanvas.borderWidth - 6);
		}
	}

	private static int lineHeight() {
		return MainCanvas.measureGraphics.getFont().getHeight() + 1;
	}

	private int visibleLines() {
		return Math.max(1, (MainCanvas.contentHeight - 2 * MainCanvas.borderWidth - 2) / lineHeight());
	}
}
