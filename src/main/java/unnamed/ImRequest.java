/*
 * A packet of the chat protocol, the same for both transports: a short type, then the attribute
 * count as a short, then each attribute as a short id, a kind byte (0 String in UTF, 1 byte) and
 * its value. Requests and the server's answers and pushes all use it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ImRequest {
	public short type;
	private Vector attributes = new Vector();

	public ImRequest(final short type) {
		this.type = type;
	}

	/**
	 * An attribute whose id is already present replaces the old one, so a cached request can be
	 * filled again before it is resent.
	 */
	public final void add(final Attribute attribute) {
		for (int i = 0; i < this.attributes.size(); ++i) {
			if (((Attribute) this.attributes.elementAt(i)).id == attribute.id) {
				this.attributes.setElementAt(attribute, i);
				return;
			}
		}
		this.attributes.addElement(attribute);
	}

	public final Attribute get(final int id) {
		for (int i = 0; i < this.attributes.size(); ++i) {
			if (((Attribute) this.attributes.elementAt(i)).id == id) {
				return (Attribute) this.attributes.elementAt(i);
			}
		}
		return null;
	}

	public final int size() {
		return this.attributes.size();
	}

	public final Attribute attributeAt(final int i) {
		return (Attribute) this.attributes.elementAt(i);
	}

	// null when the attribute is missing; a byte attribute gives its decimal text
	public final String getString(final int id) {
		final Attribute attribute = this.get(id);
		if (attribute == null) {
			return null;
		}
		return attribute.isByte ? String.valueOf(attribute.value) : attribute.text;
	}

	// -1 when the attribute is missing or not a number
	public final int getInt(final int id) {
		final Attribute attribute = this.get(id);
		if (attribute == null) {
			return -1;
		}
		if (attribute.isByte) {
			return attribute.value;
		}
		try {
			return Integer.parseInt(attribute.text);
		} catch (Exception ex) {
			return -1;
		}
	}

	public final void write(final DataOutputStream out) throws IOException {
		out.writeShort(this.type);
		out.writeShort(this.attributes.size());
		for (int i = 0; i < this.attributes.size(); ++i) {
			final Attribute attribute = (Attribute) this.attributes.elementAt(i);
			out.writeShort(attribute.id);
			if (attribute.isByte) {
				out.writeByte(1);
				out.writeByte(attribute.value);
			} else {
				out.writeByte(0);
				out.writeUTF((attribute.text != null) ? attribute.text : "");
			}
		}
	}

	public static ImRequest read(final DataInputStream in) throws IOException {
		final ImRequest request = new ImRequest(in.readShort());
		final int count = in.readShort();
		for (int i = 0; i < count; ++i) {
			final int id = in.readShort();
			if (in.readByte() == 1) {
				request.add(new Attribute(id, in.readByte()));
			} else {
				request.add(new Attribute(id, in.readUTF()));
			}
		}
		return request;
	}
}
