import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class ListCanvas extends Canvas {
	// Offset of the content area
	protected int offsetX;

	protected int offsetY;

	// The canvas title
	protected String title;

	protected int titleHeight;

	protected int rowHeight;

	protected int softKeyHeight;

	protected int commandWidth;

	protected int titleX;

	// The screen dimensions
	public static int screenWidth;

	public static int screenHeight;

	// The index of the first visible item or line
	protected int firstVisible;

	protected int visibleLines;

	// The image buffer used when the canvas is single buffered
	protected Image buffer = null;

	// The menu items list
	protected Vector items;

	protected Vector itemFlags;

	protected Command softCommand;

	protected Command backCommand;

	protected static SpriteAnimation resources = null;

	/**
	 * Loaded once at class load; every list canvas shares this renderer.
	 */
	public static FontRenderer textRenderer = ResManager.getMap(0);

	// The line height of the default font
	protected static int lineHeight;

	protected static int fontHeight;

	// Creates a new canvas
	public ListCanvas(String theTitle) {
		// Configure the canvas with full screen mode
		setFullScreenMode(true);

		// Load game resources
		resources = ResManager.getSprite(3);

		// Initialize the canvas dimension
		screenWidth = 132;
		screenHeight = 176;

		// Menu commands not initialized
		softCommand = null;
		backCommand = null;

		// Construct the menu items list and selected item flags
		items = new Vector();
		itemFlags = new Vector();

		// No item is selected by default
		firstVisible = 0;

		// Get the font dimensions of the default font
		lineHeight = textRenderer.getLineHeight();
		fontHeight = textRenderer.getLineHeight();

		// Create the image buffer so we can use double buffering
		if (!this.isDoubleBuffered())
			buffer = Image.createImage(screenWidth, screenHeight);

		// Set the canvas title and refresh the screen
		setCanvasTitle(theTitle);
	}

	// Handles the key corresponding to the specified code
	protected final synchronized void keyPressed(int keyCode) {
		// The star key shows a debug alert of internal state and takes no other action.
		if (keyCode == Canvas.KEY_STAR) {
			Thread alertThread = new Thread() {
				public final void run() {
					StringBuffer message = new StringBuffer("GS = ");
					message.append(GameState.phase).append("\n");
					message.append("GM = ").append(GameMIDlet.state).append("\n");
					message.append("DF = ").append(GameScreen.gameType).append("\n");
					message.append("SS = ").append(ServerConnection.state).append("\n");
					message.append("US = ").append(GameScreen.outcome).append("\n");
					message.append("OC = ").append(GameScreen.connected).append("\n");
					message.append("CV = ").append(GameMenu.curScreen).append("\n").append("\n");
					new Alert(GameMIDlet.display, message.toString(), false);
				}
			};

			alertThread.start();
			return;
		}

		switch (keyCode) {
		// Negative codes are device-specific soft and back keys; -1 sends softCommand, which may
		// still be null.
		case -26:
			onFire();
			break;

		case -4:
			commandAction(backCommand, this);
			break;

		case -1:
			commandAction(softCommand, this);
			break;

		case Canvas.KEY_NUM2:
			handleKey(Canvas.UP);
			break;

		case Canvas.KEY_NUM4:
			handleKey(Canvas.LEFT);
			break;

		case Canvas.KEY_NUM5:
			onFire();
			break;

		case Canvas.KEY_NUM6:
			handleKey(Canvas.RIGHT);
			break;

		case Canvas.KEY_NUM8:
			handleKey(Canvas.DOWN);
			break;

		default:
			try {
				// getGameAction throws on codes it cannot map, so that case is caught.
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					handleKey(Canvas.UP);
					break;

				case Canvas.DOWN:
					handleKey(Canvas.DOWN);
					break;

				case Canvas.FIRE:
					onFire();
					break;
				}
			} catch (IllegalArgumentException iae) {
				// Keys without a game action are ignored
			}

			break;
		}
	}

	// Handles the key repeating events
	protected final void keyRepeated(int keyCode) {
		// Notify the corresponding event for long key presses
		int gameKey = 0;
		try {
			gameKey = getGameAction(keyCode);
		} catch (IllegalArgumentException iae) {
			// Keys without a game action only repeat as digits
		}
		if ((keyCode == Canvas.KEY_NUM2) || (keyCode == Canvas.KEY_NUM8)
				|| (gameKey == Canvas.DOWN) || (gameKey == Canvas.UP)) {
			// Only up and down repeat, for scrolling; selection keys would fire twice.
			keyPressed(keyCode);
		}
	}

 
	// Sets a soft key command
	public final void setCommand(Command command) {
		// Exit commands always take the back key
		if (command.getCommandType() == Command.EXIT) {
			backCommand = command;
			refresh();
			return;
		}

		// Not set back yet, use it
		if (backCommand == null)
			backCommand = command;

		// Use the menu command if it wasn't set yet
		else if (softCommand == null)
			softCommand = command;

		refresh();
	}

	// Sets the offset of the content area
	public final void setOffset(int pixelsX, int pixelsY) {
		offsetX = pixelsX;
		offsetY = pixelsY;
	}

	// Gets the type of the specified menu item
	protected final int getItemType(int index) {
		// Depending on the num and type of menu items call the
		// corresponding painting procedure
		Object item = items.elementAt(index);
		String className = item.getClass().getName();
		// Matched on class name, so a class whose name contains both "Image" and "String" counts
		// as an image.
		if (className.indexOf("Image") >= 0) {
			return 1;
		} else if (className.indexOf("String") >= 0) {
			return 0;
		} else {
			return -1;
		}
	}

	// Gets the width of the specified menu item
	protected final int getItemWidth(int index) {
		int width = -1;

		switch (getItemType(index)) {
		case 1:
			width = ((Image) items.elementAt(index)).getWidth();
			break;

		case 0:
			width = textRenderer.stringWidth((String) items.elementAt(index));
			break;
		}

		return width;
	}

	// Handles the key corresponding to the specified code
	abstract void handleKey(int keyCode);

	// Action performed for the fire key
	abstract void onFire();

	// Refreshes the canvas
	abstract void refresh();

	// Called when a command is selected
	abstract void commandAction(Command command, Displayable screen);

	// Sets the title of the canvas
	public final void setCanvasTitle(String newTitle) {
		title = newTitle;
		refresh();
	}

	// Adds a new item at the end of the menu
	public final void addItem(String text, Image image, boolean selected) {
		// Passing both text and an image adds two separate items, each with its own flag.
		if (text != null) {
			items.addElement(text);
			itemFlags.addElement(new Boolean(selected));
			refresh();
		}

		if (image != null) {
			items.addElement(image);
			itemFlags.addElement(new Boolean(selected));
			refresh();
		}
	}

	// Removes the specified menu item
	public final void removeItem(int index) {
		if (index >= 0 && index < items.size()) {
			items.removeElementAt(index);
			itemFlags.removeElementAt(index);
			refresh();
		}
	}

	// Inserts a string/image menu item at the specified index
	public final void insertItem(int index, String text, Image image) {
		if (index < 0 || index > items.size())
			return;

		if (text != null) {
			// Inserting both puts the image before the text at the same index.
			items.insertElementAt(text, index);
			itemFlags.insertElementAt(new Boolean(false), index);
			refresh();
		}

		if (image != null) {
			items.insertElementAt(image, index);
			itemFlags.insertElementAt(new Boolean(false), index);
			refresh();
		}
	}
}
