/*
 * Where the chat server is: host name and port, as the user typed them on screen 13 or as the
 * MIDlet read them from its saved stores or application properties.
 */
package unnamed;

public final class NetConfig {
	public static String server = null;
	public static String port = null;
}
