/*
 * Collects the name for a new high score: the form shows the score and a text field filled with
 * the given name, and its OK command passes the edited name and the score to the midlet, which
 * enters them and shows the table.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Name entry for a new high score; OK enters it and shows the table. */
public final class ResultScreen extends Form implements CommandListener {

    private final GameMIDlet midlet;
    private final int score;
    private final TextField nameField;

    public ResultScreen(GameMIDlet midlet, String name, int score) {
        super(LocaleStrings.getString("high_scores"));
        this.midlet = midlet;
        this.score = score;
        append(LocaleStrings.getString("you_win") + " " + score);
        // The field holds at most 8 characters and starts with the name passed in.
        nameField = new TextField(LocaleStrings.getString("hs_name"), name, 8, TextField.ANY);
        append(nameField);
        addCommand(new Command("OK", Command.OK, 1));
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // OK is the only command added, so any command action lands here and enters the score.
        midlet.addHighScore(nameField.getString(), score);
    }
}
