/*
 * Walks the startup path from the splash and the sound question to the main menu, the info alert
 * and the exit question.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartupTest {

    @Test
    void splashSoundQuestionMainMenuAndExit() throws Exception {
        Phone phone = Phone.start();
        phone.waitFor("splash", () -> phone.current() instanceof SplashScreen);
        phone.waitFor("sound question", () -> phone.current() instanceof ConfirmDialog);
        assertEquals(LocaleStrings.getString("enable_sound"), ((ConfirmDialog) phone.current()).title);
        phone.key(Phone.RIGHT); // "no": sound off
        phone.waitForMenu("singleplayer");
        assertEquals(0, SettingsStore.getMode());
        // Answering no leaves sound mode at 0 and a main menu of six items.
        assertEquals(6, phone.midlet.gameCanvas.items.size());

        phone.key('*').waitFor("info alert", () -> phone.current() instanceof javax.microedition.lcdui.Alert);
        assertTrue(((javax.microedition.lcdui.Alert) phone.current()).getString().startsWith("GS = "));
        // The alert is left by showing the menu canvas directly.
        phone.midlet.showGameCanvas();
        phone.waitForMenu("singleplayer");

        // RIGHT asks before quitting. No returns to the menu, while UP answers yes, and quitting
        // clears GameMIDlet.display.
        phone.key(Phone.RIGHT); // Back: the exit question
        phone.waitFor("exit question", () -> phone.current() instanceof ConfirmDialog);
        phone.key(Phone.RIGHT); // no
        phone.waitForMenu("singleplayer");
        phone.key(Phone.RIGHT).waitFor("exit question", () -> phone.current() instanceof ConfirmDialog);
        phone.key(Phone.UP); // yes
        phone.waitFor("quit", () -> GameMIDlet.display == null);
    }
}
