/*
 * Starts the game as a MIDlet: the constructor records the instance, builds the canvas, fixes a
 * 240 by 320 size and gets the display, which startApp points at the canvas. quit runs destroyApp,
 * stopping and releasing music when sound is on, before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {

	public static iApp  instance;
	public static GameCanvas screen;
	public static Display display;
	public static int screenWidth, screenHeight;

	public iApp() {

		instance = this;

		screen = new GameCanvas();

		screenWidth = 240;screenHeight = 320;

		display = Display.getDisplay(this);
	}

	public final void startApp() throws MIDletStateChangeException {
		display.setCurrent(screen);
	}
	public final void pauseApp() {	}

	public final void destroyApp(boolean bool) {

		if (screen.soundOn == 1 && (GameCanvas.midiPlayer != null)) {
			GameCanvas.midiPlayer.stopPlayback();
			GameCanvas.midiPlayer.release();

			GameCanvas.midiPlayer = null;
		}
	}
	public static void quit() {

		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
