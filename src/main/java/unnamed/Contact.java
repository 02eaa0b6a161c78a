/*
 * One entry of the contact list: a group (kind 0), a contact (kind 1) or the chat-rooms entry
 * (kind 3). A contact can have a name on the own network (username) and on MSN, Yahoo! and AIM,
 * each with its own presence; presence is the overall value the list shows, recomputed by
 * setField from the per-network ones. Presence codes: 1 online, 3 away, 4 busy, 99 offline.
 * Groups use groupId, groupName, memberCount and collapsed, which ContactList keeps up to date.
 */
package unnamed;

public final class Contact {
	public int kind;
	/**
	 * Server id of the contact; -1 for contacts built locally, such as a room user.
	 */
	public int id = -1;
	public int groupId;
	public String groupName;
	public String displayName;
	public String username;
	public String mobile;
	public String msnName;
	public String yahooName;
	public String aimName;
	public int presence;
	public int userPresence = 99;
	public int msnPresence = 99;
	public int yahooPresence = 99;
	public int aimPresence = 99;
	public int memberCount = 0;
	public boolean collapsed = false;

	/**
	 * The given presence also seeds the per-network presences, so a contact built online and then
	 * given only a name (a room user, the sender of an incoming message) stays online once
	 * setField recomputes. A server contact built with 99 starts offline everywhere.
	 */
	public Contact(final String displayName, final int kind, final int presence, final int groupId) {
		this.displayName = displayName;
		this.kind = kind;
		this.presence = presence;
		this.groupId = groupId;
		if (kind == 0) {
			this.groupName = displayName;
		} else {
			this.userPresence = presence;
			this.msnPresence = presence;
			this.yahooPresence = presence;
			this.aimPresence = presence;
		}
	}

	/**
	 * attributeId is the protocol attribute that carried value; unknown ids are ignored, an empty
	 * name becomes null and an unparsable number leaves a presence offline and an id unchanged.
	 */
	public final void setField(final int attributeId, final String value) {
		final String name = (value == null || value.length() == 0) ? null : value;
		switch (attributeId) {
			case 7: {
				this.displayName = name;
				break;
			}
			case 57: {
				this.username = name;
				break;
			}
			case 6: {
				this.mobile = name;
				break;
			}
			case 50: {
				this.msnName = name;
				break;
			}
			case 51: {
				this.yahooName = name;
				break;
			}
			case 52: {
				this.aimName = name;
				break;
			}
			case 53: {
				this.msnPresence = parse(value, 99);
				break;
			}
			case 54: {
				this.yahooPresence = parse(value, 99);
				break;
			}
			case 55: {
				this.aimPresence = parse(value, 99);
				break;
			}
			case 56: {
				this.userPresence = parse(value, 99);
				break;
			}
			case 8: {
				this.groupId = parse(value, this.groupId);
				break;
			}
			case 9: {
				this.groupName = name;
				break;
			}
			case 10: {
				this.id = parse(value, this.id);
				break;
			}
		}
		// the own network wins; otherwise the first IM network with a name and a presence
		if (this.username != null && this.userPresence != 99) {
			this.presence = this.userPresence;
		} else if (this.msnName != null && this.msnPresence != 99) {
			this.presence = this.msnPresence;
		} else if (this.yahooName != null && this.yahooPresence != 99) {
			this.presence = this.yahooPresence;
		} else if (this.aimName != null && this.aimPresence != 99) {
			this.presence = this.aimPresence;
		} else {
			this.presence = 99;
		}
	}

	public final boolean isReachable() {
		return (this.username != null && this.userPresence != 99) || (MainCanvas.msnEnabled && this.msnName != null && this.msnPresence != 99) || (MainCanvas.yahooEnabled && this.yahooName != null && this.yahooPresence != 99) || (MainCanvas.aimEnabled && this.aimName != null && this.aimPresence != 99);
	}

	private static int parse(final String value, final int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception ex) {
			return fallback;
		}
	}
}
