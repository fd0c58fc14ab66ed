import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Shows a message in an lcdui alert over the current screen, which comes back when the alert is
 * dismissed.
 */
public final class Alert {

    /** Shows the text; a modal alert waits for the user, otherwise it goes after a moment. */
    public Alert(Display display, String text, boolean modal) {
        // No timeout is set here, so a non-modal alert closes after the platform's default time.
        javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert(null, text, null, AlertType.INFO);
        if (modal) {
            alert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
        }
        display.setCurrent(alert);
    }

    /** Shows an error with its title until the user dismisses it. */
    public Alert(Display display, String title, String text) {
        javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert(title, text, null, AlertType.ERROR);
        alert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
        display.setCurrent(alert);
    }

    public static void show(String text) {
        // This uses the shared display and closes by itself, so callers need no Display of their
        // own.
        new Alert(GameMIDlet.display, text, false);
    }

    /** Logs the error and shows it. */
    public static void logError(String text) {
        // The text also goes to the error stream, so it is kept after the alert has gone.
        System.err.println(text);
        show(text);
    }
}
