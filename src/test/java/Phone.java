import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the real GameMIDlet in MicroEmulator without a window and drives it by keys and commands. */
final class Phone {
    /**
     * Arrow and fire keys go in as negative codes; digit keys go in as their characters, as in
     * key('5').
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;
    /** The app properties, as a JAD would give them; never "net" unless a test sets it. */
    static final Map<String, String> props = new HashMap<>();
    /**
     * Every URL the app hands to platformRequest, in order; none is opened.
     */
    static final List<String> requests = new ArrayList<>();
    private static Common common;
    private static boolean started;
    /**
     * The time the last MIDlet started; boot keeps at least 1700 ms between starts.
     */
    private static long lastBoot;

    final GameMIDlet midlet;

    private Phone(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /** A new phone with empty record stores, started like the emulator starts the MIDlet. */
    static Phone start() throws Exception {
        init();
        // the program starts once per JVM: a new phone in the same JVM starts from its initial statics
        // (touched only after a first start, which loads the resources their classes read)
        if (started) {
            GameScreen.stop();
            GameMIDlet.game = null;
            SelectionMenu.inGame = false;
            GameMenu.curScreen = 1;
            GameMIDlet.state = 1;
            GameMIDlet.difficulty = 0;
            GameMIDlet.waiting = false;
            GameScreen.connected = false;
            GameScreen.outcome = 0;
        }
        started = true;
        // Each new phone gets empty record stores; boot keeps the ones already set.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        return boot();
    }

    /** Starts the MIDlet again on the same record stores, as after a restart of the phone. */
    static Phone boot() throws Exception {
        // the screens reach the display through a static: let an earlier phone's splash finish first
        Thread.sleep(Math.max(0, lastBoot + 1700 - System.currentTimeMillis()));
        lastBoot = System.currentTimeMillis();
        MIDletContext ctx = new MIDletContext();
        // The MIDlet context belongs to this thread only while the MIDlet is built and started,
        // and is then cleared.
        MIDletBridge.setThreadMIDletContext(ctx);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        GameMIDlet midlet = new GameMIDlet();
        ctx.getMIDletAccess().startApp();
        MIDletBridge.setThreadMIDletContext(null);
        return new Phone(midlet);
    }

    /**
     * Synchronized and guarded by common, so the emulator is set up once per JVM however many
     * phones start.
     */
    private static synchronized void init() {
        if (common != null) {
            return;
        }
        // This matches the "1.0.0" a test peer sends the server with request 24.
        props.put("MIDlet-Version", "1.0.0");
        props.put("wap", "http://localhost/max8");
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public java.io.InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requests.add(url);
                // The request is only recorded; false is the answer for a request that needs no
                // exit of the MIDlet.
                return false;
            }
        };
        common = new Common(ctx) {
            public String getAppProperty(String key) {
                return props.get(key);
            }
        };
        // Record stores live in memory, on a default device with no window.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses a key, holds it for a few game-loop frames as a thumb would, and releases it. */
    Phone key(int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        settle();
        Thread.sleep(40);
        // If the key made the MIDlet exit, the display is gone and there is nothing to release the
        // key on.
        if (GameMIDlet.display != null) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        }
        return settle();
    }

    Phone settle() throws Exception {
        // Two serial calls: the first runs after the events already queued, the second after
        // whatever those queued. A five-second timeout is not reported, and the wait simply goes
        // on.
        for (int i = 0; i < 2 && GameMIDlet.display != null; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(latch::countDown);
            latch.await(5, TimeUnit.SECONDS);
        }
        return this;
    }

    /** Waits until the condition holds; fails the test after twenty seconds. */
    Phone waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms; settle afterwards lets the screen finish handling whatever made the
        // condition true.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + describe());
            }
            Thread.sleep(20);
        }
        return settle();
    }

    /** Waits for the menu canvas to show the given title (null for untitled menus) or first item. */
    Phone waitForMenu(String titleKey) throws Exception {
        String text = LocaleStrings.getString(titleKey);
        // A menu matches by its title or, for an untitled menu, by its first item.
        return waitFor(text, () -> current() == midlet.gameCanvas
                && (text.equals(midlet.gameCanvas.title) || text.equals(midlet.gameCanvas.getItemText(0))));
    }

    /** Highlights the menu row with the text of that key and selects it. */
    Phone choose(String key) throws Exception {
        // Fails on the cast if the current screen is not a menu.
        SelectionMenu menu = (SelectionMenu) current();
        int index = menu.items.indexOf(LocaleStrings.getString(key));
        if (index < 0) {
            throw new AssertionError("no item " + key + " in " + menu.items);
        }
        menu.selectItem(index, true);
        return key(FIRE);
    }

    /** Fires the command with that label on the current screen, as its soft key would. */
    Phone command(String label) throws Exception {
        Displayable d = current();
        // MIDP gives no public access to a screen's commands, so Displayable's own methods are
        // opened by reflection. The first command with exactly that label fires.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return settle();
            }
        }
        throw new AssertionError("no command " + label + " on " + describe());
    }

    String describe() {
        Displayable d = current();
        if (d instanceof SelectionMenu) {
            return d.getClass().getName() + " " + ((SelectionMenu) d).title + " " + ((SelectionMenu) d).items;
        }
        return d == null ? "none" : d.getClass().getName() + " " + d.getTitle();
    }

    /** From the start: past the splash, sound kept, to the main menu. */
    Phone toMainMenu() throws Exception {
        waitFor("sound question", () -> current() instanceof ConfirmDialog);
        // UP answers the sound question so the sound stays on.
        key(UP);
        return waitForMenu("singleplayer");
    }
}
