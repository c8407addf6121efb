import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
	/** The MIDlet display used by the application. */
	public Display display;

	/** The main game canvas. */
	private GameCanvas canvas;

	/** Splash screen shown at startup. */
	private SplashScreen splash;

	/** Whether the splash screen still has to be shown on start. */
	private boolean firstRun = true;

	/** App pause flag from MIDP lifecycle. */
	public boolean paused = false;

	public boolean ready = false;
	/** Reports destruction to the runtime. */
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
		/** Calls `destroyApp` and notifies the runtime that the MIDlet has ended. */
		public final void quit() {
			destroyApp(false);
			notifyDestroyed();
		}
	/** Builds the main game canvas, sets the sound option and releases the splash screen. */
	protected final void initGame() {
		// Cleared before anything else so that every later startApp shows the existing canvas
		// instead of building a new splash screen.
		firstRun = false;
			canvas = new GameCanvas(this);

			// The option starts at 0 when the splash screen enabled sound, else at 1.
			if (SplashScreen.useSound) {
				GameUtils.options[0] = 0;
			} else {
				GameUtils.options[0] = 1;
			}

			// The splash screen is no longer needed.
			splash = null;

			// Flip the option between its two values and apply it to the sound player.
			GameUtils.options[0] = GameUtils.wrapIndex(GameUtils.options[0], 1, 2);
			// The sound player is on only while the option is nonzero after the flip above.
			canvas.sound.setMusicEnabled(GameUtils.options[0] != 0);

			// Show the game canvas.
		display.setCurrent(canvas);
	}
	/** Starts the MIDlet lifecycle and shows the splash or game screen. */
	protected void startApp() {
		// The first start shows the splash screen; later starts return to it while it
		// runs, then to the existing game canvas.

		if (firstRun && splash == null) {
				// The display is fetched only on the first start and kept, because later starts
				// and initGame reuse it.
				display = Display.getDisplay(this);
				splash = new SplashScreen();
				splash.start(80, true, display, this);
				display.setCurrent(splash);
		} else {
			display.setCurrent(canvas == null ? splash : canvas);
		}
	}
	/** Handles MIDlet pause and stops the sound. */
	protected void pauseApp() {
		// Mark both the MIDlet and the game canvas as paused and stop the
		// sound player.
		paused = true;
		// Before initGame the splash is showing and there is no canvas yet.
		if (canvas != null) {
			canvas.paused = true;
			canvas.sound.closePlayer();
		}
	}

}
