import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.mobileap.utils.Utils;

/**
 * Data entry screen used in four modes. Its fields are static, so the last constructed instance
 * owns them, and other screens read serverField, portField and oppField directly.
 */
public final class LoginForm extends Form implements CommandListener {

	// Form modes
	private final static int LOGIN = 1;

	private final static int OPPONENT = 2;

	private final static int OPPONENT_CONNECT = 3;

	private final static int SERVER = 4;

	// User data
	private static final int USERNAME = 1;

	private static final int PASSWORD = 2;

	private static final int SERVER_ADDR = 3;

	private static final int SERVER_PORT = 4;

	/**
	 * Record ids in the record store. openRecordStore adds the records in this order, so ids 1 to
	 * 5 match these constants; reordering either side breaks the mapping.
	 */
	private static final int OPPONENT_NAME = 5;

	// Reference to the parent MIDlet
	protected static GameMIDlet midlet;

	// Result form mode
	protected static int mode = LOGIN;

	// Data and form fields
	private static RecordStore recordStore = null;

	private static TextField userField;

	static TextField nickField;

	private static TextField passwordField;

	public static TextField serverField;

	public static TextField portField;

	protected static TextField oppField;

	private static ChoiceGroup newUserChoice;

	protected static ChoiceGroup phoneChoice;

	protected static TextField modelField;

	// OK and back commands
	private Command okCommand;

	private Command cancelCommand;

	// Constructs the form to show in different modes
	public LoginForm(GameMIDlet midlet, int style, String title) {
		// Construct the base Form object
		super(title);

		// Store the MIDlet and the mode
		LoginForm.midlet = midlet;
		// The mode is static, so building a second form switches the command handling of any
		// earlier instance too.
		mode = style;

		// Populate the form
		switch (mode) {
		case LOGIN:
			createLoginForm();
			break;
		case OPPONENT:
			createOppForm();
			break;
		case OPPONENT_CONNECT:
			createOppForm();
			break;
		case SERVER:
			// Only SERVER mode shows the server fields; LOGIN builds them without showing them,
			// because login() and saveUserData() still read them.
			createServerFields(true);
			break;
		}

		// Create OK and back commands as default actions
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command(LocaleStrings.getString("back"), Command.BACK, 2);

		// Add the commands and the interceptor
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	// Displays nickname input form
	public final void showNickForm() {
		// Create the nickname form
		Form nickForm = new Form(LocaleStrings.getString("player_name"));
		nickForm.append(LocaleStrings.getString("badname"));
		nickField = new TextField(LocaleStrings.getString("hs_name"), GameMIDlet.playerName,
				8, TextField.URL);
		nickForm.append(nickField);

		// Create the cancel and ok commands
		final Command cancel = new Command(LocaleStrings.getString("cancel"), Command.CANCEL, 1);
		final Command ok = new Command("OK", Command.OK, 1);

		nickForm.addCommand(ok);
		nickForm.addCommand(cancel);

		nickForm.setCommandListener(new CommandListener() {
			public final void commandAction(Command command, Displayable screen1) {
				// The selected command object
				if (command == cancel) {
					midlet.showGameCanvas();
					return;
				}

				// Save the nickname
				if (command == ok) {
					Thread nickThread = new Thread() {
						public final void run() {
							// This runs off the UI thread, so the alerts are shown from a worker
							// thread.
							if (nickField.size() == 0) {
								new Alert(GameMIDlet.display, LocaleStrings.getString("error"),
										LocaleStrings.getString("badnick"));
								return;
							}

							// Empty input has to be rejected first, since isValidName reads
							// charAt(0) and throws on an empty string.
							if (!isValidName(nickField.getString())) {
								new Alert(GameMIDlet.display, LocaleStrings.getString("error"),
										LocaleStrings.getString("badname"));
								return;
							}

							midlet.setPlayerName(nickField.getString().toUpperCase());
						}
					};
					nickThread.start();
				}
			}
		});

		// Show the nickname form
		GameMIDlet.display.setCurrent(nickForm);
	}

	// Initializes the items of the login form
	private void createLoginForm() {
		try {
			append(LocaleStrings.getString("reg_warn"));
			append(LocaleStrings.getString("login_text"));

			userField = new TextField(LocaleStrings.getString("u_name"), getUserData(USERNAME),
					8, TextField.URL);
			passwordField = new TextField(LocaleStrings.getString("pswd"), getUserData(PASSWORD), 10,
					TextField.PASSWORD);

			// Create the options for the new user check box
			newUserChoice = new ChoiceGroup(null, Choice.MULTIPLE);
		    newUserChoice.append(LocaleStrings.getString("reg_new_u"), null);

			// Shows the phone info list
			phoneChoice = new ChoiceGroup(LocaleStrings.getString("phone"), Choice.EXCLUSIVE);
			phoneChoice.append("LG", null);
			phoneChoice.append("Motorolla", null);
			phoneChoice.append("Nokia", null);
			phoneChoice.append("Siemens", null);
			phoneChoice.append("Sony Ericsson", null);
			phoneChoice.append("Samsung", null);
		    modelField = new TextField(LocaleStrings.getString("model"), "", 7, TextField.URL);

		    // Add the form fields
			append(userField);
			append(passwordField);
			append(newUserChoice);
			append(phoneChoice);
			append(modelField);
			// Creates serverField and portField with their stored values but keeps them off the
			// login screen.
			createServerFields(false);
		} catch (Exception e) {
			Alert.logError("CreateLoginForm failed - " + e.toString());
		}
	}

	// Adds the opponent name field and shows the MIDlet's form screen
	private void createOppForm() {
		oppField = new TextField(LocaleStrings.getString("opp_desc"), "", 8,
				TextField.URL);
		append(oppField);


		// Show the form screen
		GameMIDlet.display.setCurrent(midlet.formScreen);
	}

	// Attempts to log in or register with the entered user data
	public final void login() {
		// Validate input
		if (userField.size() == 0 || passwordField.size() == 0) {
			new Alert(GameMIDlet.display, LocaleStrings.getString("error"),
					LocaleStrings.getString("badlogin"));
			return;
		}

		// Default server/port if not set
		if (serverField.size() == 0 || portField.size() == 0) {
			serverField.setString(midlet.getAppProperty("server"));
			portField.setString(midlet.getAppProperty("port"));
		}

		// Validate user name
		if (!isValidName(userField.getString())) {
			new Alert(GameMIDlet.display, LocaleStrings.getString("error"),
					LocaleStrings.getString("badname"));
			return;
		}

		try {
			String nautilus = midlet.getAppProperty("net");
			// Connecting only happens when the "net" property equals "net". Any other value, or a
			// missing one, shows the licence error.
			if (nautilus != null && nautilus.equals("net")) {
				StringBuffer addressBuffer = new StringBuffer().append("socket://");
				addressBuffer.append(serverField.getString()).append(":");
				addressBuffer.append(portField.getString());
				String address = addressBuffer.toString();
				// Opcode 7 registers a new user and 6 logs in an existing one, depending on the
				// checkbox.
				if (newUserChoice.isSelected(0))
					((GameConnection) midlet.link).connect(7, address, userField.getString(),
							passwordField.getString());
				else
					((GameConnection) midlet.link).connect(6, address, userField.getString(),
							passwordField.getString());

			} else
				midlet.showLicenceError();

		} catch (IOException e) {
			// Clears the server's MIDlet reference after a failed connect, then returns to this
			// form.
			if (((GameConnection) midlet.link).screen != null)
				((GameConnection) midlet.link).screen.setMidlet(null);
			new Alert(GameMIDlet.display, LocaleStrings.getString("error"),
					LocaleStrings.getString("con_error") + ": " + e.toString());
			GameMIDlet.display.setCurrent(this);
		}

	}

	// Saves user data
	public final void saveUserData() throws RecordStoreException, IOException {
		openRecordStore();

		// The count check is defensive: openRecordStore has already filled an empty store, so the
		// slots exist.
		if (recordStore.getNumRecords() > 0) {
			// User name
			byte[] data = Utils.encode(userField.getString());
			recordStore.setRecord(USERNAME, data, 0, data.length);

			// Password
			data = Utils.encode(passwordField.getString());
			recordStore.setRecord(PASSWORD, data, 0, data.length);

			// Server
			data = Utils.encode(serverField.getString());
			recordStore.setRecord(SERVER_ADDR, data, 0, data.length);

			// Port
			data = Utils.encode(portField.getString());
			recordStore.setRecord(SERVER_PORT, data, 0, data.length);
		}

		closeRecordStore();
	}

	// Saves opponent name data
	public final void saveOppData() throws RecordStoreException, IOException {
		openRecordStore();

		if (recordStore.getNumRecords() > 0) {
			byte[] data = Utils.encode(oppField.getString());
			recordStore.setRecord(OPPONENT_NAME, data, 0, data.length);
		}

		closeRecordStore();
	}

	// Gets the login data from the record store
	public final String getUserData(int dataType) {
		byte[] data = null;

		try {
			String userData = "";
			openRecordStore();
			// A fresh store gets its defaults here, so the first read returns the property-based
			// server and port.
			if (recordStore.getNumRecords() != 0) {
				data = recordStore.getRecord(dataType);
				userData = Utils.decode(data);
			}

			closeRecordStore();

			return userData;
		} catch (RecordStoreException e) {
			return "";
		} catch (Exception e) {
			Alert.logError("getUserData failed - " + e.toString());
			return "";
		}
	}

	// Open data records
	private static void openRecordStore() throws RecordStoreException, IOException {
		if (recordStore == null)
			recordStore = RecordStore.openRecordStore("user.db", true);

		// Fills an empty store with five records in constant order. USERNAME and PASSWORD share
		// the same empty-encoded buffer.
		if (recordStore.getNumRecords() == 0) {
			// User name
			byte[] data = Utils.encode("");
			recordStore.addRecord(data, 0, data.length);

			// Password
			recordStore.addRecord(data, 0, data.length);

			// Server
			try {
				data = Utils.encode(midlet.getAppProperty("server"));
			} catch (NullPointerException e) {
			}

			recordStore.addRecord(data, 0, data.length);

			// Port
			try {
				data = Utils.encode(midlet.getAppProperty("port"));
			} catch (NullPointerException e) {
			}

			recordStore.addRecord(data, 0, data.length);

			// Opponent name
			data = Utils.encode("");
			recordStore.addRecord(data, 0, data.length);
		}
	}

 

	// Closes data records
	private static void closeRecordStore() throws RecordStoreException {
		if (recordStore != null) {
			recordStore.closeRecordStore();
			// Nulled so the next openRecordStore reopens the store; each save or read is a full
			// open and close.
			recordStore = null;
		}
	}

	// Checks for wrong characters in the user name
	public static boolean isValidName(String newName) {
		// Accepts only '-', digits and ASCII letters; the numbers are character codes. Throws on
		// an empty string, so callers check size() first.
		boolean valid = true;
		int i = 0;
		do {
			if (newName.charAt(i) != 45 && (newName.charAt(i) < 48 || newName.charAt(i) > 57)
					&& (newName.charAt(i) < 65 || newName.charAt(i) > 90)
					&& (newName.charAt(i) < 97 || newName.charAt(i) > 122))
				valid = false;

			i++;
		} while (i < newName.length() && valid);

		return valid;
	}

	// Event processor
	public final void commandAction(Command command, Displayable screen) {
		// OK button selected
		if (command == okCommand) {
			// Process the input on a worker thread
			Thread inputThread = new Thread() {
				// Work runs off the event thread, because login and record store calls can block.
				private final LoginForm form = LoginForm.this;

				public final void run() {
					try {
						switch (mode) {
						case LOGIN:
							form.login();
							break;

						case OPPONENT:
							// An empty opponent name still starts hosting with no name set.
							if (oppField.size() > 0) {
								if (!isValidName(oppField.getString())) {
									new Alert(GameMIDlet.display, LocaleStrings.getString("error"),
											LocaleStrings.getString("badname"));
									return;
								}

								GameConnection.opponentName = oppField.getString();
								try {
									form.saveOppData();
								} catch (RecordStoreException e) {
									// The opponent name will not be saved
								} catch (IOException e) {
									// The opponent name will not be saved
								}
							}

							midlet.startHosting();
							break;

						case OPPONENT_CONNECT:
							// Unlike hosting, joining needs a name; an empty field does nothing.
							if (oppField.size() > 0) {
								if (!isValidName(oppField.getString())) {
									new Alert(GameMIDlet.display, LocaleStrings.getString("error"),
											LocaleStrings.getString("badname"));
									return;
								}

								GameConnection.opponentName = oppField.getString();
								try {
									form.saveOppData();
								} catch (RecordStoreException e) {
									// The opponent name will not be saved
								} catch (IOException e) {
									// The opponent name will not be saved
								}

								midlet.startJoining();
							}
							break;

						case SERVER:
							// Default server/port if not set
							if (serverField.size() == 0 || portField.size() == 0) {
								serverField.setString(midlet.getAppProperty("server"));
								portField.setString(midlet.getAppProperty("port"));
							}

							try {
								form.saveServerData();
							} catch (RecordStoreException e) {
								// User data will not be saved
							} catch (IOException e) {
								// User data will not be saved
							}
							midlet.gameCanvas.showScreen(GameMenu.MENU_INET);
							break;
						}
					} catch (Exception e) {
						new Alert(GameMIDlet.display, LocaleStrings.getString("error"), e.toString());
					}

				}
			};

			inputThread.start();
		}

		// Back command selected
		else if (command == cancelCommand) {
			midlet.gameCanvas.showScreen(GameMenu.MENU_INET);
		}

	}

	// Create the server fields
	private void createServerFields(boolean addToForm) {
		serverField = new TextField(LocaleStrings.getString("serverA"), getUserData(SERVER_ADDR), 64,
				TextField.URL);
		portField = new TextField(LocaleStrings.getString("port"), getUserData(SERVER_PORT), 5,
				TextField.DECIMAL);

		if (addToForm) {
			append(serverField);
			append(portField);
		}
	}

	// Saves server data
	public final void saveServerData() throws RecordStoreException, IOException {
		openRecordStore();

		if (recordStore.getNumRecords() > 0) {
			// Server
			byte[] data = Utils.encode(serverField.getString());
			recordStore.setRecord(SERVER_ADDR, data, 0, data.length);

			// Port
			data = Utils.encode(portField.getString());
			recordStore.setRecord(SERVER_PORT, data, 0, data.length);
		}

		closeRecordStore();
	}
}
