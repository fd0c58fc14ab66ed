/*
 * Drives the settings menu, the name form, the text pages and the SMS form through Phone key and
 * command presses. It then checks SettingsStore, Codec and the static fields the rest of the game
 * reads. Most steps press a key and then wait for a screen or menu before going on. After an error
 * alert, the form is made current again by hand before the next command. The restart test writes
 * settings directly and boots a second Phone to show they are read back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

/** Settings, the player name, instructions and about, and recommending the game by SMS. */
class SettingsTest {

    /**
     * Returns the current Alert's text, or null when another screen shows, so waitFor predicates
     * can poll it without casting.
     */
    static String alertText(Phone phone) {
        Displayable d = phone.current();
        return d instanceof javax.microedition.lcdui.Alert ? ((javax.microedition.lcdui.Alert) d).getString() : null;
    }

    @Test
    void languageSoundAndVibraToggleAndAreKept() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        String start = SettingsStore.getLocale();
        phone.choose("settings").waitForMenu("settings");
        String settingsTitle = phone.midlet.gameCanvas.title;
        // Opens the first_move submenu and backs out with RIGHT. The settings menu must be back
        // before item 1 is selected.
        phone.choose("first_move").key(Phone.RIGHT).waitForMenu("settings");
        phone.midlet.gameCanvas.selectItem(1, true);
        phone.key(Phone.FIRE).waitForMenu("settings");
        // The language toggles between en and ru, so any start other than en lands on en.
        assertEquals(start.equals("en") ? "ru" : "en", SettingsStore.getLocale());
        assertFalse(settingsTitle.equals(phone.midlet.gameCanvas.title), "the menu redraws in the new language");
        // The item text is the label, a colon and the value's localized name, all drawn in the new
        // language.
        assertEquals(LocaleStrings.getString("lang") + ":" + LocaleStrings.getString(SettingsStore.getLocale()),
                phone.midlet.gameCanvas.getItemText(1));

        int sound = SettingsStore.getMode();
        phone.midlet.gameCanvas.selectItem(2, true);
        phone.key(Phone.FIRE).waitForMenu("settings");
        // Sound mode flips between 0 and 3, and a second press restores the start. The label check
        // that follows is therefore against the original mode: off for 0, max otherwise.
        assertEquals(sound == 0 ? 3 : 0, SettingsStore.getMode());
        phone.key(Phone.FIRE).waitForMenu("settings");
        assertEquals(sound == 0 ? 0 : 3, SettingsStore.getMode());
        assertEquals(LocaleStrings.getString("sound") + ":" + LocaleStrings.getString(sound == 0 ? "off" : "max"),
                phone.midlet.gameCanvas.getItemText(2));

        // Vibration is a plain boolean toggle on item 3.
        boolean vibra = SettingsStore.getVibration();
        phone.midlet.gameCanvas.selectItem(3, true);
        phone.key(Phone.FIRE).waitForMenu("settings");
        assertEquals(!vibra, SettingsStore.getVibration());
    }

    @Test
    void playerNameIsCheckedStoredAndShownUpperCase() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.choose("settings").waitForMenu("settings");
        phone.midlet.gameCanvas.selectItem(4, true);
        phone.key(Phone.FIRE).waitFor("name form", () -> LocaleStrings.getString("player_name").equals(phone.current().getTitle()));
        Form form = (Form) phone.current();
        // An empty name fails with badnick, a name with a space fails with badname, and Ivan-2
        // passes. The alert replaces the form each time, so the form is made current again.
        LoginForm.nickField.setString("");
        phone.command("OK").waitFor("error", () -> LocaleStrings.getString("badnick").equals(alertText(phone)));
        phone.midlet.display.setCurrent(form);
        LoginForm.nickField.setString("ivan ok");
        // Waiting for the form first makes the OK command land on it rather than on the alert.
        phone.waitFor("form", () -> phone.current() == form).command("OK")
             .waitFor("error", () -> LocaleStrings.getString("badname").equals(alertText(phone)));
        phone.midlet.display.setCurrent(form);
        LoginForm.nickField.setString("Ivan-2");
        phone.waitFor("form", () -> phone.current() == form).command("OK").waitForMenu("settings");
        // The accepted name is stored in upper case, both in storage and in GameMIDlet.playerName.
        assertEquals("IVAN-2", Codec.loadPlayerName());
        assertEquals("IVAN-2", GameMIDlet.playerName);

        // With a name saved, choosing easy goes straight to the board without the name form, and
        // the game shows the stored name.
        phone.key(Phone.RIGHT).waitForMenu("singleplayer");
        phone.choose("singleplayer").waitForMenu("easy");
        phone.choose("easy").waitFor("board", () -> phone.current() == GameMIDlet.game);
        assertEquals("IVAN-2", GameScreen.localName);
    }

    @Test
    void instructionsAndAboutShowTheirTextAndTheWapLink() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        // The instructions page's first item must begin with the localized instr_text string.
        phone.choose("instructions").waitFor("instructions", () -> phone.current() instanceof MessageScreen);
        assertTrue(((String) ((MessageScreen) phone.current()).items.elementAt(0)).startsWith(LocaleStrings.getString("instr_text")));
        phone.key(Phone.DOWN).key(Phone.RIGHT).waitForMenu("singleplayer");
        phone.choose("about").waitFor("about", () -> phone.current() instanceof MessageScreen);
        assertTrue(((String) ((MessageScreen) phone.current()).items.elementAt(0)).startsWith("MAX8\nVER. 1.0.0"));
        // UP on the about page opens the WAP address, which is recorded as Phone's last request.
        phone.key(Phone.UP);
        assertEquals("http://localhost/max8", Phone.requests.get(Phone.requests.size() - 1));
        phone.key(Phone.RIGHT).waitForMenu("singleplayer");

        // a word wider than a line is cut at the line's width, and no text is lost
        String text = "http://localhost/max8/instructions/en is the link";
        MessageScreen page = new MessageScreen(phone.midlet, "T", text, LocaleStrings.getString("back"), null);
        // lines is a private field of TextPageScreen, so it is read by reflection.
        java.lang.reflect.Field field = TextPageScreen.class.getDeclaredField("lines");
        field.setAccessible(true);
        StringBuilder all = new StringBuilder();
        for (Object line : (java.util.Vector<?>) field.get(page)) {
            String part = ((TextLine) line).text;
            // Width is checked on the trimmed part, so a space kept at a break does not count
            // against the limit.
            assertTrue(ListCanvas.textRenderer.stringWidth(part.trim()) <= ListCanvas.screenWidth - 24, part);
            all.append(part);
        }
        assertEquals(text, all.toString());
    }

    @Test
    void recommendSendsTheSmsToTheFriendsNumberOrReportsFailure() throws Exception {
        // The outbox property must be set before Phone.start so that the sent SMS is written to
        // this temp file. The message appears there as the number, a space and the text, with
        // newlines turned to spaces.
        File outbox = File.createTempFile("outbox", ".txt");
        System.setProperty("sms.outbox", outbox.getPath());
        Phone phone = Phone.start().toMainMenu();
        phone.choose("recommend").waitFor("friend form", () -> phone.current() instanceof PurchaseForm);
        PurchaseForm form = (PurchaseForm) phone.current();
        TextField number = (TextField) form.get(1);
        // The friend's number field starts at +7.
        assertEquals("+7", number.getString());
        number.setString("+79161234567");
        phone.command(LocaleStrings.getString("send"))
             .waitFor("order sent", () -> LocaleStrings.getString("order_sended_title").equals(phone.current().getTitle()));
        String sent = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
        assertTrue(sent.contains("+79161234567 " + LocaleStrings.getString("sms_text").replace('\n', ' ')), sent);

        phone.command(LocaleStrings.getString("back")).waitForMenu("singleplayer");
        phone.choose("recommend").waitFor("friend form", () -> phone.current() instanceof PurchaseForm);
        ((TextField) ((Form) phone.current()).get(1)).setString("+");
        phone.command(LocaleStrings.getString("send"))
             .waitFor("order failed", () -> LocaleStrings.getString("order_failed_title").equals(phone.current().getTitle()));
    }

    @Test
    void storedSettingsAndNameSurviveARestart() throws Exception {
        // The values are written straight to the stores. GameMIDlet.display is then cleared, as
        // quitting does in StartupTest, before a second boot.
        Phone.start();
        SettingsStore.setMode(0);
        SettingsStore.setVibration(false);
        SettingsStore.setLevel(2);
        Codec.savePlayerName("OLGA");
        // toggleLocale returns the new locale, which the reboot must keep.
        String locale = SettingsStore.toggleLocale(SettingsStore.getLocale());
        GameMIDlet.display = null;
        Phone again = Phone.boot();
        assertEquals(0, SettingsStore.getMode());
        assertFalse(SettingsStore.getVibration());
        assertEquals(2, GameMIDlet.storedLevel);
        assertEquals("OLGA", GameMIDlet.playerName);
        assertEquals(locale, SettingsStore.getLocale());
        // After the reboot, strings are loaded in the stored language, English or Russian.
        assertEquals(locale.equals("en") ? "Language" : "Язык", LocaleStrings.getString("lang"));
    }

    @Test
    void validNamesAreLatinLettersDigitsAndDash() {
        assertTrue(LoginForm.isValidName("Ab-09z"));
        assertFalse(LoginForm.isValidName("a b"));
        assertFalse(LoginForm.isValidName("Иван"));
        assertFalse(LoginForm.isValidName("a_b"));
        assertFalse(LoginForm.isValidName("[x]"));
    }
}
