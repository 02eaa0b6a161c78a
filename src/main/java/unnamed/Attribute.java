/*
 * One field of a packet: a numeric id and either a String or a single byte value. Numbers travel
 * as decimal Strings, flags as bytes.
 */
package unnamed;

public final class Attribute {
	public int id;
	public String text = null;
	public byte value = 0;
	// true when the attribute holds a byte rather than a String
	public boolean isByte = false;

	public Attribute(final int id, final String text) {
		this.id = id;
		this.text = text;
	}

	public Attribute(final int id, final byte value) {
		this.id = id;
		this.value = value;
		this.isByte = true;
	}
}
