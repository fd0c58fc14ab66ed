import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfirmDialog extends SelectionMenu implements CommandListener {

	private GameMIDlet midlet;
	private int type;

	public ConfirmDialog(int type, GameMIDlet midlet) {

		super(null);

		this.midlet = midlet;
		this.type = type;

		// set align mode
		setAlignMode(1);

		switch (type) {
			// The type decides both the title here and the action taken in commandAction, so the
			// two switches must stay in step.
			case 1: // exit current
				title = LocaleStrings.getString("exit_current");
				break;
			case 2: // exit midlet
				title = LocaleStrings.getString("exit_midlet");
				break;
			case 3: // adjourn game
				title = LocaleStrings.getString("adjourn_conf");
				break;
			case 0: // turn on/off sound
				this.title = LocaleStrings.getString("enable_sound");
				break;
		}

		// add the no/yes commands
		setCommand(new Command(LocaleStrings.getString("no"), Command.SCREEN, 2));
		// The command priorities rank "yes" ahead of "no".
		setCommand(new Command(LocaleStrings.getString("yes"), Command.BACK, 1));
	}

	public void commandAction(Command c, Displayable d) {

		switch (type) {
			case 2: // exit application
				if (c == softCommand) {
					midlet.quit();
				} else if (c == backCommand) {
					midlet.showGameCanvas();
				}
				break;

			case 1: // exit to main menu
			// Both confirming an exit to the menu and adjourning lead to startNewGame, and
			// declining returns to the game canvas.
			case 3: // start new game
				if (c == softCommand) {
					midlet.startNewGame();
				} else if (c == backCommand) {
					midlet.showGameCanvas();
				}
				break;

			case 0: // turn on/off sound
				if (c == softCommand) {
					// keep the current sound mode
					midlet.gameCanvas.showScreen(GameMenu.MAIN_MENU);
				} else if (c == backCommand) {
					// disable sound
					SettingsStore.setMode(0);
					midlet.gameCanvas.showScreen(GameMenu.MAIN_MENU);
				}
		}
	}
}
