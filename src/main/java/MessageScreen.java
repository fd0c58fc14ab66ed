/*
 * Shows a titled text page with up to two commands and handles both. Back (CANCEL) starts the next
 * game and clears GameMIDlet.waiting when that flag is set; otherwise it returns to the menu
 * canvas. The right command (OK) opens the "wap" application property through platformRequest.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MessageScreen extends TextPageScreen implements CommandListener {
    public GameMIDlet owner;

    public MessageScreen(GameMIDlet midlet,String title,String cont,
                            String leftLabel,String rightLabel) {
        super(title);
        owner=midlet;
        super.addItem(cont,null,false);
        super.setMargins(12,26,12);

        if(leftLabel != null)
            super.setCommand(new Command(leftLabel,Command.CANCEL,1));

        if(rightLabel != null)
            super.setCommand(new Command(rightLabel,Command.OK,2));
    }

    public final void commandAction(Command cmd,Displayable d) {
        String url;

        switch(cmd.getCommandType()){
        case Command.CANCEL:
            if(GameMIDlet.waiting){
                GameMIDlet.game.startGame();
                GameMIDlet.waiting=false;
            } else {
                owner.showGameCanvas();
            }

            break;

        case Command.OK:

            try{
                try {
                    url=owner.getAppProperty("wap");
                } catch (NullPointerException sp) {
                    url="";
                }

                // platformRequest returns true when the MIDlet must exit before the request can be
                // served, so the app quits; a ConnectionNotFoundException is ignored.
                boolean loadURL=owner.platformRequest(url);
                if(loadURL) owner.quit();
            }catch(ConnectionNotFoundException cn){
            }

            break;

        }
    }
}
