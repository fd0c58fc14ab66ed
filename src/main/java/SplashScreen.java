import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The first screen: the game's name for a moment, then the sound question. */
public final class SplashScreen extends Canvas {

    /**
     * This is static so start() can find the splash. reset() must run before start(), or splash is
     * null in the thread.
     */
    private static SplashScreen current;
    private final GameMIDlet midlet;

    public SplashScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /** Makes this the splash that start() moves on from. */
    public final void reset() {
        current = this;
    }

    /** After a moment asks whether to play sound; the answer shows the main menu. */
    public static void start() {
        // Read now, so a later reset() does not change which splash the thread uses.
        final SplashScreen splash = current;
        new Thread() {
            public final void run() {
                try {
                    // Interruption only shortens the pause.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
                // This runs on this thread, not the UI event thread.
                splash.midlet.showConfirm(0);
            }
        }.start();
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(SelectionMenu.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        FontRenderer font = ResManager.getMap(1);
        // The title is centred across the screen width, 80 px from the top.
        font.drawString(g, com.mobileap.utils.Tools.center(GameScreen.screenWidth, font.stringWidth("MAX8")), 80, "MAX8");
    }
}
