import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet Game inside MicroEmulator's headless device (in-memory record stores) and
 * drives it through the canvases' own key and pointer handlers. One MIDlet runs per JVM, so every
 * test class gets its own fork.
 */
public abstract class GameDriver {
	protected static Game midlet;
	protected static GameCanvas canvas;

	/** The splash last seen by start, and what start does each time it looks at it (set before start). */
	protected static SplashScreen splash;
	protected static Check atSplash;

	protected interface Check {
		boolean ok() throws Exception;
	}

	/** A Graphics that keeps the strings drawn on it and draws nothing else. */
	protected static class TextRecorder extends Graphics {
		public final List<String> drawn = new ArrayList<String>();

		public void setColor(int rgb) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
		}

		public void drawImage(Image img, int x, int y, int anchor) {
		}

		public void drawString(String s, int x, int y, int anchor) {
			drawn.add(s);
		}
	}

	/** Starts the MIDlet and answers the splash's sound question (-6 sound on, -7 off). */
	protected static void start(final int soundKey) throws Exception {
		start(soundKey, 240, 320);
	}

	/** As start, on a device of this size. */
	protected static void start(final int soundKey, final int width, final int height) throws Exception {
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--resizableDevice", "" + width, "" + height, "--appclassloader", "system", "Game" });
			}
		});
		host.setDaemon(true);
		host.start();
		waitFor(new Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != null;
			}
		}, 20000);
		midlet = (Game) MIDletBridge.getCurrentMIDlet();
		final Field field = Game.class.getDeclaredField("canvas");
		field.setAccessible(true);
		waitFor(new Check() {
			public boolean ok() throws Exception {
				// The MIDlet's own Display: a Display.getDisplay from this thread while startApp runs
				// can make MicroEmulator build a second one that never shows the splash.
				Displayable shown = midlet.display == null ? null : midlet.display.getCurrent();
				if (shown instanceof SplashScreen) {
					// The splash drops keys sent before its question is up, so the answer is repeated.
					splash = (SplashScreen) shown;
					splash.keyPressed(soundKey);
					if (atSplash != null) {
						atSplash.ok();
					}
				}
				return (canvas = (GameCanvas) field.get(midlet)) != null;
			}
		}, 90000);
	}

	/** Sends a MicroEmulator key code (-1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys). */
	protected static void key(int code) throws Exception {
		canvas.keyPressed(code);
		Thread.sleep(150);
	}

	protected static void tap(int x, int y) throws Exception {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		Thread.sleep(150);
	}

	protected static void waitFor(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}
}
