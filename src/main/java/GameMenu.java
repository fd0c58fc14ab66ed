/*
 * Builds each menu screen of a SelectionMenu canvas from a screen id and sends every Back and
 * Select command to the next screen or to a midlet action. The static curScreen and lastScreen are
 * shared by all of this code: showScreen and the show* helpers save the previous or target screen
 * before switching, and handleBack reads both to choose where Back goes. commandAction sends Back
 * to handleBack. It matches other selections by their localized row text, except on the settings
 * screen and the two server lists, where the row position decides. The constructor must run before
 * initialize, because initialize schedules the blink task that the constructor creates.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class GameMenu
extends SelectionMenu
implements CommandListener {

    /**
     * Start value that initialize gives blinkOn before the blink timer begins toggling it.
     */
    private static final boolean BLINKING_ANIMATION_ON = true;

    // values of GameMIDlet.state
    private static final int MODE_HOT_SEAT = 0;
    private static final int MODE_SINGLE_PLAYER = 1;
    private static final int MODE_BLUETOOTH = 2;
    private static final int MODE_INET = 3;

    /**
     * Screen ids held in curScreen and lastScreen. They are only compared for equality in
     * switches, so a new id only has to differ from the others.
     */
    protected static final int BOARD_VIEW = 0;
    protected static final int MAIN_MENU = 1;
    protected static final int MENU_SINGLEPLAYER = 2;
    protected static final int MENU_MULTIPLAYER = 3;
    private static final int DIFFICULTY_MENU = 4;
    protected static final int SETTINGS_MENU = 5;
    protected static final int MENU_HOT_SEAT = 7;
    protected static final int BLUETOOTH_MENU = 9;
    private static final int BT_SRV_WAIT = 10;
    protected static final int FIRST_MOVE_MENU = 12;
    protected static final int MENU_INET = 18;
    private static final int MENU_INVITED = 22;
    private static final int MENU_SAVED_ON_SERV = 23;

    /**
     * In-game screens. Every per-mode game menu returns to PAUSE_MENU through handleBack.
     */
    protected static final int PAUSE_MENU = 8;
    protected static final int GAME_MENU_INET = 21;
    protected static final int GAME_MENU_SINGLE_PLAYER = 6;
    protected static final int GAME_MENU_BLUETOOTH = 13;
    protected static final int GAME_MENU_HOT_SEAT = 11;

    /**
     * Short-lived notice and wait screens with no rows. Their Back is handled case by case in
     * handleBack.
     */
    protected static final int WAIT_MSG_MENU = 25;
    protected static final int ATTENTION = 24;
    protected static final int MESSAGES_MENU = 17;
    protected static final int MESSAGE_LOADED = 19;
    protected static final int MESSAGE_SAVED = 20;
    
    /**
     * Static, so every instance sees the same screen. The switches in showScreen and handleBack
     * key on it.
     */
    protected static int curScreen = MAIN_MENU;

    /**
     * Usually the screen shown before curScreen. showMessage and showMessagesMenu set it to the
     * screen to return to instead, and the message commands pass it on to the midlet.
     */
    protected static int lastScreen = 0;
    
    protected GameMIDlet midlet;

    /**
     * Created by the constructor and scheduled by initialize.
     */
    private static TimerTask refreshIndicator;

    public static SpriteAnimation indicator = null;

    /**
     * Flipped by the timer task every 2000 ms, so it stays on for 2 s and then off for 2 s.
     */
    public static boolean blinkOn = false;
    
    /**
     * Number of game-header rows at the top of the invited or saved-on-server list. A selected
     * index below this number is treated as a server game, and any index at or above it as a
     * command row.
     */
    private static int invitesCount = 0;

    /**
     * Marks a game as under way: the first call sets inGame and makes the board the current
     * screen, later calls do nothing until leaveGame clears it. While inGame is set, the
     * main-menu route opens the pause menu instead.
     */
    public static synchronized void enterGame() {
	
	if(SelectionMenu.inGame) {

	    return;
	}

	SelectionMenu.inGame = true;
	curScreen = BOARD_VIEW;
    }
    
    /**
     * Reloads the menu background and clears the flag set by enterGame, so the next
     * showMainMenu shows the main menu again.
     */
    public static synchronized void leaveGame() {

	SelectionMenu.background = ResManager.getSprite(2).getImage();

	SelectionMenu.inGame = false;
    }

    /**
     * Stores the midlet, sets the screen size and creates the blink task without scheduling it;
     * initialize starts it.
     */
    public GameMenu(GameMIDlet midlet) {

	super(null);

	this.midlet = midlet;

	ProgressCanvas.setScreenSize();

	refreshIndicator = new TimerTask() {

		public final void run() {

			blinkOn = !blinkOn;			
			repaint();
		}
	    };
    }

    private void showMainMenu() {
	
	if(SelectionMenu.inGame) {

	    showScreen(PAUSE_MENU);
	} else {

	    showScreen(MAIN_MENU);
	}	
    }

    /**
     * Adds load_game at row 2 only if a save exists for the current GameMIDlet.state. saveGame
     * calls it so the menu can offer loading right after a save.
     */
    private void addLoadGameOption() {
	
	if(Codec.hasSavedGame(GameMIDlet.state)) {

	    insertItem(2, LocaleStrings.getString("load_game"), null);
	}
    }
    
    /**
     * Chooses the new-game route by mode. Hot seat starts at once, single player first asks for
     * difficulty, and internet connects. Any other state, MODE_BLUETOOTH included, does nothing
     * here.
     */
    private void startNewGame() {

	switch(GameMIDlet.state) {
	    
	case MODE_HOT_SEAT:
	    
	    enterGame();

	    midlet.startGame(0);
	    break;
	    
	case MODE_SINGLE_PLAYER:
	    
	    showScreen(DIFFICULTY_MENU);

	    break;

	case MODE_INET:
	    
	    // The wait screen is put up before connecting, so its Back can cancel the connection.
	    // nextAction must be set before connectOrStart, which reads it.
	    showConnecting();

	    GameMIDlet.nextAction = 3;
	    midlet.connectOrStart();
	    break;
	}
    }
    
    /**
     * Saves, offers load_game, moves the cursor to row 0 and then returns to the board.
     */
    private void saveGame() {

	Codec.saveGame(GameMIDlet.game, GameMIDlet.state);
	
	addLoadGameOption();
	selectItem(0, true);
	
	resumeGame();        
    }

    private void resumeGame() {

	background = ResManager.getSprite(2).getImage();

	if(GameScreen.outcome == 3) {
	
	    showMessage(LocaleStrings.getString("wait_opp"), BLUETOOTH_MENU);
	} else {
	    
	    GameMIDlet.showGame();

	    // The wait message keeps its own screen id, so its Back cancels the connection.
	    curScreen = BOARD_VIEW;
	}
	
	// The two flags make the next paint redraw the whole board.
	GameScreen.needsFullRepaint = true;
	GameScreen.redrawBoard = true;
    }

    /**
     * enterGame runs first, so inGame is already set when startGame runs. Easy maps to level 1 and
     * hard to level 2. The level is persisted in both cases, and showScreen later preselects row
     * storedLevel - 1 on the difficulty screen.
     */
    private void chooseDifficulty(final String chosenItem) {

	enterGame();

	if(chosenItem == LocaleStrings.getString("easy")) {

	    midlet.startGame(1);
	
	    GameMIDlet.storedLevel = 1;
	} else if(chosenItem == LocaleStrings.getString("hard")) {

	    midlet.startGame(2);
	
	    GameMIDlet.storedLevel = 2;
	}	    

	SettingsStore.setLevel(GameMIDlet.storedLevel);
    }

    /**
     * Cases that return do their own navigation. MENU_HOT_SEAT, BLUETOOTH_MENU and MENU_INET break
     * out of the switch instead and fall to the showScreen(MENU_MULTIPLAYER) call at the end.
     */
    private void handleBack() {

	switch(curScreen) {
	    
	// Back does nothing while the board is showing.
	case BOARD_VIEW:

	    return;

	case MAIN_MENU:

	    midlet.showConfirm(2);

	    return;

	case MENU_SINGLEPLAYER:
	case MENU_MULTIPLAYER:
	case DIFFICULTY_MENU:
	case SETTINGS_MENU:
	    
	    showMainMenu();
	
	    return;

	case GAME_MENU_SINGLE_PLAYER:
	case GAME_MENU_HOT_SEAT:
	case GAME_MENU_BLUETOOTH:
	case GAME_MENU_INET:
	    
	    showScreen(PAUSE_MENU);

	    return;

	case MENU_HOT_SEAT:
	case BLUETOOTH_MENU:

	    break;

	// The pause menu's Back steps into the per-mode in-game menu; each of those returns to
	// PAUSE_MENU with Back. An unknown state leaves the screen unchanged.
	case PAUSE_MENU:	    
	    switch(GameMIDlet.state) {
		
	    case MODE_HOT_SEAT:

		showScreen(GAME_MENU_HOT_SEAT);

		return;

	    case MODE_SINGLE_PLAYER:

		showScreen(GAME_MENU_SINGLE_PLAYER);

		return;

	    case MODE_BLUETOOTH:
	
		showScreen(GAME_MENU_BLUETOOTH);

		return;

	    case MODE_INET:

		showScreen(GAME_MENU_INET);

		return;

	    default:

		return;
	    }	    

	// Stops the Bluetooth wait before going back to the Bluetooth menu.
	case BT_SRV_WAIT:

	    BluetoothLink.cancel();
	    showScreen(BLUETOOTH_MENU);
	
	    return;

	// The player1, player2 and rnd rows only move the hover, so Back is what commits the choice.
	// For example, picking rnd sets hover 2, and Back then calls setDifficulty(2). On reopening,
	// showScreen hovers GameMIDlet.difficulty.
	case FIRST_MOVE_MENU:
	    
	    GameMIDlet.setDifficulty(getHoverIndex());
		
	    showScreen(SETTINGS_MENU);
		
	    return;

	// Returns to the source screen recorded when the messages menu opened. An invited-list source
	// maps to MENU_INET, and any source not listed leaves the screen as it is.
	case MESSAGES_MENU:

	    switch(lastScreen) {
		
	    case BOARD_VIEW:

		resumeGame();
		
		break;

	    case BLUETOOTH_MENU:

		showScreen(BLUETOOTH_MENU);

		break;

	    case GAME_MENU_BLUETOOTH:

		showScreen(GAME_MENU_BLUETOOTH);

		break;
		
	    case MENU_INET:
	    case MENU_INVITED:
		
		showScreen(MENU_INET);

		break;	

	    case GAME_MENU_INET:

		showScreen(GAME_MENU_INET);

		break;
	    }

	    return;

	case MENU_INET:

	    // Closes the link only when ServerConnection.state is 2, then falls out of the switch to
	    // the multiplayer menu.
	    if(ServerConnection.state == 2) {

		midlet.link.close();
	    }

	    break;
		
	case MESSAGE_LOADED:            
	   
	    // The notice flag is cleared before resuming, so the board does not show the notice again.
	    GameScreen.loadedNotice = false;
	    resumeGame();

	    return;

	case MESSAGE_SAVED:

	    GameScreen.savedNotice = false;
	    resumeGame();

	    return;

	// Falls through on purpose: it cancels the connection and then returns to MENU_INET, as the
	// two server lists do.
	case WAIT_MSG_MENU:

	    midlet.cancelConnection();
	case MENU_INVITED:
	case MENU_SAVED_ON_SERV:      

	    showScreen(MENU_INET);

	    return;

	// Falls into default: it cancels the connection and leaves the screen unchanged.
	case ATTENTION:

	    midlet.cancelConnection();
	default:

	    return;
	}	

	// Reached only by the cases that break: hot seat, Bluetooth and internet menus.
	showScreen(MENU_MULTIPLAYER);
    }
    
    /**
     * Back goes to handleBack. A list select or softCommand reads the selected row and acts on its
     * position or its text.
     */
    public final void commandAction(final Command command, final Displayable display) {
	
	String chosenItem;
	
	int selectedItem;
	
	if(command == backCommand) {
	   
	    handleBack();
	} else if(command == List.SELECT_COMMAND || command == softCommand) {

	    selectedItem = getSelectedIndex();

	    chosenItem = getItemText(selectedItem);

	    // On the server lists the row position decides first. For example, with invitesCount 3,
	    // rows 0 to 2 are games and row 3 is enter_name or create_game.
	    if(curScreen == MENU_INVITED || curScreen == MENU_SAVED_ON_SERV) {

		if(selectedItem < invitesCount) {

		    GameConnection.selectedGame = chosenItem;

		    if(curScreen == MENU_SAVED_ON_SERV) {
			
			// Saved-on-server rows drop their first character before the text is used as the game
			// id.
			GameConnection.selectedGame = chosenItem.substring(1);	    
		    }

		    GameMIDlet.nextAction = 1;
		    midlet.connectOrStart();
		} else {
		    
		    if(chosenItem.equals(LocaleStrings.getString("enter_name"))) {
			
			midlet.showJoinGame();
		    }
		    
		    if(chosenItem.equals(LocaleStrings.getString("create_game")) && curScreen == MENU_INVITED) {
			
	     		showWaitingRoom();

			GameMIDlet.nextAction = 0;
			midlet.connectOrStart();	
		    }	
		}

		return;
	    } else if(curScreen == SETTINGS_MENU) {

		// Settings rows are picked by position, so their order must match the SETTINGS_MENU layout
		// in showScreen. Row 4 exists only when inGame is false.
		switch(selectedItem) {

		case 0:
		    
		    showScreen(FIRST_MOVE_MENU);	
		
		    break;

		case 1:
	
		    midlet.refreshLocale();
	    
		    break;
		    
		case 2:
		    
		    // volumeFor gives the next sound mode from the current one. Rebuilding SETTINGS_MENU
		    // refreshes the row label, and a result of 0 also stops the music.
		    int soundMode = SoundManager.volumeFor(SettingsStore.getMode());

		    SettingsStore.setMode(soundMode);	    
		    
		    showScreen(SETTINGS_MENU);

		    if(soundMode == 0) {

			SoundManager.stopMusic();
		    }

		    break;

		case 3:

		    SettingsStore.setVibration(!SettingsStore.getVibration());

		    showScreen(SETTINGS_MENU);
		    
		    break;

		case 4:
			    
		    midlet.formScreen.showNickForm();
		    
		    break;
		}
		
		// showScreen resets the selection, so this puts the cursor back on the row just used. For
		// example, toggling vibration on row 3 leaves the cursor on row 3. It also runs after rows
		// 0 and 4 have opened other screens.
		selectItem(selectedItem, true);
	
		repaint();
		serviceRepaints();

		return;
	    }    
	
	    // From here on, rows are matched by equals against localized strings, so a row is
	    // recognized only if it was built from the same key.
	    if(chosenItem.equals(LocaleStrings.getString("new_game"))) { 
   
		startNewGame();
	    } else if(chosenItem.equals(LocaleStrings.getString("singleplayer"))) {

		showScreen(MENU_SINGLEPLAYER);
	    } else if(chosenItem.equals(LocaleStrings.getString("continue"))) {

		resumeGame();
	    } else if(chosenItem.equals(LocaleStrings.getString("finish"))) {

		midlet.showConfirm(1);
	    } else if(chosenItem.equals(LocaleStrings.getString("adjourn"))) {

		midlet.showConfirm(3);
	    } else if(chosenItem.equals(LocaleStrings.getString("multiplayer"))) {

		showScreen(MENU_MULTIPLAYER);
	    } else if(chosenItem.equals(LocaleStrings.getString("save_game"))) {

		saveGame();
	    } else if(chosenItem.equals(LocaleStrings.getString("load_game"))) {

		enterGame();

		midlet.startGame(8);
	    } else if(chosenItem.equals(LocaleStrings.getString("high_scores"))) {
		
		midlet.showHighScores();
	    } else if(chosenItem.equals(LocaleStrings.getString("settings"))) { 
		
		// The same settings text opens local settings from the main and pause menus and network
		// settings from MENU_INET. On any other screen it does nothing.
		switch(curScreen) {

		case MAIN_MENU:
		case PAUSE_MENU:
		    
		    showScreen(SETTINGS_MENU);
		    break;

		case MENU_INET:
		    
		    midlet.showNetSettings();

		    break;
		}
	    } else if(chosenItem.equals(LocaleStrings.getString("instructions"))) {

		midlet.showInstructions();
	    } else if(chosenItem.equals(LocaleStrings.getString("about"))) {

		midlet.showAbout();
	    } else if(chosenItem.equals(LocaleStrings.getString("bluetooth"))) {
	
		// The Bluetooth row is also added with its flag set when Bluetooth is unsupported. This
		// check ignores the selection in that case.
		if(GameMIDlet.bluetoothSupported) {

		    midlet.onNetMode(MODE_BLUETOOTH);
	      
		    repaint();
		    serviceRepaints();
		}
	    } else if(chosenItem.equals(LocaleStrings.getString("inet"))) {
	
		midlet.onNetMode(MODE_INET);	
	    } else if(chosenItem.equals(LocaleStrings.getString("create_game"))) {
		
		midlet.startHosting();
	    } else if(chosenItem.equals(LocaleStrings.getString("join_game"))) {
	
		midlet.startJoining();
       	    } else if(chosenItem.equals(LocaleStrings.getString("hot_seat"))) {
	
		showScreen(MENU_HOT_SEAT);
	    } else if(chosenItem.equals(LocaleStrings.getString("invited"))) {
	
		showConnecting();
			
		GameMIDlet.nextAction = 4;
		midlet.connectOrStart();
	    } else if(chosenItem.equals(LocaleStrings.getString("saved_on_serv"))) {
	
		GameMIDlet.nextAction = 5;
		midlet.connectOrStart();

	    } else if(chosenItem.equals("ENTER NAME")) {

		midlet.showJoinGame();
	    } else if(chosenItem.equals(LocaleStrings.getString("easy")) ||
		      chosenItem.equals(LocaleStrings.getString("hard"))) {

		chooseDifficulty(chosenItem);
	    } else if(chosenItem.equals(LocaleStrings.getString("player1"))) {

		// These rows only move the hover and repaint. handleBack commits the choice.
		setHoverIndex(0);

		repaint();
	    } else if(chosenItem.equals(LocaleStrings.getString("player2"))) {

		setHoverIndex(1);	
		
		repaint();
	    } else if(chosenItem.equals(LocaleStrings.getString("rnd"))) {

		setHoverIndex(2);	

		repaint();
	    } else if(chosenItem.equals(LocaleStrings.getString("msgs"))) { 
	    
		// Passes the current screen as the source, so Back from the messages menu returns here.
		showMessagesMenu(curScreen);
		repaint();                    
	    } else if(chosenItem.equals(LocaleStrings.getString("write"))) {
		
		// lastScreen here is the source that showMessagesMenu recorded.
		midlet.showComposeForm(lastScreen, ServerConnection.upperName);
	    } else if(chosenItem.equals(LocaleStrings.getString("read"))) {
			
		midlet.showMessageList(lastScreen, 1);
	    } else if(chosenItem.equals(LocaleStrings.getString("msg_his"))) {

		midlet.showMessageList(lastScreen, 2);
	    } else if(chosenItem.equals(LocaleStrings.getString("msg_arch"))) {

		midlet.showMessageList(lastScreen, 3);
	    } else if(chosenItem.equals(LocaleStrings.getString("recommend"))) {

		(new Thread() {	
			public final void run() { 
			
			midlet.showSmsAlert(2, GameMenu.this);
			}
		    }).start();
	    }
	}
    }

    /**
     * Empty wait screen for hosting over Bluetooth. Its Back cancels Bluetooth through the
     * BT_SRV_WAIT case.
     */
    public final void showServerWait() {

	lastScreen = curScreen;
	curScreen = BT_SRV_WAIT;
	
	clearItems();

	title = LocaleStrings.getString("wait_opp");
	
	setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));
	setAlignMode(1);
    }
    
    /**
     * Empty wait screen whose Back cancels the connection and returns to MENU_INET. Unlike
     * showMessage, it does not call showGameCanvas.
     */
    public final void showWaitingRoom() {
	
	lastScreen = curScreen;
	curScreen = WAIT_MSG_MENU;
	
	clearItems();

	title = LocaleStrings.getString("wait_opp");
	
	setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));
	setAlignMode(1);
    }
    
    private void showConnecting() {
	
	lastScreen = curScreen;
	curScreen = WAIT_MSG_MENU;
		
	clearItems();

	title = LocaleStrings.getString("connecting");
	
	setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));
	setAlignMode(1);
    }

    /**
     * Saves target rather than the current screen in lastScreen, then shows the message as an
     * ATTENTION screen with no rows.
     */
    public final void showMessage(final String message, final int target) {

	lastScreen = target;
	curScreen = ATTENTION;
	
	clearItems();

	title = message;
	
	setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));
	setAlignMode(1);

	midlet.showGameCanvas();
    }

    /**
     * The source is stored in lastScreen for Back and for the write, read, history and archive
     * actions. The write row gets flag true when not logged in to the server while in Bluetooth
     * mode.
     */
    public final void showMessagesMenu(final int source) {
	
	lastScreen = source;
	curScreen = MESSAGES_MENU;
	
	clearItems();

	title = LocaleStrings.getString("msgs"); 
	
	if(!ServerConnection.loggedIn && GameMIDlet.state == MODE_BLUETOOTH) {
       
	    addItem(LocaleStrings.getString("write"), null, true);
	} else {

	    addItem(LocaleStrings.getString("write"), null, false);
	}

	addItem(LocaleStrings.getString("read"), null, false);
	addItem(LocaleStrings.getString("msg_his"), null, false);
	addItem(LocaleStrings.getString("msg_arch"), null, false);
	
	setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));	
	setCommand(new Command(LocaleStrings.getString("select"), Command.SCREEN, 2));
	
       	selectItem(0, true);
    }
    
    /**
     * The OK command has BACK type, so pressing it goes through handleBack, which clears
     * loadedNotice and resumes the game. showSavedMessage works the same way with savedNotice.
     */
    public final void showLoadedMessage() {

	lastScreen = curScreen;
	curScreen = MESSAGE_LOADED;
		
	clearItems();

	title = LocaleStrings.getString("loaded");
	
	setCommand(new Command(LocaleStrings.getString("ok"), Command.BACK, 1));
	
	midlet.showGameCanvas();
    }
    
    public final void showSavedMessage() {

	lastScreen = curScreen;
	curScreen = MESSAGE_SAVED;
		
	clearItems();

	title = LocaleStrings.getString("saved");
	
	setCommand(new Command(LocaleStrings.getString("ok"), Command.BACK, 1));
	
	midlet.showGameCanvas();
    }
    
    /**
     * Header rows are capped at visibleRows - 1. For example, with visibleRows 6 and 8 headers, 5
     * are added, the fifth is replaced by enter_name, and create_game follows: 6 rows,
     * invitesCount 4. With 3 headers the list is 3 games plus create_game.
     */
    public final void showInvitedGames(final String[] headers) {

	lastScreen = curScreen;
	curScreen = MENU_INVITED;
	
	clearItems();

	title = LocaleStrings.getString("invited");
	
	int size = 0;
	invitesCount = 0;

	if(headers != null) {

	    // one row stays free for the create-game entry
	    size = headers.length < visibleRows - 1 ? headers.length : visibleRows - 1;

	    for(int i = 0; i < size; ++i) {   
	    
		addItem(headers[i], null, false);
		
		++invitesCount;
	    }
	}
	
	if(headers.length > visibleRows - 1) {
    
	    removeItem(size - 1);
	    
	    --invitesCount;	    	    
	    
	    addItem(LocaleStrings.getString("enter_name"), null, false);
	}

	// When there are exactly 10 headers: if the cap is above 10, all fit and enter_name is
	// appended; if the cap is exactly 10, the tenth is replaced by enter_name. With a smaller cap,
	// the block above has already done the replacement.
	if(headers.length == 10) {

	    if(visibleRows - 1 > 10) {

		addItem(LocaleStrings.getString("enter_name"), null, false);
	    } else if(visibleRows - 1 == 10) {

		removeItem(size - 1);
	    
		--invitesCount;	    	    

		addItem(LocaleStrings.getString("enter_name"), null, false);
	    }    
	}
	
	addItem(LocaleStrings.getString("create_game"), null, false);

	setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));        
	setCommand(new Command(LocaleStrings.getString("select"), Command.SCREEN, 2));

	midlet.showGameCanvas();
    }

    /**
     * Same layout as the invited list, but the cap is the full visibleRows and there is no
     * create_game row. For example, with visibleRows 6 and 8 headers, the list shows 5 games and
     * then enter_name.
     */
    public final void showSavedOnServerGames(final String[] headers) {
	    
	lastScreen = curScreen;
	curScreen = MENU_SAVED_ON_SERV;
	
	clearItems();
	
	title = LocaleStrings.getString("saved_on_serv");	
	
	int size = 0;
	invitesCount = 0;

	if(headers != null) {

	    size = headers.length < visibleRows ? headers.length : visibleRows;
	    
	    for(int i = 0; i < size; ++i) {
		
		addItem(headers[i], null, false);
		
		++invitesCount;
	    }    	
	}	
	    
	if(headers.length > visibleRows) {	    

	    removeItem(size - 1);
	    
	    --invitesCount;	    	    
	    
	    addItem(LocaleStrings.getString("enter_name"), null, false);
	}

	if(headers.length == 10) {

	    if(visibleRows > 10) {

		addItem(LocaleStrings.getString("enter_name"), null, false);
	    } else if(visibleRows == 10) {

		removeItem(size - 1);
		
		--invitesCount;

		addItem(LocaleStrings.getString("enter_name"), null, false);
	    }    
	}
     	 
	setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));        
	setCommand(new Command(LocaleStrings.getString("select"), Command.SCREEN, 2));

	midlet.showGameCanvas();
    }

    /**
     * Sets the indicator sprite's state and frame, then starts blinking on a new Timer with no
     * delay and a 2000 ms period. Call it only once: a TimerTask can be scheduled only once, so a
     * second call throws IllegalStateException.
     */
    public static void initialize(final SpriteAnimation indicatorSprite, final int indicatorState,
				  final int indicatorFrame) {

	indicator = indicatorSprite;
	
	indicator.setState(indicatorState);
	indicator.setFrame(indicatorFrame);
		    
	blinkOn = BLINKING_ANIMATION_ON;
		
	new Timer().scheduleAtFixedRate(refreshIndicator, 0, 2000);
    }
    
    /**
     * lastScreen is updated only when the screen changes, so rebuilding the same screen, as
     * settings does, keeps the earlier lastScreen. The items are always cleared and rebuilt.
     */
    public final void showScreen(final int nextScreen) {

	if(curScreen !=	nextScreen) {
 
	    lastScreen = curScreen;
	    curScreen = nextScreen;
	}

	clearItems();

	switch(nextScreen) {

	case MAIN_MENU:

	    // The main menu resets the mode to single player, which is the default until a mode menu
	    // sets another.
	    GameMIDlet.state = MODE_SINGLE_PLAYER;

	    addItem(LocaleStrings.getString("singleplayer"), null, false);
	    addItem(LocaleStrings.getString("multiplayer"), null, false);
	    addItem(LocaleStrings.getString("settings"), null, false);
	    addItem(LocaleStrings.getString("instructions"), null, false);
	    addItem(LocaleStrings.getString("recommend"), null, false);
	    addItem(LocaleStrings.getString("about"), null, false);

	    setCommand(new Command(LocaleStrings.getString("exit"), Command.BACK, 1));

	    break;

	case MENU_SINGLEPLAYER:

	    GameMIDlet.state = MODE_SINGLE_PLAYER;

	    title = LocaleStrings.getString("singleplayer");

	    // With no single-player save, the menu is skipped: startNewGame opens DIFFICULTY_MENU, and
	    // return skips the shared setup below, because that showScreen call has already done it.
	    if(Codec.hasSavedGame(GameMIDlet.state)) {	    

		addItem(LocaleStrings.getString("new_game"), null, false);
		addItem(LocaleStrings.getString("load_game"), null, false);

		setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));
		
 		break;
	    }

	    startNewGame();

	    return;
	
	case MENU_MULTIPLAYER:	    

	    title = LocaleStrings.getString("multiplayer");

	    addItem(LocaleStrings.getString("inet"), null, false);

	    addItem(LocaleStrings.getString("bluetooth"), null, 
		    !GameMIDlet.bluetoothSupported);
	
	    addItem(LocaleStrings.getString("hot_seat"), null, false);
	    
	    setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));
	    	        	       
   	    break;

	case DIFFICULTY_MENU:

	    title = LocaleStrings.getString("difficulty");
	    
	    addItem(LocaleStrings.getString("easy"), null, false);
	    addItem(LocaleStrings.getString("hard"), null, false);
	    addItem(LocaleStrings.getString("high_scores"), null, false);
				
	    setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));

	    break;

	case SETTINGS_MENU:	    

	    title = LocaleStrings.getString("settings");

	    addItem(LocaleStrings.getString("first_move"), null, false);
	    
	    // Each value is shown after its label, so rows 1 to 3 change text whenever the setting
	    // changes.
	    String localeName = LocaleStrings.getString( SettingsStore.getLocale());	
	    addItem(LocaleStrings.getString("lang") + ":" + localeName, null, false);	    

	    String soundText = SettingsStore.getLevelName( SettingsStore.getMode() );
	    addItem(LocaleStrings.getString("sound") + ":" + soundText, null, false);
	    
 	    String vibraText = SettingsStore.getOnOffText( SettingsStore.getVibration() );	    
	    addItem(LocaleStrings.getString("vibra") + ":" + vibraText, null, false);
	   
	    // The player-name row, row 4, is left out during a game, so that index cannot be picked
	    // then.
	    if(!SelectionMenu.inGame) {

		addItem(LocaleStrings.getString("player_name"), null, false);
	    }

	    setAlignMode(1);	    

	    setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));
	    
	    break;

	case GAME_MENU_SINGLE_PLAYER:

	    addItem(LocaleStrings.getString("continue"), null, false);
	    addItem(LocaleStrings.getString("new_game"), null, false);
	    addItem(LocaleStrings.getString("save_game"), null, false);

	    if(Codec.hasSavedGame(GameMIDlet.state)) {

		addItem(LocaleStrings.getString("load_game"), null, false);
	    }

	    addItem(LocaleStrings.getString("finish"), null, false);

	    // "more" has BACK type, so it goes through handleBack, which opens PAUSE_MENU.
	    setCommand(new Command(LocaleStrings.getString("more"), Command.BACK, 1));

	    break;

	case MENU_HOT_SEAT:

	    GameMIDlet.state = MODE_HOT_SEAT;

	    title = LocaleStrings.getString("hot_seat");

	    addItem(LocaleStrings.getString("new_game"), null, false);

	    if(Codec.hasSavedGame(GameMIDlet.state)) {

		addItem(LocaleStrings.getString("load_game"), null, false);
	    }

	    setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));

	    break;

	case PAUSE_MENU:	
		
		addItem(LocaleStrings.getString("continue"), null, false);
		addItem(LocaleStrings.getString("settings"), null, false);
		addItem(LocaleStrings.getString("instructions"), null, false);
		addItem(LocaleStrings.getString("recommend"), null, false);
		addItem(LocaleStrings.getString("about"), null, false);

		setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));	    
		
		break;

	case BLUETOOTH_MENU:

	    GameMIDlet.state = MODE_BLUETOOTH;

	    title = LocaleStrings.getString("bluetooth");

	    addItem(LocaleStrings.getString("create_game"), null, false);
	    addItem(LocaleStrings.getString("join_game"), null, false);
	    addItem(LocaleStrings.getString("msgs"), null, false);
		
	    setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));

	    break;

	case GAME_MENU_HOT_SEAT:

	    addItem(LocaleStrings.getString("continue"), null, false);
	    addItem(LocaleStrings.getString("save_game"), null, false);

	    if(Codec.hasSavedGame(GameMIDlet.state)) {

		addItem(LocaleStrings.getString("load_game"), null, false);
	    }

	    addItem(LocaleStrings.getString("finish"), null, false);

	    setCommand(new Command(LocaleStrings.getString("more"), Command.BACK, 1));

	    break;
	
	case FIRST_MOVE_MENU:

	    title = LocaleStrings.getString("first_move");

	    addItem(LocaleStrings.getString("player1"), null, false);
	    addItem(LocaleStrings.getString("player2"), null, false);
	    addItem(LocaleStrings.getString("rnd"), null, false);						

	    // Hovers the first-move choice saved in GameMIDlet.difficulty.
	    setHoverIndex(GameMIDlet.difficulty);
	
	    setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));

	    break;

	case GAME_MENU_BLUETOOTH:

	    addItem(LocaleStrings.getString("continue"), null, false);
	    addItem(LocaleStrings.getString("msgs"), null, false);
	    addItem(LocaleStrings.getString("finish"), null, false);

	    setCommand(new Command(LocaleStrings.getString("more"), Command.BACK, 1));

	    break;
	    
	case MENU_INET:

	    GameMIDlet.state = MODE_INET;

	    title = LocaleStrings.getString("inet");

	    addItem(LocaleStrings.getString("new_game"), null, false);
	    addItem(LocaleStrings.getString("invited"), null, false);
	    addItem(LocaleStrings.getString("saved_on_serv"), null, false);
	    addItem(LocaleStrings.getString("msgs"), null, false);
	    addItem(LocaleStrings.getString("settings"), null, false);

	    setCommand(new Command(LocaleStrings.getString("back"), Command.BACK, 1));
		
	    break;

	case GAME_MENU_INET:

	    addItem(LocaleStrings.getString("continue"), null, false);
	    addItem(LocaleStrings.getString("msgs"), null, false);
	    addItem(LocaleStrings.getString("adjourn"), null, false);

	    setCommand(new Command(LocaleStrings.getString("more"), Command.BACK, 1));

	    break;
	}
	
	// Every screen that breaks out of the switch gets the select command, align mode 1 and a reset
	// selection.
	setCommand(new Command(LocaleStrings.getString("select"), Command.SCREEN, 2));
	
	setAlignMode(1);
	
	resetSelection();

	// Preselects the stored level: level 2 selects row 1, hard. Setting firstVisible to 0 scrolls
	// the list to the top.
	if(nextScreen == DIFFICULTY_MENU) {
	    
	    firstVisible = 0;
	    
	    selectItem(GameMIDlet.storedLevel - 1, true);	  
	}

	midlet.showGameCanvas();	
    }
}
