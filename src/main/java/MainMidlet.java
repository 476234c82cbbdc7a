import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
	public static GameScreen canvas;
	public static Display display;

	public final void startApp() {
		// MicroEmulator hides a Displayable that is set again after showing it: set the canvas only when it is not shown
		if (display.getCurrent() != canvas) display.setCurrent(canvas);
		GameScreen.suspended = false;
	}

	public final void pauseApp() {
		if (canvas != null) canvas.hideNotify();
		notifyPaused();
		GameScreen.suspended = true;
	}

	public final void destroyApp(boolean unconditional) {
		// Canvas is null if construction threw or after an earlier destroy; shutdown runs only
		// when one exists.
		if (canvas != null) GameScreen.shutdown();
		canvas = null;
		if (display != null) display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}

	public final void quit() {
		destroyApp(false);
	}

	public MainMidlet() {
		display = Display.getDisplay(this);
		try {
			canvas = new GameScreen(this);
			// Started once here, since startApp runs again after every pause.
			GameScreen.gameThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
