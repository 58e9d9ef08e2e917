import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	public int flag = 0;
	private RobocopCanvas canvas = null;
	public int bloodColor = -1;
	public static Display display;
	private boolean started = false;
	
	protected final void startApp() {
		if (!started) {
			// Setup runs on its own thread so startApp returns quickly; the flag, set before the
			// thread starts, keeps a resume after pause from starting a second thread.
			started = true;
			new Thread(this).start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(final boolean unconditional) {
		notifyDestroyed();
	}

	@Override
	public final void run() {

		// The "blood" application property selects the blood colour; absent means -1
		String value = getAppProperty("blood");
		if (value == null) {
			bloodColor = -1;
		} else if (value.equals("red")) {
			bloodColor = 1;
		} else if (value.equals("green")) {
			bloodColor = 2;
		}

		display = Display.getDisplay(this);
		canvas = new RobocopCanvas();
		display.setCurrent(canvas);
		// The canvas gets its midlet reference only after it is made current.
		canvas.midlet = this;
		canvas.startGame();
	}
}
