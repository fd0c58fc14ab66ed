/*
 * Lists the names of found targets. On selection, it stores the matching entry of the parallel
 * targets vector in the static field selected and wakes every thread waiting on the lock of
 * midlet.link, which must be a BluetoothLink. A separate thread shows a connecting progress canvas
 * after a choice.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lets the user pick a connection target from a list of names and wakes up
 * the thread waiting on the link's lock.
 */
public final class TargetSelectScreen extends SelectionMenu implements CommandListener {

    public static String selected;
    public static GameMIDlet midlet;
    private static Vector targets;
    private static Command selectCommand = new Command(LocaleStrings.getString("select"), Command.SCREEN, 1);

    public TargetSelectScreen(GameMIDlet midlet, Vector names, Vector targets) {
        super(LocaleStrings.getString("select"));
        // selected is cleared here, so a back command leaves it null when the waiting threads are
        // woken.
        selected = null;
        this.midlet = midlet;
        TargetSelectScreen.targets = targets;
        clearItems();
        this.title = LocaleStrings.getString("select");
        for (int i = 0; i < names.size(); i++) {
            addItem((String) names.elementAt(i), null, false);
        }
        setAlignMode(1);
        setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));
        this.setCommand(selectCommand);
        resetSelection();
    }

    private static void chooseTarget(int itemId) {
        // The progress canvas is shown from its own thread, so chooseTarget goes straight on to
        // set selected and notify.
        Thread progressThread = new Thread() {

            public final void run() {
                final ProgressCanvas progress = new ProgressCanvas(LocaleStrings.getString("connecting"));
                GameMIDlet.display.setCurrent(progress);
                progress.startProgress(20000);
            }
        };
        progressThread.start();
        // selected is set before notifyAll, so a thread woken on the lock already finds it set.
        selected = (String) targets.elementAt(itemId);
        synchronized (((BluetoothLink) midlet.link).lock) {
            ((BluetoothLink) midlet.link).lock.notifyAll();
        }
    }

    /**
     * Handle command events.
     */
    public final void commandAction(Command command, Displayable screen) {
        if (command == selectCommand || command == List.SELECT_COMMAND) {
            chooseTarget(this.getSelectedIndex());
            return;
        }
        midlet.showGameCanvas();
        synchronized (((BluetoothLink) midlet.link).lock) {
            ((BluetoothLink) midlet.link).lock.notifyAll();
        }
    }
}
