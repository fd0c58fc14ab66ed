/*
 * Shows one chat message in one of two modes. The five-argument constructor views a received
 * message with answer, OK, save and delete commands. The three-argument constructor builds a
 * compose form with recipient and body fields and send and cancel commands. The viewed sender and
 * text are kept in static fields so the answer and save commands can reach them. Most commands
 * return through goBack, which picks its target from the source screen and the message list's
 * mode.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public final class MessageForm extends Form implements CommandListener {
	
	public static String senderName = "";
	public static String messageText = "";
	public GameMIDlet midlet;
	protected int sourceScreen;

	private Command answerCommand = null;
	private Command saveCommand = null;
	private Command deleteCommand = null;
	private Command okCommand = null;
	private Command sendCommand = null;
	private Command cancelCommand = null;

	protected TextField recipientField;
	protected TextField bodyField;
	
	public MessageForm(GameMIDlet m, int sourceScreen, String nick,
			String time, String body) {

		// The title joins nick and time with two spaces. If appending the body fails, the
		// localized error text is shown in its place.
		super(nick + "  " + time); 
		MessageForm.senderName = nick;
		MessageForm.messageText = body;
		this.midlet = m;
		this.sourceScreen = sourceScreen;

		// append the body 
		try {
			this.append(body);
		} catch (Exception e) {
			this.append(LocaleStrings.getString("err_add_msg"));
		}
		
		// commands 
		this.answerCommand = new Command(LocaleStrings
				.getString("answer"), Command.SCREEN, 1);
		this.okCommand = new Command("OK", Command.BACK, 2);
		this.saveCommand = new Command(LocaleStrings
				.getString("save"), Command.SCREEN, 3);
		this.deleteCommand = new Command(LocaleStrings
				.getString("del"), Command.SCREEN, 4);
		super.addCommand(this.answerCommand);
		super.addCommand(this.okCommand);
		super.addCommand(this.saveCommand);
		super.addCommand(this.deleteCommand);
		super.setCommandListener(this);

	}

	public MessageForm(GameMIDlet m, int sourceScreen, String nick) {
		super(LocaleStrings.getString("msg"));
		this.midlet = m;

		GameMIDlet.nextAction = 2;
		this.sourceScreen = sourceScreen;

		// fill the text boxes 
		this.recipientField = new TextField(LocaleStrings
				.getString("to"), nick.toLowerCase(),
				8, TextField.URL);
		// The recipient field starts with the lowercased nick, holds at most 8 characters and uses
		// the URL constraint; the body allows 300 characters of any kind.
		append(this.recipientField);
		this.bodyField = new TextField(null, null, 300, TextField.ANY);
		append(this.bodyField);

		// commands 
		this.sendCommand = new Command(LocaleStrings
				.getString("send"), Command.SCREEN, 1);
		this.cancelCommand = new Command(LocaleStrings
				.getString("cancel"), Command.CANCEL,
				2);
		super.addCommand(this.sendCommand);
		super.addCommand(this.cancelCommand);
		super.setCommandListener(this);

	}

	public final void goBack() {
		// A form opened from the messages menu itself returns to the message list. Any other
		// source gets the messages menu back, still leading to that source.
		if (this.sourceScreen != GameMenu.MESSAGES_MENU) {
			this.midlet.gameCanvas.showMessagesMenu(sourceScreen);
			this.midlet.showGameCanvas();
		} else {
			// the list mode decides where to return
			switch (MessageListScreen.mode) {
			
				// In each list mode the form returns to that list only while it still has entries:
				// mode 1 counts server pages, mode 2 the history index and mode 3 the saved index.
				// An empty list sends the user to the messages menu instead, and any other mode
				// leaves the screen unchanged.
				case 1:
					if (ServerConnection.pageCount > 0) {
						this.midlet.showMessageList(MessageListScreen.sourceScreen, 
								1);
					} else {
						this.midlet.gameCanvas.showMessagesMenu(sourceScreen);
						this.midlet.showGameCanvas();
					}
					break;
					
				case 2:
					if (MessageListScreen.historyIndex > 0) {
						this.midlet.showMessageList(MessageListScreen.sourceScreen,
								2);
					} else {
						this.midlet.gameCanvas.showMessagesMenu(sourceScreen);
						this.midlet.showGameCanvas();
						break;
					}
					break;
					
				case 3:
					if (MessageListScreen.savedIndex > 0) {
						this.midlet.showMessageList(MessageListScreen.sourceScreen,
								3);
					} else {
						this.midlet.gameCanvas.showMessagesMenu(sourceScreen);
						this.midlet.showGameCanvas();
						break;
					}
					break;
					
			}
		}
		
	}
	
	public final void commandAction(Command command, Displayable screen) {
		if (command == this.answerCommand) {
			// add message to history
			try {
				// Only messages opened in mode 1, the received list, are copied to history, so
				// reopening a history or saved entry does not add it again. A record store failure
				// is shown as an alert, and the compose form still opens.
				if (MessageListScreen.mode == 1) {
					this.midlet.messageList
							.addHistoryMessage(MessageForm.senderName,
									MessageForm.messageText);
				}
			} catch (RecordStoreException recordStoreException) {
				Alert.show(recordStoreException.toString());
			}
			this.midlet.showComposeForm(this.sourceScreen, MessageForm.senderName);
			return;
		}
		if (command == this.saveCommand) {
			// add message to saved box
			try {
				// Saving happens in any mode; a failure is only reported, and the form still
				// returns through goBack.
				this.midlet.messageList.addSavedMessage(
						MessageForm.senderName, MessageForm.messageText);
			} catch (RecordStoreException e) {
				Alert.show(e.toString());
			}
			this.goBack();
			return;
		}
		if (command == this.okCommand) {
			try {
				if (MessageListScreen.mode == 1) {
					this.midlet.messageList
							.addHistoryMessage(MessageForm.senderName,
									MessageForm.messageText);
				}
			} catch (RecordStoreException e) {
				Alert.show(e.toString());
			}
			this.goBack();
			return;
		} 
		if (command == this.deleteCommand) {
			this.midlet.messageList.deleteOpenedMessage();
			this.goBack();
			return;
		}
		if (command != this.sendCommand) {
			if (command == this.cancelCommand) {
				this.goBack();
			}
			return;
		}
		// size() counts characters, so an empty recipient or body is refused with an alert built
		// on a separate thread, and nothing is sent.
		if (this.recipientField.size() <= 0 || this.bodyField.size() <= 0) {
			Thread errorThread = new Thread() {
				public final void run() {
					new Alert(GameMIDlet.display, 
							LocaleStrings.getString("error"), LocaleStrings.getString("badmsg"));
				}
			};
			errorThread.start();
			return;
		}
		// Valid input goes to the midlet's connectOrStart; the fields keep their text for
		// sendReply, which reads them when its thread runs.
		this.midlet.connectOrStart();
	}

	public final void sendReply() {

		// send the message on a separate thread
		Thread sendThread = new Thread() {
			public final void run() {
				midlet.link.sendRecord(recipientField.getString(), System.currentTimeMillis(),
						bodyField.getString());
				goBack();
			}
		};
		sendThread.start();

	}
}
