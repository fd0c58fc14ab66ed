/*
 * Runs the game as a MIDlet and moves the user between screens. The constructor loads settings,
 * strings and sprites and builds the splash, menu canvas and login form, and startApp shows the
 * splash on first start. Menu actions call the show methods, which swap the current Displayable.
 * Game modes start through startGame, which first ends any running GameScreen by joining its
 * thread. Network replies come back through handleMessage, keyed on their first byte, and the step
 * chosen by the static nextAction runs through dispatchNext once login is done. The static fields
 * state, game and display are shared with the screen and network classes.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

public class GameMIDlet extends MIDlet {
    /**
     * Shared with showGame and the other screens; destroyApp sets it to null, so no show method
     * may run after shutdown.
     */
    protected static Display display=null;
    /**
     * The running game screen, or null; startGame replaces it, and stopGameThread clears it once
     * its thread has ended.
     */
    public static GameScreen game=null;
    public SplashScreen splash=null;
    /**
     * Play mode as startNewGame reads it: 0 hot seat, 1 single player (the initial value), 2
     * Bluetooth, 3 internet menu.
     */
    public static int state=1;
    public GameMenu gameCanvas=null;
    public static int difficulty=0;
    public static String playerName=null;
    /**
     * Set by showResultsOrNext while a ResultScreen is up; when it is set, MessageScreen's Back
     * command starts the next game and clears it.
     */
    public static boolean waiting=false;
    /**
     * Current connection: a BluetoothLink from initConnection, a GameConnection from onNetMode
     * mode 3, or null after a failed Bluetooth start.
     */
    public NetworkHandler link=null;
    public TargetSelectScreen lobby=null;
    public MessageListScreen messageList;
    public LoginForm formScreen=null;
    /**
     * Chooses what dispatchNext runs after login: 0 create game, 1 join, 2 send reply, 3 new game
     * request, 4 invited games, 5 saved games.
     */
    public static int nextAction;
    private MessageForm composeForm;
    private PurchaseForm alertScreen=null;
    /**
     * Set by the constructor from whether the Bluetooth API class can be loaded.
     */
    public static boolean bluetoothSupported=true;
    /**
     * Level read once from SettingsStore during construction.
     */
    public static int storedLevel;

    public GameMIDlet() {
        storedLevel=SettingsStore.getLevel();

        try {
            // Loading a class from the optional Bluetooth API throws on devices without that API;
            // the catch below then leaves bluetoothSupported false.
            Class.forName("javax.bluetooth.LocalDevice");
            bluetoothSupported=true;
        } catch (Exception ex) {
            bluetoothSupported=false;
        }

        // The display is fetched before SoundManager receives it and before any screen is shown.
        display=Display.getDisplay(this);
        SoundManager.setDisplay(display);
        // Strings are loaded ahead of the screens below, since the login form's title comes from
        // LocaleStrings.
        LocaleStrings.loadLocale(this,SettingsStore.getLocale());
        // Two 8 by 8 grids are allocated before the game resources load.
        GameState.availability=new int[8][8];
        GameState.values=new int[8][8];

        ResManager.loadResources(this);
        GameScreen.loadResources();

        playerName=Codec.loadPlayerName();
        splash=new SplashScreen(this);
        gameCanvas=new GameMenu(this);
        formScreen=new LoginForm(this,1,LocaleStrings.getString("login"));
    }

    protected final void startApp()
        throws MIDletStateChangeException {
        // getCurrent is null only before anything has been shown, so resuming after pauseApp keeps
        // the current screen instead of replaying the splash.
        if (display.getCurrent() == null) {
            splash.reset();
            display.setCurrent(splash);
            SplashScreen.start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Shutdown order: drop the display, stop and join any game thread, then free the shared
        // resources.
        display=null;

        if (game != null) {
            stopGameThread();
        }

        ResManager.releaseResources();
    }

    private static synchronized void stopGameThread() {
        // The thread is captured before stop so that join waits for that loop to exit; game is
        // cleared only afterward, and System.gc asks the VM to reclaim the old screen.
        Thread gt=GameScreen.gameThread;
        GameScreen.stop();

        try {
            gt.join();
        } catch (InterruptedException ed) {
        }

        game=null;
        System.gc();
    }

    public final void startHosting() {
        // Outside states 2 and 3, mode stays -1 and startGame takes its default branch.
        int mode=-1;
        ServerConnection.loggedIn=false;
        switch(state){
            case 2:
                mode=9;
                break;
            case 3:
                // In state 3 the menu canvas shows a waiting room before the game starts in mode
                // 11.
                gameCanvas.showWaitingRoom();
                showGameCanvas();
                mode=11;
                break;
        }

        startGame(mode);
        // Once the game exists, a one-byte message of 9 is passed to link.read in both states, so
        // link must already be set.
        byte[] startPing=new byte[1];
        startPing[0]=9;
        link.read(startPing);
    }

    public final void startJoining() {
        int mode=-1;
        ServerConnection.loggedIn=false;
        switch(state){
            case 2:

                try {
                    // In state 2 the Bluetooth link is built first; if that throws, link is
                    // cleared, the user is asked to turn Bluetooth on, and no game starts.
                    initConnection();
                    mode = 10;
                } catch (Exception ex) {
                    link=null;
                    gameCanvas.showMessage(LocaleStrings.getString("turn_on_bt"),GameMenu.MENU_MULTIPLAYER);
                    return;
                }
                break;

            case 3:
                mode=12;
                break;
        }

        startGame(mode);
        // Same as hosting, but the one-byte message is 10.
        byte[] startPing=new byte[1];
        startPing[0]=10;
        link.read(startPing);
    }

    public final void startGame(int mode) {
        // Any running game is stopped and its thread joined first, so the old loop has ended
        // before the new one starts.
        if(game != null)
            stopGameThread();

        // An Error thrown while building or starting the screen is swallowed, and the screen
        // switch below still runs.
        try {
            game=new GameScreen(this,mode);
            game.startGame();
            game.startLoop();
        } catch (Error oom) {
        }

        // Mode 9 shows the server wait screen; modes 10 to 12 leave the display to the connection
        // handlers; any other mode shows the loaded-game notice only when GameScreen.loadedNotice
        // is set.
        switch(mode){
            case 9:
                gameCanvas.showServerWait();
                showGameCanvas();
                break;

            case 10:
            case 11:
            case 12:
                break;

            default:
                if(GameScreen.loadedNotice){
                    gameCanvas.showLoadedMessage();
                    showGameCanvas();
                }
        }
    }

    public final void showHighScores() {
        // Builds two tables, easy (type 1) and hard (type 2), each with ranks 1 to 3, in one text
        // that a MessageScreen shows.
        StringBuffer highScoreText=new StringBuffer();

        for(int scoreType=1;scoreType <= 2;++scoreType){
            switch(scoreType){
            case 1:
                highScoreText.append(LocaleStrings.getString("easy") + ":");
                break;
            case 2:
                highScoreText.append(LocaleStrings.getString("hard") + ":");
                break;

            }
            for(int rank=1;rank <= 3;++rank){
                highScoreText.append("\n     ");
                String name=ScoreStore.getName(scoreType,rank);
                int score=ScoreStore.getScore(scoreType,rank);
                // The width is measured with five spaces on each side; e.g. a width of 78 pixels
                // with 3-pixel spaces gives (108 - 78) / 3 = 10 spaces between name and score, and
                // a width over 108 makes spaces negative so the loop adds none.
                int len=ListCanvas.textRenderer.stringWidth("     " + name + score + "     ");
                // number of spaces that pads the name and score to the line width
                int spaces=(108 - len) / ListCanvas.textRenderer.charWidth(' ');
                highScoreText.append(name);

                for(int j=0;j < spaces;++j)
                    highScoreText.append(" ");

                highScoreText.append(score);
            }

            highScoreText.append("\n\n");
        }

        MessageScreen m=new MessageScreen(this,LocaleStrings.getString("high_scores"),highScoreText.toString(),LocaleStrings.getString("back"),null) ;
        display.setCurrent(m);
    }

    public final void addHighScore(String s,int score) {
        // Walks ranks from 3 up to 1 and stops at the first rank the score does not strictly beat;
        // e.g. with 50, 30, 10 and a score of 40, rank 3 is shifted and written, then rank 2, and
        // the loop stops at 50. A tie with the lowest score adds nothing.
        for(int i=3;i >= 1;--i){
            if(score > ScoreStore.getScore(GameScreen.gameType,i)){
                ScoreStore.shiftDown(GameScreen.gameType,i);
                ScoreStore.setName(GameScreen.gameType,i,s);
                ScoreStore.setScore(GameScreen.gameType,i,score);
            } else {
                break;
            }
        }

        showHighScores();
    }

    public final void showInstructions() {
        // The right label makes MessageScreen add an OK command, which opens the "wap" application
        // property.
        MessageScreen m=new MessageScreen(this,
                                          LocaleStrings.getString("instructions"),
                                          LocaleStrings.getString("instr_text") + "\n\n" +
                                                  LocaleStrings.getString("control") + " " + LocaleStrings.getString("controld") +
                                                  LocaleStrings.getString("instr_net") + LocaleStrings.getString("instr_net1") + LocaleStrings.getString("instr_net2"),
                                          LocaleStrings.getString("back"),
                                          "WAP") ;
        display.setCurrent(m);
    }

    public final void showAbout() {
        // The version comes from the MIDlet-Version attribute of the descriptor or manifest.
        MessageScreen m=new MessageScreen(this,
                                          LocaleStrings.getString("about"),
                                          "MAX8\nVER. " + getAppProperty("MIDlet-Version") + LocaleStrings.getString("about_text"),
                                          LocaleStrings.getString("back"),
                                          "WAP") ;
        display.setCurrent(m);
    }

    public final void quit() {
        // The link is closed only for a connected Bluetooth game; destroyApp runs before
        // notifyDestroyed, and its exception is ignored.
        if(state == 2 && GameScreen.connected)
            link.close();

        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
        }
    }

    public final synchronized void showGameCanvas() {
        // The canvas is switched only when needed, and repaint followed by serviceRepaints draws
        // it at once rather than at the next paint cycle.
        if(display.getCurrent() != gameCanvas)
            display.setCurrent(gameCanvas);

        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
    }

    public static void showGame() {
        // The return screen is recorded before the game is shown.
        GameScreen.setReturnScreen(game);
        display.setCurrent(game);
    }

    public final void showConfirm(int type) {
        ConfirmDialog dialog=new ConfirmDialog(type,this);
        display.setCurrent(dialog);
    }

    public final synchronized void startNewGame() {
        // These flags pause the game and force full redraws before the menu for the current state
        // is shown.
        GameScreen.busy=true;
        GameScreen.paused=true;
        GameScreen.needsFullRepaint=true;
        GameScreen.redrawBoard=true;
        GameMenu.leaveGame();

        switch(state){
            case 0:
                gameCanvas.showScreen(GameMenu.MENU_HOT_SEAT);
                break;
            case 1:
                gameCanvas.showScreen(GameMenu.MENU_SINGLEPLAYER);
                break;
            case 2:
                // The link is null after a failed Bluetooth start.
                if (link != null)
                    link.close();
                gameCanvas.showScreen(GameMenu.BLUETOOTH_MENU);
                break;
            case 3:
                GameConnection.shutdown();
                gameCanvas.showScreen(GameMenu.MENU_INET);
                break;

        }

        // After the menu is up, the phase is reset to 3 and the game is marked disconnected,
        // whatever the state.
        GameState.phase=3;
        GameScreen.connected=false;
    }

    public final void showResultsOrNext() {
        // Only game types up to 2 keep high scores; higher types return without starting another
        // game.
        if(GameScreen.gameType > 2) return;

        // The gain is the score margin; e.g. 50 against 25 gives 25, which opens the result screen
        // when it beats a third-best score of 20; otherwise the next game starts at once.
        int gain=GameState.playerScore - GameState.opponentScore;

        if(gain > ScoreStore.getScore(GameScreen.gameType,3)){
            waiting=true;
            ResultScreen r=new ResultScreen(this,GameScreen.localName,gain);
            display.setCurrent(r);
        } else {
            game.startGame();
        }
    }

    public final void setPlayerName(String newPlayerName) {
        playerName=newPlayerName;

        // In state 3 the server name comes from the login form in connectOrStart, so it is not
        // overwritten here.
        if(state != 3)
            ServerConnection.userName=playerName;

        if(game != null){
            // In game type 10 the player's own name fills the remote name slot; in every other
            // type it fills the local slot.
            if(GameScreen.gameType == 10) {
                setRemoteName(playerName);
            } else {
                setLocalName(playerName);
            }
        }

        Codec.savePlayerName(playerName);

        // Next screen: the Bluetooth menu in state 2, the settings menu when the name was edited
        // there, and the game otherwise.
        if(state == 2){
            gameCanvas.showScreen(GameMenu.BLUETOOTH_MENU);
        } else if(GameMenu.curScreen == GameMenu.SETTINGS_MENU) {
            gameCanvas.showScreen(GameMenu.SETTINGS_MENU);
        } else {
            showGame();
        }
    }

    public static void setDifficulty(int i) {
        difficulty=i;
    }

    public static void setLocalName(String s) {
        // Names are cut to 8 characters and then uppercased; e.g. "abcdefghij" becomes "ABCDEFGH".
        if(s.length() > 8){
            GameScreen.localName=s.substring(0,8);
        } else {
            GameScreen.localName=s;
        }

        GameScreen.localName=GameScreen.localName.toUpperCase();
    }

    public static void setRemoteName(String s) {
        // Same 8-character, uppercase rule as setLocalName.
        if(s.length() > 8){
            GameScreen.remoteName=s.substring(0,8);
        } else {
            GameScreen.remoteName=s;
        }

        GameScreen.remoteName=GameScreen.remoteName.toUpperCase();
    }

    public final void setNameForMode(String s) {
        // Hosting modes 9 and 11 store the name as the remote player, joining modes 10 and 12
        // store it as the local player, and other types change nothing.
        switch(GameScreen.gameType){
            case 9:
            case 11:
                setRemoteName(s);
                break;

            case 10:
            case 12:
                setLocalName(s);
                break;
        }
    }

    public final void showLobby(Vector userNames,Vector coords) {
        // A new lobby is built for each list, and its selection is reset before it is shown.
        lobby=new TargetSelectScreen(this,userNames,coords);
        lobby.resetSelection();
        display.setCurrent(lobby);
    }

    public final void onNetMode(int mode) {
        // Mode 3 only builds the internet connection and menu and does not set state.
        switch(mode){
            case 3:
                link=new GameConnection(this);
                link.setMidlet(this);
                gameCanvas.showScreen(GameMenu.MENU_INET);
                break;

            case 2:

                try {
                    // Bluetooth play needs the application property "net" to equal "net";
                    // otherwise the licence error is shown over the multiplayer menu. Any
                    // exception from initConnection clears link and asks for Bluetooth to be
                    // turned on.
                    String net = getAppProperty("net");

                    if((net != null) && net.equals("net")) {
                        state=2;
                        initConnection();
                    } else {
                        gameCanvas.showScreen(GameMenu.MENU_MULTIPLAYER);
                        showLicenceError();
                    }
                } catch (Exception ex) {
                   link=null;
                   gameCanvas.showMessage(LocaleStrings.getString("turn_on_bt"),GameMenu.MENU_MULTIPLAYER);
                }

        }
    }

    public final void showMessageList(int sourceScreen,int mode) {
        messageList=new MessageListScreen(this,sourceScreen,mode);
        display.setCurrent(messageList);
    }

    public final void playMenuIntro() {
        SoundManager.vibrate();
        SoundManager.playMenuMusic();
        GameMenu.initialize(ResManager.getSprite(4),0,0);
    }

    public final void handleMessage(byte[] message) {
        // The first byte selects the message type, and unknown types are ignored. Types 1, 2 and
        // 18 cast link to ServerConnection, so link must be one here.
        switch(message[0]){
            case 1:
                // Type 1 sets the game type from state (10 in state 2, 12 in state 3), detaches
                // any screen the link holds, and takes ServerConnection.userName as the remote
                // name. It then hands the local name back as upperName before sending login and
                // entering the game.
                Codec.parse(message);

                switch(state){
                    case 2:
                        GameScreen.gameType=10;
                        break;
                    case 3:
                        GameScreen.gameType=12;
                        break;
                }

                if(((ServerConnection)link).screen != null)
                    ((ServerConnection)link).screen.setMidlet(null);

                setRemoteName(ServerConnection.userName);
                ServerConnection.upperName=GameScreen.localName;

                ServerConnection.sendLogin();

                GameScreen.redrawBoard=true;
                GameScreen.outcome=0;
                GameMenu.enterGame();
                GameScreen.setReturnScreen(game);
                display.setCurrent(game);
                break;

            case 2:
                // Type 2 sends login and enters the game without changing the game type or the
                // names.
                Codec.parse(message);
                ServerConnection.sendLogin();
                GameScreen.redrawBoard=true;
                GameScreen.outcome=0;

                if(((ServerConnection)link).screen != null)
                    ((ServerConnection)link).screen.setMidlet(null);

                GameMenu.enterGame();
                GameScreen.setReturnScreen(game);
                display.setCurrent(game);
                break;

            case 13:
                // Type 13 carries a cursor target in byte 1, and the cursor moves one step toward
                // it.
                CursorController.setTarget(message[1]);
                CursorController.stepTowardTarget();
                break;

            case 11:
                // Type 11 sets a name from ServerConnection.upperName according to mode and enters
                // the game only while the wait menu is showing; vibration and music play only in
                // state 3.
                if(state == 3){
                    SoundManager.vibrate();
                    SoundManager.playMenuMusic();
                }

                setNameForMode(ServerConnection.upperName);

                if(GameMenu.curScreen == GameMenu.WAIT_MSG_MENU){
                    GameMenu.enterGame();
                    display.setCurrent(game);
                }

                GameScreen.redrawInfo=true;
                GameScreen.redrawBoard=true;
                break;

            case 17:
                // Type 17 carries a little-endian int in bytes 1 to 4; e.g. bytes 0x9C, 0x01, 0, 0
                // give 0x019C = 412, which closes the link and reopens the login form. Codes not
                // listed are ignored.
                int code=message[1] & 0xff | (message[2] & 0xff) << 8 |
                        (message[3] & 0xff) << 16 | (message[4] & 0xff) << 24;

                switch(code){
                    case 412:
                    case 413:
                        link.close();
                        showPlayerForm();
                        break;

                    // 414 closes the link and then falls through to show the internet menu, the same as
                    // 419, 421 and 422.
                    case 414:
                        link.close();
                    case 419:
                    case 421:
                    case 422:
                        gameCanvas.showScreen(GameMenu.MENU_INET);
                        break;
                }

                break;

            case 12:

                // Type 12 acts on link.available(): 2 marks the game disconnected, sets phase 2
                // and ServerConnection.state 1 and forces redraws; 3 only redraws the info area;
                // any other value does nothing.
                switch(link.available()){
                    case 2:
                        GameScreen.connected=false;
                        GameScreen.redrawBoard=true;
                        GameScreen.redrawInfo=true;
                        GameState.phase=2;
                        ServerConnection.state=1;
                        break;

                    case 3:
                        GameScreen.redrawInfo=true;
                        break;

                    default:
                }

                break;

            case 18:

                try{
                    // Type 18 saves the form's user data, ignoring storage and I/O errors,
                    // detaches the link's screen, and then runs the pending nextAction.
                    formScreen.saveUserData();
                }catch(RecordStoreException e){
                }catch(IOException e){
                }

                if(((ServerConnection)link).screen != null)
                    ((ServerConnection)link).screen.setMidlet(null);

                dispatchNext();
        }
    }

    public final void loginOrNext() {
        // Reloads the saved name; an empty name sends the user to the nickname form first. In
        // state 2 a connected game is shown, or else the Bluetooth menu; other states show the
        // game.
        playerName=Codec.loadPlayerName();

        if(playerName == ""){
            formScreen.showNickForm();
        } else if(state == 2){
            if(GameScreen.connected)
                showGame();
            else gameCanvas.showScreen(GameMenu.BLUETOOTH_MENU);
        } else showGame();
    }

    public final void showPlayerForm() {
        // A new login form (type 1) replaces formScreen, so later reads of user data come from it.
        formScreen=new LoginForm(this,1,LocaleStrings.getString("login"));
        display.setCurrent(formScreen);
    }

    public final void connectOrStart() {
        // Outside state 3, or when ServerConnection.state is 2 with a nonzero session id, the
        // pending action runs at once without logging in.
        if(state != 3){
            dispatchNext();
        } else if((ServerConnection.state == 2) && (ServerConnection.sessionId != 0L)) {
            dispatchNext();
        } else {
            // Credentials come from form fields 1 and 2, with the user name uppercased; if either
            // is empty, the login form is shown again.
            ServerConnection.userName=formScreen.getUserData(1).toUpperCase();
            ServerConnection.password=formScreen.getUserData(2);
            if((ServerConnection.userName.length() != 0) &&
               (ServerConnection.password.length() != 0)) {
                // log in on a separate thread so the UI stays responsive
                new Thread(){
                    public final void run() {
                        try {
                            String net=getAppProperty("net");

                            if((net != null) && net.equals("net")){
                                String url=new StringBuffer().append("socket://").append(formScreen.getUserData(3)).append(":").append(
                                                   formScreen.getUserData(4)).toString();
                                ((GameConnection)link).connect(6,url,ServerConnection.userName,ServerConnection.password);
                            }else{
                                gameCanvas.showScreen(GameMenu.MENU_INET);
                                showLicenceError();
                            }
                        } catch (Exception ex) {
                            // Any exception shows the connection error, and onConnectError then
                            // closes the link and returns to the internet menu.
                            gameCanvas.showMessage(LocaleStrings.getString("con_error"),GameMenu.MENU_INET);
                            onConnectError();
                        }
                    }
                }.start();
            } else {
                showPlayerForm();
            }
        }
    }

    /**
     * Runs the action that waited for login; it is called from connectOrStart and from message
     * type 18.
     */
    public final void dispatchNext(){
        // case 2 depends on composeForm, which only showComposeForm sets. Unknown values do nothing.
        switch(nextAction){
            case 0:
                showCreateGame();
                return;

            case 1:
                startJoining();
                return;

            case 2:
                composeForm.sendReply();
                return;

            case 3:
                ServerConnection.requestNewGame();
                return;

            case 4:
                ServerConnection.requestInvitedGames();
                return;

            case 5:
                ServerConnection.requestSavedGames();

        }
    }

    public final void showCreateGame(){
        // Form type 2; it replaces formScreen, whose fields connectOrStart and message type 18
        // later read.
        formScreen=new LoginForm(this,2,LocaleStrings.getString("create_game_label"));
        display.setCurrent(formScreen);
    }

    public final void showJoinGame(){
        // Form type 3, which also replaces formScreen.
        formScreen=new LoginForm(this,3,LocaleStrings.getString("join_game"));
        display.setCurrent(formScreen);
    }

    public final void showComposeForm(int sourceScreen,String recipient){
        // In state 2 the compose form is not shown before login, and nextAction is then left
        // unchanged.
        if(!ServerConnection.loggedIn && (state == 2)) return;
        // nextAction 2 makes dispatchNext send the reply from this form after login.
        nextAction=2;
        composeForm=new MessageForm(this,sourceScreen,recipient);
        display.setCurrent(composeForm);
    }

    public final void showNetSettings() {
        // Form type 4, which replaces formScreen like the other form screens.
        formScreen=new LoginForm(this,4,LocaleStrings.getString("net_settings"));
        display.setCurrent(formScreen);
    }

    public final void showSmsAlert(int operation,Displayable prev) {
        // Only operation 2 gets a text; any other operation shows the alert with an empty text.
        String alertText="";

        switch(operation){
        case 2:
            alertText=LocaleStrings.getString("sms_sending");
            break;

        }
        alertScreen=new PurchaseForm(this,prev,operation,alertText);
        display.setCurrent(alertScreen);
    }

    private void initConnection() throws Exception {
        // Building the BluetoothLink may throw, and the callers catch it and show the turn-on
        // message. The user name is set, upperName is cleared and the midlet is attached before
        // loginOrNext picks the next screen.
        link=new BluetoothLink(this);
        ServerConnection.setUserName(playerName);
        ServerConnection.setUpperName("");
        link.setMidlet(this);
        loginOrNext();
    }

    /** Back on a wait or attention screen: drops the link, if any, and shows the menu before. */
    public final void cancelConnection() {
        if (link != null)
            link.close();

        gameCanvas.showScreen(GameMenu.lastScreen);
    }

    public final void onConnectError() {
        // Expects link to be set; it is closed before the internet menu is shown.
        link.close();
        gameCanvas.showScreen(GameMenu.MENU_INET);
    }

    public final void refreshLocale() {
        // Switches the stored language from "en" to "ru" or from any other code to "en", reloads
        // the strings, and reshows the settings menu so its labels use the new language.
        String loc=SettingsStore.getLocale();
        loc=SettingsStore.toggleLocale(loc);
        LocaleStrings.loadLocale(this,loc);
        System.gc();
        gameCanvas.showScreen(GameMenu.SETTINGS_MENU);
    }

    public final void showLicenceError(){
        // Shown when the "net" application property is missing or differs; only a Back command is
        // added.
        MessageScreen m=new MessageScreen(this,
                                          LocaleStrings.getString("error"),
                                          LocaleStrings.getString("licence"),
                                          LocaleStrings.getString("back"),
                                          null);
        display.setCurrent(m);
    }


}
