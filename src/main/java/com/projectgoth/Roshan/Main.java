/*
 * The MIDlet that the host starts. startApp reads where the server is, from the saved "Server"
 * and "Port" stores or else from the application properties, and which transport was last
 * chosen, then creates the canvas and shows it. exit ends the MIDlet.
 */
package com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.NetConfig;

public final class Main extends MIDlet {
	// Values of connectionType; the HTTP one is what readSetting(10) stores once HTTP is chosen.
	public static final int TCP = 1;
	public static final int HTTP = 2;
	public static final String version = "1.0";
	public static int connectionType = TCP;
	private MainCanvas canvas = null;

	protected void startApp() {
		// A second startApp after a pause keeps the canvas that is already there.
		if (this.canvas == null) {
			NetConfig.server = MainCanvas.readStringSetting(1);
			NetConfig.port = MainCanvas.readStringSetting(2);
			if (NetConfig.server == null) {
				NetConfig.server = getAppProperty("Chat-Server");
				NetConfig.port = getAppProperty("Chat-Port");
			}
			// -1 means no preference was saved, so TCP is tried first.
			if (MainCanvas.readSetting(10) == HTTP) {
				connectionType = HTTP;
			}
			this.canvas = new MainCanvas(this);
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
	}

	public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
