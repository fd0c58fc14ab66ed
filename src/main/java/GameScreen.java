import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.mobileap.utils.Tools;
import com.mobileap.utils.Utils;

/**
 * Game canvas with the 8x8 board, the player names and scores and the
 * soft button bar. Runs the game loop and handles keypad input.
 */
public final class GameScreen extends Canvas implements Runnable {

  /** Indicates the game is paused */
  public static boolean paused;
  /** Busy flag, cleared when a game starts */
  public static boolean busy;
  /** Indicates the game should redraw cells next frame */
  public static boolean redrawBoard = true;
  /** Indicates the game should redraw names and score next frame */
  public static boolean redrawInfo = true;
  /** Set while a key is held down */
  public static boolean keyHeld;
  /** Key hold counter, reset on every key press */
  public static int keyTicks;
  /** Indicates a cursor move is pending */
  public static boolean movePending;
  /** Indicates the whole screen should be cleared next frame */
  public static boolean needsFullRepaint;
  /** Indicates the saved message is shown */
  public static boolean savedNotice;
  /** Indicates the loaded message is shown */
  public static boolean loadedNotice;
  /** Set once a game has been started outside the lobby */
  public static boolean connected = false;
  /**
   * Match status - 0 - game unfinished, 1 - player win, 2 - player loose,
   * 3 - waiting for the opponent, 4 - input ignored
   */
  public static int outcome;

  /** User's screen - width in pixels */
  public static int screenWidth = 132;
  /** User's screen - height in pixels */
  public static int screenHeight = 176;
  /** Holds a reference to the game thread */
  protected static Thread gameThread;

  /** Holds a reference to MIDlet instance */
  public static GameMIDlet midlet = null;

  /** Reference to the next screen after drawing */
  private static Displayable returnScreen = null;

  /** Font object for large texts */
  public static FontRenderer font = ResManager.getMap(1);
  /** Font object for menus and small texts */
  public static FontRenderer menuFont = ResManager.getMap(0);

  /**
   * Game type - 0 two players on one device, 1 easy bot, 2 hard bot,
   * 8 loaded game, 9 to 12 network games
   */
  public static int gameType;
  
  /** Drop animation tick counter */
  public static int animTick = 0;
  
  /** Pending cursor move */
  public static int pendingMove;
  
  /** The position from which the cells are drawn */
  public static Point boardOrigin;
  /** Cell the cursor is leaving, redrawn until its slide ends; x is negative when there is none */
  public static Point previousCell;
  /** Cell whose drop animation is running */
  public static Point droppingCell;

  /** Height of the message area */
  public static int messageY = 0;

  /** Local human player name */
  public static String localName = null;
  /** Opponent name */
  public static String remoteName = null;
  
  /** Offscreen buffer for the screen snapshot */
  private static Image offscreen = null;
  
  /** Holds reference to piece sprites resources */
  protected static SpriteAnimation pieceSprites = null;
  /** Header background resources */
  protected static SpriteAnimation boardSprite = null;
  /** Turn icons next to the player names */
  protected static SpriteAnimation iconSprite = null;
  /** Soft button bar resources */
  protected static SpriteAnimation barSprite = null;

  /** Set when a game is started */
  public static boolean ready = true;

  /** Constructor */
  public GameScreen(GameMIDlet parent, int type) {
    // Everything here is static, so creating a second screen rebinds the shared MIDlet, game type
    // and sprites for all code that reads them.
    midlet = parent;
    gameType = type;
    loadResources();
    setReturnScreen(this);
    setFullScreenMode(true);
  }

  /** Load game screen resources - piece sprites, font styles etc */
  public static void loadResources() {
    // Sprite indices are resource slots in ResManager. The board header, turn icons and button bar
    // all come from these four.
    pieceSprites = ResManager.getSprite(0); 
    boardSprite = ResManager.getSprite(7); 
    iconSprite = ResManager.getSprite(6); 
    barSprite = ResManager.getSprite(8);
    // Messages are centred inside a 129 pixel band that starts at boardOrigin.y. Eight 16 pixel
    // rows make 128 pixels, plus the one pixel offset that drawCell uses.
    messageY = 129;
    needsFullRepaint = true;
    boardOrigin = new Point();
    // The board origin is 2,21. Rows 21 and above belong to the header that drawStatus erases and
    // repaints.
    boardOrigin.x = 2;
    boardOrigin.y = 21;
    previousCell = new Point();
    previousCell.x = -10;
    previousCell.y = -10;
    droppingCell = new Point();
    // A negative x means no drop animation is running, and paint skips the extra drawCell call for
    // it.
    droppingCell.x = -10;
    droppingCell.y = -10;
  }

  /*
   * (non-Javadoc)
   * @see javax.microedition.lcdui.Canvas#showNotify()
   */
  protected final void showNotify() {
    // Returning from another displayable can leave stale pixels, so the next frame clears the
    // screen and redraws the whole board.
    needsFullRepaint = true;
    keyHeld = false;
  }

  /** Run main game loop and limit the speed. */
  public final void run() {
    Thread currentThread = Thread.currentThread();
    try {
      // The loop ends when stop() or startLoop() replaces gameThread. Each loop compares against its
      // own thread, so an old loop exits once a new one is installed.
      while (gameThread == currentThread) {
        long time = System.currentTimeMillis();
        // State updates hold the canvas monitor, which keyPressed and paint also take, so input
        // and drawing never see a half-updated frame.
        synchronized (this) {
          if (isShown() && !paused) {
            GameState.update(); // update game state
            if (savedNotice) { // show saved message
              midlet.gameCanvas.showSavedMessage();
            }
            if (loadedNotice) { // show loaded message
              midlet.gameCanvas.showLoadedMessage();
            }
            if (movePending) { // execute move
              CursorController.move(pendingMove);
            }
          }
        }

        // redraw screen
        repaint();
        // serviceRepaints blocks until paint has run, so the wait below only covers time left over
        // after drawing.
        serviceRepaints();

        // wait out the rest of the 10 ms frame
        if (10 - (time = System.currentTimeMillis() - time) > 0) {
          synchronized (this) {
            // Example: if the frame took 4 ms, the thread waits 6 ms. If it took 10 ms or more, it
            // only yields.
            wait(10 - time);
          }
        } else {
          Thread.yield();
        }
      }

    }
    catch (InterruptedException ie) {
    }
  }

  public final synchronized void paint(Graphics g) {
  	if (paused) {
  		return; // do nothing on pause
  	}
    // A full clear forces a board redraw, because clearScreen wipes the cells as well.
    if (needsFullRepaint) {
    	clearScreen(g);  
      needsFullRepaint = false;
      redrawBoard = true;
    }
    if (redrawBoard) {
      drawBoard(g);
    }
    if (redrawInfo) {
      drawStatus(g);
      redrawInfo = false;
    }
    drawButtons(g);
    // Redraws the animating cell every frame even when the board is not redrawn. This call is what
    // advances the drop animation in drawCell.
    if (droppingCell.x >= 0) { // target
    	drawCell(g, droppingCell.x, droppingCell.y);
    }
    // drawCell may leave a narrowed clip during the animation, so the full screen clip is restored
    // before the cursor is drawn.
    g.setClip(0, 0, screenWidth, screenHeight);
    CursorController.paint(g);
    // Game message overlay
    switch (GameMIDlet.state) {
      case 2:
      case 3: // network games
        // Connection error takes priority in network states. Without an error, cases 2 and 3 fall
        // through to the game-over check of case 0.
        if (ServerConnection.state == 1) {
          drawMessage(g, LocaleStrings.getString("con_error"));
          // An off-screen drawLine ends every paint path. Keep it on any new return path.
          g.drawLine(-1, -1, -1, -1);
          return;
        }
      case 0:
        if (GameState.phase == 2) {
          drawWinner(g);
          g.drawLine(-1, -1, -1, -1);
          return;
        }
        break;
      case 1:
        if (GameState.phase == 2) {
          switch (outcome) {
            case 1: // win
              drawMessage(g, LocaleStrings.getString("you_win"));
              g.drawLine(-1, -1, -1, -1);
              return;
            case 2: // loose
              drawResult(g, LocaleStrings.getString("loose"), LocaleStrings.getString("try_again"));
              g.drawLine(-1, -1, -1, -1);
              return;
          }
        }
        break;
    }
    // The popup menu is drawn last so it sits above the board. Any game-over or error message
    // returns earlier and hides it.
    drawOverlay(g, 67, 165); // center popup menu
    g.drawLine(-1, -1, -1, -1);
  }

  /**
   * Maps the keypad navigation to in-game actions.
   * @param key the key code to process
   */
  protected final synchronized void keyPressed(int key) {

    // '*' shows a debug info screen
    if (key == KEY_STAR) {
    	(new Thread() {
        public final void run() {
          // Built on its own thread so the screen is not created while the canvas monitor is held
          // by keyPressed.
          new Alert(GameMIDlet.display, 
          	"GS = " + GameState.phase + "\n" +
            "GM = " + GameMIDlet.state + "\n" +
            "DF = " + gameType + "\n" +
            "SS = " + ServerConnection.state + "\n" +
            "US = " + outcome + "\n" +
            "OC = " + connected + "\n" + "\n"
            , false);
        }
      }).start();
    	return;
    }
    // Outcome 4 blocks all other keys. The key-hold state is not touched either.
    if (outcome == 4) {
      return;
    }
    // Every other press resets the hold counter and marks a key as held, even if the press is then
    // ignored while a piece drops.
    keyTicks = 0;
    keyHeld = true;

    // ignore input while a piece is dropping
    if (GameState.pending) {
      return;
    }

    // game over handlers
    if (GameState.phase == 2) {

      switch (GameMIDlet.state) {
        case 0:
        case 2:
          // connected is set by startGame outside state 3. Before the first started game, game
          // over opens a new game instead of a rematch.
          if (connected) {
            switch (gameType) {
              case 9:
                startGame();
                midlet.link.flush();
                break;
              case 10: // rematch request
                // Outcome 3 survives the next startGame call, so the wait-for-opponent state is
                // kept through the restart.
                outcome = 3;
                midlet.gameCanvas.showMessage(LocaleStrings.getString("wait_opp"), GameMenu.BLUETOOTH_MENU);
                setReturnScreen(midlet.gameCanvas);
                break;
              default: // any other game
                startGame();
                break;
            }
  					// returnScreen is the game canvas after a rematch request, and whichever
  					// screen was last set otherwise.
  					GameMIDlet.display.setCurrent(returnScreen);
  					return;
          } else {
          	midlet.startNewGame();
          	return;
          }
        case 1:
          switch (outcome) {
            case 1: // win
              midlet.showResultsOrNext();
              return;
            case 2: // loose - play again
            	startGame();
            	return;
  				}
  				return;
        case 3:
          midlet.startNewGame();
          return;
      }
      return;

    } else if (isShown() && (savedNotice || loadedNotice)) { // dismiss message

      // The first key after a saved or loaded message only clears the message and forces a full
      // redraw. It does not also move or select.
      needsFullRepaint = true;
      savedNotice = false;
      loadedNotice = false;
      return;

    } else if (paused) {

      midlet.showGameCanvas();
      return;
    }

    // process keypress
    switch (key) {
      case -26:
      case KEY_NUM5:
        onSelect();
        break;
      case -4:
        showMenu();
        break;
      case -1:
        sendMessage();
        break;
      case KEY_NUM4:
        // In phase 1, left and right apply only in two-player play and game types 10 and 12.
        // requestMove filters again by phase.
        if (GameState.phase == 1 && (gameType == 0 || gameType == 10 || gameType == 12)) {
          requestMove(3);
          keyHeld = true;
        }
        break;
      case KEY_NUM6:
        if (GameState.phase == 1 && (gameType == 0 || gameType == 10 || gameType == 12)) {
          requestMove(1);
          keyHeld = true;
        }
        break;
      case KEY_NUM2:
        // In phase 0, up and down are refused in game types 10 and 12, which control the other
        // axis.
        if (GameState.phase == 0 && gameType != 10 && gameType != 12) {
          requestMove(0);
          keyHeld = true;
        }
        break;
      case KEY_NUM8:
        if (GameState.phase == 0 && gameType != 10 && gameType != 12) {
          requestMove(2);
          keyHeld = true;
        }
        break;
      default: // support game keys
        try {
          // getGameAction throws IllegalArgumentException for codes the device does not map. Such
          // keys are ignored.
          switch (getGameAction(key)) {
            case LEFT:
              if (GameState.phase == 1 && (gameType == 0 || gameType == 10 || gameType == 12)) {
                requestMove(3);
                keyHeld = true;
              }
              break;
  
            case RIGHT:
              if (GameState.phase == 1 && (gameType == 0 || gameType == 10 || gameType == 12)) {
                requestMove(1);
                keyHeld = true;
              }
              break;
  
            case UP:
              if (GameState.phase == 0 && gameType != 10 && gameType != 12) {
                requestMove(0);
                keyHeld = true;
              }
              break;
  
            case DOWN:
              if (GameState.phase == 0 && gameType != 10 && gameType != 12) {
                requestMove(2);
                keyHeld = true;
              }
              break;
          }
        }
        catch (IllegalArgumentException iae) {
          break;
        }
        
    } // switch
    
    // Any handled key that left another screen current switches back to returnScreen.
    if (GameMIDlet.display.getCurrent() != returnScreen) {
    	GameMIDlet.display.setCurrent(returnScreen);
    }
  }

	protected final void keyReleased(int key) {
		keyHeld = false;
		// -1 matches no direction, so releasing the key stops repeated cursor moves.
		pendingMove = -1;
	}

	protected final void pointerReleased(int x, int y) {
	}
  
  public final static synchronized void onTap() {
		// A placement is refused while the cursor is still sliding between cells.
		if (CursorController.offsetX != 0 || CursorController.offsetY != 0) {
			return;
		}
  	if (GameState.pending) {
  		return;
  	}
  	// Only cells whose availability is exactly 1 can be taken. Negative values mark a drop still
  	// running, and 0 marks a settled piece.
  	if (GameState.availability[CursorController.column][CursorController.row] != 1) {
    	return;
  	}
  	GameState.pending = true;
    keyHeld = false;
    // -8 starts the drop. drawCell steps it toward 0 and opens the clip by 2 pixels per step, so
    // the piece shows fully after 8 steps.
    GameState.availability[CursorController.column][CursorController.row] = -8; // start drop animation
    SoundManager.playGameMusic();
  	// Setting pending first blocks more taps and key input until drawCell finishes the animation.
  	CursorController.target = -10;
		droppingCell.x = CursorController.column;
		droppingCell.y = CursorController.row;
    
    if (GameMIDlet.state == 2 || GameMIDlet.state == 3) {
	    switch (GameState.phase) {
	    	case 0: 
	      	if (GameScreen.gameType == 9 || GameScreen.gameType == 11) {
	      		// A network move is sent as two bytes: a message code of 13, then the row index in
	      		// phase 0 or the column index in phase 1.
	      		byte[] move = new byte[] { 13, (byte) CursorController.row };
	      		midlet.link.write(move); // send row to server
	      	}
	    		break;
	      
	      case 1: 
	        if (GameScreen.gameType == 10 || GameScreen.gameType == 12) {
	        	byte[] move = new byte[] { 13, (byte) CursorController.column };
	        	midlet.link.write(move); // send column to server
	        }
	    		break;
	    }
    }
    // Score accumulation runs right away for the chosen cell, before the animation ends, so the
    // info line is redrawn now.
    GameState.accumulate();
    redrawInfo = true;
  }
  
  /**
   * Start the internal game thread when application called 
   * the game canvas. Should be used at startup only.
   */
  public final synchronized void startLoop() {
    // Replacing gameThread makes any loop already running exit on its next pass.
    gameThread = new Thread(this);
    needsFullRepaint = true;
  	gameThread.start();
  }

  /** Stops the game thread and pauses the game. */
  public static synchronized void stop() {
  	// This condition is true unless the game is already paused with no thread, so in practice the
  	// loop reference is always cleared.
  	if (!paused || gameThread != null) {
  		gameThread = null;
  	}
    paused = true;
    redrawBoard = true;
  }

  /**
   * Request player move (cursor / button action).
   * @param move the cursor direction: 0 up, 1 right, 2 down, 3 left
   */
  public static void requestMove(int move) {
    switch (GameState.phase) {
      case 0: // allow up / down actions
        // Phase 0 moves only vertically and phase 1 only horizontally. Other phases let every
        // direction through.
        if (move == 3 || move == 1) {
          return;
        }
        break;
      case 1: // allow left / right actions
        if (move == 0 || move == 2) {
          return;
        }
        break;
    }
    movePending = true;
    pendingMove = move;
  }

  private void drawBoard (Graphics g)
  {
  	// drawBoard always clears and redraws the header, so calling it covers a full repaint.
  	clearScreen(g);
  	drawStatus(g);
    // Bounds 0..7 are fixed to the 8x8 board that GameState's arrays are indexed by.
    for (int i = 0; i <= 7; i++) {
	    for (int j = 0; j <= 7; j++) {
	      drawCell(g, i, j);
	    }
	  }
    redrawBoard = false;
  }
  /** Initializes the game state. */
  public final synchronized void startGame() {
  	CursorController.reset();
  	GameState.resetBoard();

    ready = true;
    // A pending rematch request (outcome 3) must survive the restart. Any other outcome is reset
    // to an unfinished game.
    if (outcome != 3) { // keep the rematch request state
    	outcome = 0;
    }
    
  	// Start game again
  	if (GameMIDlet.state != 3) {
  		midlet.loginOrNext();
    	connected = true;
    }
    paused = false;
    busy = false;
    keyHeld = false;
    savedNotice = false;
    // A pending move of -1 is queued together with the flag, so the first loop pass runs
    // CursorController.move with no direction.
    movePending = true;
    pendingMove = -1;
    GameState.opponentScore = GameState.playerScore = 0;
    if (GameMIDlet.difficulty == 2) { // random first player
    	// Used in difficulty 2. Any other difficulty value becomes the starting phase directly.
    	GameState.phase = Utils.randomInt(0, 1);
    } else {
    	GameState.phase = GameMIDlet.difficulty;
    }
    
    localName = GameMIDlet.playerName;
    switch (gameType) {
      case 0: // two players
        remoteName = LocaleStrings.getString("player2");
        break;
      case 1: // easy bot
        remoteName = LocaleStrings.getString("easy");
      	break;
      case 2: // hard bot
        remoteName = LocaleStrings.getString("hard");
        break;
      case 8: // loaded game
        // Names are cleared before Codec.apply restores the saved board. loadedNotice then shows
        // the loaded message.
        remoteName = localName = "";
        byte[] data = Codec.load(GameMIDlet.state);
        Codec.apply(data);
        loadedNotice = true;
        break;
      case 9: // server remote
        remoteName = "";
        break;
      case 10: // server local
        remoteName = GameMIDlet.playerName;
        localName = "";
        break;
      case 11: // lobby remote
        localName = ServerConnection.userName;
        remoteName = "";
        // Lobby games fix the side: game type 11 always starts in phase 0 and type 12 in phase 1,
        // overriding the difficulty choice.
        GameState.phase = 0;
        break;
      case 12: // lobby local
        remoteName = ServerConnection.userName;
        localName = "";
        GameState.phase = 1;
        break;
    }
    GameMIDlet.setLocalName(localName);
    GameMIDlet.setRemoteName(remoteName);
  }
  
  /**
   * Fill the screen with black.
   * @param g the destination <code>Graphics</code> object
   */
  private final static void clearScreen(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }
  
  /**
   * Draw human and opponent names and scores.
   * @param g the destination <code>Graphics</code> object
   */
  private final static void drawStatus(Graphics g) {
    String name, result;
    
    // erase
    g.setColor(0);
    g.setClip(0, 0, screenWidth, screenHeight);
    // Only the header strip above the board is erased, so the cells stay intact.
    g.fillRect(0, 0, screenWidth, boardOrigin.y);
    g.setColor(0xFFFFFF);
    boardSprite.draw(g, 0, 0);
    
  	if (GameState.phase == 0) {
      iconSprite.setState(0);
      iconSprite.draw(g, 2, 5); 
  	}
    
    name = "";
    // A + or - prefix shows the server login state on the network side's name.
    if (GameScreen.gameType == 12) { // show online status
    	if (ServerConnection.loggedIn) {
    		name = "+";
    	} else {
    		name = "-";
    	}
  	}
    
    name += localName;
    result = name + ":" + GameState.playerScore;
    if (font != null) {
      // Names are centred in two 61 pixel halves that start at x=2 and x=70. The turn icon sits
      // just left of each half.
      font.drawString(g, 2 + Tools.center(font.stringWidth(result), 61), 6, result);
    }

    if (GameState.phase == 1) {
      iconSprite.setState(1);
      iconSprite.draw(g, 69, 5); 
  	}
    
    name = "";
    if (GameScreen.gameType == 11) { // show op status
    	if (ServerConnection.loggedIn) {
    		name = "+";
    	} else {
    		name = "-";
    	}
  	}
    name += remoteName;
    result = name + ":" + GameState.opponentScore;
    if (font != null) {
      font.drawString(g, 70 + Tools.center(font.stringWidth(result), 61), 6, result);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  /**
   * Draw the soft button bar in the lower part of the screen with
   * its labels.
   * @param g the destination <code>Graphics</code> object
   */
  private final static void drawButtons(Graphics g) {
  	// The bar is drawn at y=152, 24 pixels above the 176 pixel screen bottom, so its labels sit at
  	// y=162.
  	barSprite.draw(g, 0, 152);
	  if (GameMIDlet.state == 2 || GameMIDlet.state == 3) {
	    if (menuFont != null) {
	      menuFont.drawString(g, 3 + Tools.center(menuFont.stringWidth(LocaleStrings.getString("msgs")), 58), 162, LocaleStrings.getString("msgs"));
	    }
    }
    if (menuFont != null) {
      menuFont.drawString(g, 86 + Tools.center(menuFont.stringWidth(LocaleStrings.getString("menu")), 44), 162, LocaleStrings.getString("menu"));
    }
  }

  /**
   * Draw a two-line message in the center of the screen.
   * @param g the destination <code>Graphics</code> object
   * @param first the upper line
   * @param second the lower line
   */
  public static void drawResult(Graphics g, String first, String second) {

    ListCanvas.resources.setState(3);
    ListCanvas.resources.draw(g, 6, boardOrigin.y + Tools.center(messageY, 0) - 
        ListCanvas.resources.frameHeight + 1);
    ListCanvas.resources.setState(5);
    ListCanvas.resources.draw(g, 6, boardOrigin.y + Tools.center(messageY, 0));
    if (menuFont != null) {
      menuFont.drawString(g, Tools.center(screenWidth, menuFont.stringWidth(first)),
          boardOrigin.y + Tools.center(messageY, 0) -
          menuFont.getFirstCharHeight(first), 
          first);
    }
    if (menuFont != null) {
      menuFont.drawString(g, Tools.center(screenWidth, menuFont.stringWidth(second)),
          boardOrigin.y + Tools.center(messageY, 0), 
          second);
    }
  }

  private static void drawMessage(Graphics g, String result) {
    ListCanvas.resources.setState(2);
    ListCanvas.resources.draw(g, 6, boardOrigin.y + Tools.center(messageY,
        ListCanvas.resources.frameHeight));
    if (menuFont != null) {
      menuFont.drawString(g, Tools.center(screenWidth, menuFont.stringWidth(result)),
          boardOrigin.y + Tools.center(messageY, menuFont.getFirstCharHeight(result)),
          result);
    }
  }
  
  private final static void drawWinner(Graphics g)
  {
  	String winner = null;
    switch (outcome) {
      case 1:
      	winner = localName; 
        break;
      case 2:
      	winner = remoteName; 
        break;
    }
    if (winner != null) {
    	drawResult(g, winner, LocaleStrings.getString("win"));
    }
  }

  /** Draw the menu overlay when it is visible. */
  public static void drawOverlay(Graphics g, int x, int y) {
    if (GameMenu.indicator != null && GameMenu.blinkOn) {
      GameMenu.indicator.draw(g, x, y);
    }
  }
  
  /** Draw a board cell with its piece and drop animation. */
  public final static void drawCell(Graphics g, int x, int y) {
    g.setColor(0xF0F0F0);
    g.drawLine(boardOrigin.x + (x * 16), // top
        boardOrigin.y + 1 + (y * 16),
        boardOrigin.x + 16 + (x * 16),
        boardOrigin.y + 1 + (y * 16));
    g.drawLine(boardOrigin.x + (x * 16), // bottom
        boardOrigin.y + 1 + 16 + (y * 16),
        boardOrigin.x + 16 + (x * 16),
        boardOrigin.y + 1 + 16 + (y * 16));
    g.drawLine(boardOrigin.x + (x * 16), // left
        boardOrigin.y + 1 + (y * 16),
        boardOrigin.x + (x * 16),
        boardOrigin.y + 1 + 16 + (y * 16));
    g.drawLine(boardOrigin.x + 16 + (x * 16), // right
        boardOrigin.y + 1 + (y * 16),
        boardOrigin.x + 16 + (x * 16),
        boardOrigin.y + 1 + 16 + (y * 16));

    g.setColor(0);
    g.fillRect(boardOrigin.x + 1 + (x * 16),
    		boardOrigin.y + 2 + (y * 16), 15, 15);
    
    // animation
    if (GameState.availability[x][y] < 0) { // clip
      // The clip is 1-2v pixels tall and centred on the cell. Example: v=-8 gives height 15 at the
      // top edge. v=-1 gives height 1 at the middle.
      g.setClip(boardOrigin.x + 1 + (x * 16), boardOrigin.y + 2 + (y * 16) +
          8 + GameState.availability[x][y], 16,
          GameState.availability[x][y] * -2 - 1);
      // The availability value advances one step every third call, so the drop runs at a fixed
      // paint-frame pace.
      if (GameScreen.animTick == 2) { // dropping
      	GameState.availability[x][y]++;
      	GameScreen.animTick = 0;
      }
      GameScreen.animTick++;
      if (GameState.availability[x][y] == 0) { // animation complete
      	GameScreen.droppingCell.x = -10;
      	GameScreen.droppingCell.y = -10;
        GameState.pending = false;
        // The winner is checked only once the drop finishes. The turn then passes to the other
        // phase.
        GameState.checkWinner();
        switch (GameState.phase)
        {
          case 0:
            GameState.phase = 1;
            break;
          case 1:
            GameState.phase = 0;
            break;
        }
        outcome = 0;
        redrawInfo = true;
      }
    }
    
    // draw sprite
    if (GameState.availability[x][y] != 0) {
	    // The sign of values picks the player's sprite set, and its magnitude, minus one, picks
	    // the frame. A value of 0 would select frame -1.
	    if (GameState.values[x][y] < 0) {
	      pieceSprites.setState(1);
	    }
	    if (GameState.values[x][y] > 0) {
	      pieceSprites.setState(0);
	    }
	    pieceSprites.setFrame(Math.abs(GameState.values[x][y]) - 1); // select frame
	    pieceSprites.draw(g, boardOrigin.x + 1 + (x * 16),
	                      boardOrigin.y + 2 + (y * 16)); // paint sprite
	    g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  private static void onSelect() {
  	// A network player cannot place a piece on the remote side's turn. Single-player state 1
  	// blocks the phase 1 bot turn.
  	if (GameState.phase == 0 && (gameType == 10 || gameType == 12)) {
  		return;
    }
  	if (GameState.phase == 1 && (gameType == 9 || gameType == 11 || GameMIDlet.state == 1)) {
  		return;
    }
	  onTap();
  }

  /** Open the messages screen in network games. */
  private void sendMessage() {
    if (GameMIDlet.state == 2 || GameMIDlet.state == 3) {
      // The snapshot lets the message overlay draw over a still image of the board.
      SelectionMenu.setBackground(renderSnapshot()); // build screenshot
      midlet.gameCanvas.showMessagesMenu(0);
      setReturnScreen(midlet.gameCanvas);
      midlet.showGameCanvas();
    }
  }

  /** Open the menu screen matching the current game mode. */
  private void showMenu() {
    SelectionMenu.setBackground(renderSnapshot()); // build screenshot
    switch (GameMIDlet.state) {
      case 0:
        midlet.gameCanvas.showScreen(GameMenu.GAME_MENU_HOT_SEAT);
        break;
      case 1:
        midlet.gameCanvas.showScreen(GameMenu.GAME_MENU_SINGLE_PLAYER);
        break;
      case 2:
        midlet.gameCanvas.showScreen(GameMenu.GAME_MENU_BLUETOOTH);
        break;
      case 3:
        midlet.gameCanvas.showScreen(GameMenu.GAME_MENU_INET);
        break;
    }
    setReturnScreen(midlet.gameCanvas);
  }
  
  public final static void setReturnScreen(Displayable next) {
    returnScreen = next;
  }
  
  /**
   * Passes the pending selection to the link and clears it; shows the
   * error screen if that fails.
   */
  public final static void openSelectedTarget() {
    if (midlet.lobby == null) {
      return;
    }
    if (TargetSelectScreen.selected == null) {
      return;
    }
    try {
      // The pending selection is cleared even when opening fails, so a failed target is not
      // retried.
      midlet.link.open(TargetSelectScreen.selected);
    }
    catch (Exception exc) {
      midlet.gameCanvas.showScreen(GameMenu.BLUETOOTH_MENU);
    }
    TargetSelectScreen.selected = null;
  }
  
  /**
   * Renders the board into the offscreen buffer (for use in overlay menu).
   * @return <code>Image</code> with stored background bitmap
   */
  private Image renderSnapshot() {
    if (offscreen == null) {
      // The buffer matches the screen and is created only once.
      offscreen = Image.createImage(screenWidth, screenHeight);
    }
    Graphics g = offscreen.getGraphics();
    drawBoard(g);
    barSprite.draw(g, 0, 152);
    CursorController.paint(g);
    return offscreen;
  }

}
