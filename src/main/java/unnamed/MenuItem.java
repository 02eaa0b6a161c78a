/*
 * One row of a MenuScreen form. It only carries data: MenuScreen decides from type how the row is
 * painted and whether it can take focus. Types: 0 text field, 1 password field, 2 label, 4
 * separator, 5 button, 6 one line of a wrapped check text. label is the caption drawn for the row,
 * text the value a field holds (for check texts the key that MenuScreen.getValue returns), checked
 * the state of a check box, and leadLine marks the first line of a check text, the one that draws
 * the box and takes focus.
 */
package unnamed;

public final class MenuItem {
	public int type;
	public String label;
	public String text;
	public boolean checked;
	public boolean leadLine;

	/**
	 * Plain rows. The owning screen is passed by every caller, but an item needs nothing from it.
	 */
	public MenuItem(final MenuScreen owner, final boolean checked, final String text, final int type, final String label) {
		this(owner, false, checked, text, type, label);
	}

	/**
	 * Check-text lines: key is stored in text, so that every line of one wrapped sentence answers
	 * with the same key.
	 */
	public MenuItem(final MenuScreen owner, final boolean leadLine, final boolean checked, final String key, final int type, final String label) {
		this.leadLine = leadLine;
		this.checked = checked;
		this.text = key;
		this.type = type;
		this.label = label;
	}
}
