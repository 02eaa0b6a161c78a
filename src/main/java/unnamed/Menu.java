/*
 * A popup drawn by MainCanvas over the contact list, a chat or a form: a title strip, then an
 * optional message word-wrapped to the popup width, then a list of items. Items have a label
 * (null draws a separator line), a type (1 normal, 2 disabled and drawn grey), an optional suffix
 * drawn right-aligned after the label, and two ints, id and value, that only the caller reads.
 * width and height are recomputed whenever the content changes, so MainCanvas can always centre
 * the popup with them. A popup taller than the content area shows a window of its body that
 * moveUp and moveDown scroll, and the progress popup (state 23) animates a row of dots while
 * startProgress holds the canvas busy.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu {
	public int state;
	public String title;
	public int parentState;
	public int selectedIndex = 0;
	public int width;
	public int height;

	// horizontal text inset on both sides of the popup
	private static final int MARGIN = 6;
	// extra right inset that keeps text clear of the scroll arrows
	private static final int ARROW_SPACE = 10;
	private static final int SEPARATOR_HEIGHT = 5;

	private MainCanvas canvas;
	/**
	 * One Object[] per row: {Integer id, String label, Integer type, String suffix, Integer value}.
	 */
	private Vector items = new Vector();
	private String message;
	private Vector lines = new Vector();
	/**
	 * Pixel offset of the body content shown at the top of the body area.
	 */
	private int scrollY = 0;
	private boolean scrollable = false;
	private boolean progress = false;
	private boolean lastBlink = false;
	private int phase = 0;

	public Menu(final MainCanvas canvas, final int state, final String title, final int parentState) {
		this.canvas = canvas;
		this.state = state;
		this.title = title;
		this.parentState = parentState;
		this.layout();
	}

	public final synchronized void addItem(final int id, final String label, final byte type, final String suffix, final int value) {
		this.items.addElement(new Object[] { new Integer(id), label, new Integer(type), suffix, new Integer(value) });
		this.layout();
	}

	public final synchronized void setItem(final int index, final int id, final String label, final byte type, final String suffix, final int value) {
		this.items.setElementAt(new Object[] { new Integer(id), label, new Integer(type), suffix, new Integer(value) }, index);
		this.layout();
	}

	/**
	 * Out-of-range indexes answer null, -1 or "disabled", so a selection on an empty menu does
	 * nothing instead of failing.
	 */
	public final String getLabel(final int i) {
		final Object[] row = this.row(i);
		return (row == null) ? null : (String) row[1];
	}

	public final int getValue(final int i) {
		final Object[] row = this.row(i);
		return (row == null) ? -1 : ((Integer) row[4]).intValue();
	}

	public final int getId(final int i) {
		final Object[] row = this.row(i);
		return (row == null) ? -1 : ((Integer) row[0]).intValue();
	}

	public final boolean isDisabled(final int i) {
		final Object[] row = this.row(i);
		return row == null || ((Integer) row[2]).intValue() == 2;
	}

	public final int size() {
		return this.items.size();
	}

	public final synchronized void reset() {
		this.selectedIndex = this.firstSelectable();
		this.scrollY = 0;
	}

	public final synchronized void moveUp() {
		if (this.firstSelectable() < 0) {
			this.scrollBy(-this.lineHeight());
			return;
		}
		int i = this.selectedIndex;
		do {
			i = (i <= 0) ? this.items.size() - 1 : i - 1;
		} while (this.getLabel(i) == null);
		this.selectedIndex = i;
		this.reveal(i);
	}

	public final synchronized void moveDown() {
		if (this.firstSelectable() < 0) {
			this.scrollBy(this.lineHeight());
			return;
		}
		int i = this.selectedIndex;
		do {
			i = (i + 1 >= this.items.size()) ? 0 : i + 1;
		} while (this.getLabel(i) == null);
		this.selectedIndex = i;
		this.reveal(i);
	}

	public final synchronized void setMessage(final String text) {
		this.message = text;
		this.scrollY = 0;
		this.layout();
	}

	/**
	 * The flag is changed under the menu's lock, but the canvas is called outside it, because
	 * MainCanvas calls in here while holding its own lock.
	 */
	public final void startProgress() {
		synchronized (this) {
			if (this.progress) {
				return;
			}
			this.progress = true;
			this.layout();
		}
		this.canvas.incBusy();
	}

	public final void stopProgress() {
		synchronized (this) {
			if (!this.progress) {
				return;
			}
			this.progress = false;
			this.layout();
		}
		this.canvas.decBusy();
	}

	public final synchronized void paint(final Graphics g) {
		g.setFont(Font.getFont(64, 0, 8));
		final int x0 = (MainCanvas.width - this.width) / 2;
		final int y0 = (MainCanvas.contentHeight - this.height) / 2 + MainCanvas.titleHeight;
		final int head = this.headHeight();
		final int row = this.rowHeight();
		final int textHeight = MainCanvas.fontHeight(g);
		final int right = x0 + this.width - MARGIN - (this.scrollable ? ARROW_SPACE : 0);
		g.setColor(255, 255, 255);
		g.fillRect(x0, y0, this.width, this.height);
		for (int i = 0; i < head; ++i) {
			final int[] c = ColorUtil.blend(132, 168, 228, 51, 85, 153, i, 0, head - 1);
			g.setColor(c[0], c[1], c[2]);
			g.drawLine(x0, y0 + i, x0 + this.width - 1, y0 + i);
		}
		g.setColor(255, 255, 255);
		g.drawString(MainCanvas.truncateText((this.title != null) ? this.title : "", this.width - 2 * MARGIN, g), x0 + this.width / 2, y0 + (head - textHeight) / 2, 17);
		// the body is clipped so a scrolled window never draws over the title strip
		final int bodyTop = y0 + head + 2;
		final int bodyHeight = this.height - head - 4;
		g.clipRect(x0 + 1, bodyTop, this.width - 2, bodyHeight);
		int y = bodyTop - this.scrollY;
		g.setColor(0, 0, 0);
		for (int i = 0; i < this.lines.size(); ++i) {
			g.drawString((String) this.lines.elementAt(i), x0 + MARGIN, y, 20);
			y += this.lineHeight();
		}
		if (this.progress) {
			// three dots; the dark one steps on each time the canvas blink flag flips
			if (this.canvas.cursorBlink != this.lastBlink) {
				this.lastBlink = this.canvas.cursorBlink;
				this.phase = (this.phase + 1) % 3;
			}
			final int cx = x0 + this.width / 2 - 10;
			for (int i = 0; i < 3; ++i) {
				if (i == this.phase) {
					g.setColor(51, 85, 153);
				} else {
					g.setColor(188, 212, 246);
				}
				g.fillRect(cx + 8 * i, y + 2, 4, 4);
			}
			y += this.lineHeight() + 2;
		}
		if (this.lines.size() > 0 && this.items.size() > 0) {
			y += 4;
		}
		for (int i = 0; i < this.items.size(); ++i) {
			final String label = this.getLabel(i);
			if (label == null) {
				g.setColor(170, 170, 170);
				g.drawLine(x0 + 4, y + SEPARATOR_HEIGHT / 2, x0 + this.width - 5, y + SEPARATOR_HEIGHT / 2);
				y += SEPARATOR_HEIGHT;
				continue;
			}
			if (i == this.selectedIndex) {
				g.setColor(253, 216, 137);
				g.fillRect(x0 + 2, y, this.width - 4, row - 1);
				g.setColor(229, 151, 0);
				g.drawRect(x0 + 2, y, this.width - 5, row - 2);
			}
			final String suffix = (String) this.row(i)[3];
			int labelWidth = right - x0 - MARGIN;
			if (this.isDisabled(i)) {
				g.setColor(160, 160, 160);
			} else {
				g.setColor(51, 85, 153);
			}
			if (suffix != null) {
				g.drawString(suffix, right, y + (row - textHeight) / 2, 24);
				labelWidth -= g.getFont().stringWidth(suffix) + 8;
			}
			if (!this.isDisabled(i)) {
				g.setColor(0, 0, 0);
			}
			g.drawString(MainCanvas.truncateText(label, labelWidth, g), x0 + MARGIN, y + (row - textHeight) / 2, 20);
			y += row;
		}
		g.setClip(x0, y0, this.width, this.height);
		if (this.scrollY > 0) {
			MainCanvas.drawArrowUp(g, x0 + this.width - 8, bodyTop + 1);
		}
		if (this.scrollY + bodyHeight < this.contentHeight()) {
			MainCanvas.drawArrowDown(g, x0 + this.width - 11, bodyTop + bodyHeight - 5);
		}
		g.setColor(51, 85, 153);
		g.drawRect(x0, y0, this.width - 1, this.height - 1);
	}

	private Object[] row(final int i) {
		if (i < 0 || i >= this.items.size()) {
			return null;
		}
		return (Object[]) this.items.elementAt(i);
	}

	private int firstSelectable() {
		for (int i = 0; i < this.items.size(); ++i) {
			if (this.getLabel(i) != null) {
				return i;
			}
		}
		return -1;
	}

	private static Font font() {
		return MainCanvas.measureGraphics.getFont();
	}

	private int headHeight() {
		return font().getHeight() + 4;
	}

	private int rowHeight() {
		return font().getHeight() + 4;
	}

	private int lineHeight() {
		return font().getHeight() + 1;
	}

	/**
	 * Height of everything below the title strip: message lines, the progress dots, a gap, and
	 * the items.
	 */
	private int contentHeight() {
		int h = this.lines.size() * this.lineHeight();
		if (this.progress) {
			h += this.lineHeight() + 2;
		}
		if (this.lines.size() > 0 && this.items.size() > 0) {
			h += 4;
		}
		return h + this.itemTop(this.items.size()) - this.itemTop(0);
	}

	/**
	 * Offset of item i from the top of the body content.
	 */
	private int itemTop(final int i) {
		int y = this.lines.size() * this.lineHeight();
		if (this.progress) {
			y += this.lineHeight() + 2;
		}
		if (this.lines.size() > 0 && this.items.size() > 0) {
			y += 4;
		}
		for (int k = 0; k < i; ++k) {
			y += (this.getLabel(k) == null) ? SEPARATOR_HEIGHT : this.rowHeight();
		}
		return y;
	}

	/**
	 * Sizes the popup to its content. The message is wrapped to the widest popup allowed and the
	 * width then shrinks to the widest line, so nothing needs wrapping twice unless the popup
	 * turns out taller than the screen and must leave room for the scroll arrows.
	 */
	private void layout() {
		final Font font = font();
		final int max = MainCanvas.width - 16;
		final int min = Math.min(100, max);
		this.scrollable = false;
		for (int pass = 0; pass < 2; ++pass) {
			final int extra = this.scrollable ? ARROW_SPACE : 0;
			this.lines = wrap(this.message, max - 2 * MARGIN - extra, font);
			int w = font.stringWidth((this.title != null) ? this.title : "") + 2 * MARGIN;
			for (int i = 0; i < this.lines.size(); ++i) {
				w = Math.max(w, font.stringWidth((String) this.lines.elementAt(i)) + 2 * MARGIN + extra);
			}
			for (int i = 0; i < this.items.size(); ++i) {
				final Object[] row = (Object[]) this.items.elementAt(i);
				if (row[1] != null) {
					w = Math.max(w, font.stringWidth((String) row[1]) + 2 * MARGIN + extra + ((row[3] != null) ? font.stringWidth((String) row[3]) + 8 : 0));
				}
			}
			this.width = Math.min(Math.max(w, min), max);
			final int full = this.headHeight() + 4 + Math.max(this.contentHeight(), this.rowHeight());
			this.height = Math.min(full, MainCanvas.contentHeight - 8);
			if (full <= this.height || this.scrollable) {
				break;
			}
			this.scrollable = true;
		}
		if (this.getLabel(this.selectedIndex) == null && this.firstSelectable() >= 0) {
			this.selectedIndex = this.firstSelectable();
		}
		this.scrollBy(0);
	}

	private int bodyHeight() {
		return this.height - this.headHeight() - 4;
	}

	/**
	 * Scrolls the body by dy pixels, kept between the top and the last full window.
	 */
	private void scrollBy(final int dy) {
		this.scrollY = Math.max(0, Math.min(this.scrollY + dy, this.contentHeight() - this.bodyHeight()));
	}

	private void reveal(final int i) {
		// the first selectable item also brings the message above it back into view
		if (i == this.firstSelectable()) {
			this.scrollY = 0;
		}
		final int top = this.itemTop(i);
		final int bottom = top + this.rowHeight();
		if (top < this.scrollY) {
			this.scrollY = top;
		} else if (bottom > this.scrollY + this.bodyHeight()) {
			this.scrollY = bottom - this.bodyHeight();
		}
		this.scrollBy(0);
	}

	/**
	 * Splits text at '\n' and packs each paragraph's space-separated words greedily into lines no
	 * wider than maxWidth; a word wider than a whole line is cut between characters.
	 */
	static Vector wrap(final String text, final int maxWidth, final Font font) {
		final Vector out = new Vector();
		if (text == null) {
			return out;
		}
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			final String paragraph = text.substring(start, end);
			String line = "";
			int i = 0;
			while (i < paragraph.length()) {
				int space = paragraph.indexOf(' ', i);
				if (space < 0) {
					space = paragraph.length();
				}
				String word = paragraph.substring(i, space);
				i = space + 1;
				final String joined = (line.length() == 0) ? word : new StringBuffer(line).append(' ').append(word).toString();
				if (font.stringWidth(joined) <= maxWidth) {
					line = joined;
					continue;
				}
				if (line.length() > 0) {
					out.addElement(line);
				}
				while (word.length() > 1 && font.stringWidth(word) > maxWidth) {
					int n = 1;
					while (n < word.length() - 1 && font.substringWidth(word, 0, n + 1) <= maxWidth) {
						++n;
					}
					out.addElement(word.substring(0, n));
					word = word.substring(n);
				}
				line = word;
			}
			out.addElement(line);
			start = end + 1;
		}
		return out;
	}
}
