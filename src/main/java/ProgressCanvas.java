import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.mobileap.utils.Tools;

public final class ProgressCanvas extends ListCanvas implements Runnable {

	private int stepCount;

	private int progress;

	private int stepSize;

	// Used when set as timer
	private int totalTime;

	private int elapsed;

	private GameMIDlet midlet = null;

	public ProgressCanvas(String title) {
		// Initialize the base canvas with the title
		super(title);

		// Make the progress invisible
		progress = 0;
		stepCount = 20;
		// 20 steps give 5 percent each. The bar width is drawn in pixels, so it grows 5 px per
		// step up to 100.
		stepSize = 100 / stepCount;
	}

	public final void setMidlet(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	public static void setScreenSize() {
		screenWidth = 132;
		screenHeight = 176;
	}

	// Advances the progress
	public final void advance() {
		progress += stepSize;
		// At 100 the bar shows full once, then the next step wraps it to 0.
		if (progress > 100)
			progress = 0;

		repaint();
	}

	// Starts the progress
	public final void startProgress(int timeOut) {
		// Set the timeout value
		elapsed = 0;
		totalTime = timeOut;

		// Start as thread
		new Thread(this).start();
	}

	// Draws the screen
	public final synchronized void paint(Graphics graphics) {
		Graphics displayGraphics = null;
		if (buffer != null) {
			displayGraphics = graphics;
			graphics = buffer.getGraphics();
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		if (SelectionMenu.background != null) {
			graphics.drawImage(SelectionMenu.background, 0, 0, Graphics.TOP + Graphics.LEFT);
		}

		// Draws loading message.
		GameScreen.drawResult(graphics, title, "");

		graphics.setColor(0x64CF18);
		// Progress counts as pixel width from x=14, so the full bar spans 14 to 114 on the 132 px
		// screen.
		graphics.fillRect(14,
				(GameScreen.boardOrigin.y + 3 + Tools.center(GameScreen.messageY, 0)), progress, 5);

		if (displayGraphics != null)
			displayGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	final void commandAction(Command command, Displayable screen) {
	}

	final void handleKey(int keyCode) {
	}

	final void onFire() {
	}

	final void refresh() {
	}

	public final void run() {
		// Wait until the time is up
		while (elapsed < totalTime) {
			advance();

			try {
				synchronized (this) {
					// Waits up to 1.5 s per step. A notify ends the wait early, yet 1500 is still
					// added to elapsed.
					this.wait(1500);
				}
			} catch (Exception ie) {
			}

			elapsed += 1500;
		}

		// Notify the MIDlet that the time is up
		if (midlet != null)
			midlet.onConnectError();

	}

}
