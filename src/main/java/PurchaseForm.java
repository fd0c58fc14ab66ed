import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

/**
 * Form for buying the full game by SMS or sending the game to a friend.
 * While the SMS is being sent a progress gauge is shown.
 */
public final class PurchaseForm extends Form implements CommandListener {

  /** Command labels - <code>BACK</code>, <code>BUY</code> and <code>SEND</code> */
  private final String backLabel = LocaleStrings.getString("back");
  /**
   * Labels are compared by reference in commandAction, so every command must be built from these
   * exact String objects.
   */
  private final String buyLabel = LocaleStrings.getString("buy");
  private final String sendLabel = LocaleStrings.getString("send");
  
  /** SMS text and recipient number */
  protected static String messageText = "xxx", recipient = "yyy";
  /** Notice displayed under the <code>BUY</code> form */
  protected static String notice = "...";
  
  /** Serves to disable in-game SMS sending */
  protected static boolean smsSupported = true;
  
  /** Current purchase form mode */
  private int formMode;
  
  /** Contact selection text field */
  private static TextField friendField;
  
  /** Where to continue when dismissed */
  protected static Displayable previousScreen = null;
  
  /**
   * Constructor.
   * @param midlet the MIDlet that has created this instance
   * @param previous the previous screen of the user interface 
   * @param mode purchase display mode - 1 buy, 2 send to friend
   * @param title the form title
   */
  public PurchaseForm(GameMIDlet midlet, Displayable previous, int mode, String title) {
    super(title);
    previousScreen = previous;
    formMode = mode;
    boolean supported = smsSupported;
    if (supported) {
      // A build-time flag can turn SMS off. Otherwise support is found by probing for the WMA
      // Message class at runtime.
      supported = isSmsSupported();
    }
    
    switch (formMode) {
      case 1: // buy game
        buildBuyForm(supported);
        break;
      case 2: // send to friend
        buildFriendForm(supported);
        break;
    }
    setCommandListener(this);
  }

  private void buildBuyForm(boolean smsSupported) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(LocaleStrings.getString("game_buy_1"));
    if (smsSupported) {
      buffer.append(' ');
      buffer.append(LocaleStrings.getString("game_buy_press"));
    }
    buffer.append(' ');
    buffer.append(LocaleStrings.getString("game_buy_2"));
    buffer.append(' ');
    buffer.append(messageText);
    buffer.append(' ');
    buffer.append(LocaleStrings.getString("game_buy_3"));
    buffer.append(' ');
    buffer.append(recipient); // recipient number
    buffer.append(".\n");

    append(buffer.toString());
    append(notice);
    if (smsSupported) {
      addCommand(new Command(buyLabel, Command.OK, 1));
    }
    addCommand(new Command(backLabel, Command.BACK, 1));
  }

  private void buildFriendForm(boolean smsSupported) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(LocaleStrings.getString("friend_text"));
    friendField = new TextField(LocaleStrings.getString("friend_label"), "", 12, TextField.PHONENUMBER);
    // The field starts with a country prefix. Its 12 character limit includes that prefix.
    friendField.setString("+7");
    append(buffer.toString());
    append(friendField);
    if (smsSupported) {
      addCommand(new Command(sendLabel, Command.OK, 1));
    }
    addCommand(new Command(backLabel, Command.BACK, 1));
  }

  private void showWarning() {
    Form sms = new Form(LocaleStrings.getString("order_warn_title"));
    sms.append(LocaleStrings.getString("order_warn"));
    // The literal "OK" confirms a purchase. It is matched by reference against this same interned
    // constant.
    sms.addCommand(new Command("OK", Command.OK, 1));
    sms.addCommand(new Command(backLabel, Command.BACK, 2));
    sms.setCommandListener(this);
    GameMIDlet.display.setCurrent(sms);
  }

  public final void showOrderSent() {
    Form sms = new Form(LocaleStrings.getString("order_sended_title"));
    sms.append(LocaleStrings.getString("order_sended1"));
    sms.addCommand(new Command(backLabel, Command.BACK, 1));
    sms.setCommandListener(this);
    GameMIDlet.display.setCurrent(sms);
  }

  public final void showOrderFailed() {
    Form sms = new Form(LocaleStrings.getString("order_failed_title"));
    sms.append(LocaleStrings.getString("order_failed"));
    sms.addCommand(new Command(backLabel, Command.BACK, 1));
    sms.setCommandListener(this);
    GameMIDlet.display.setCurrent(sms);
  }

  private void sendOrder() {
    new Thread() {
      public final void run() {
        Form sms = new Form(LocaleStrings.getString("order_progress"));
        // The gauge runs to 60, one step per second of the wait loop below.
        Gauge gauge = new Gauge("", false, 60, 0);
        sms.append(gauge);
        GameMIDlet.display.setCurrent(sms);
        SmsSender sender = new SmsSender(recipient, messageText);
        sender.send();
        int count = 0;
        // wait up to 60 seconds for the sender to finish
        while (count++ < 60) {
          try {
            synchronized (this) {
              wait(1000);
            }
          }
          catch (InterruptedException ie) {
            break;
          }
          gauge.setValue(count);
          // The loop ends early only when the sender thread has stopped and set finished. After 60
          // seconds the result is read as it stands.
          if (!sender.isAlive() && sender.finished) {
            break;
          }
        }
        // A sender that times out without setting success is reported as a failed order.
        if (sender.success) {
          showOrderSent();
        } else {
          showOrderFailed();
        }
      }
    }.start();
  }

  private static boolean isSmsSupported()
  {
    try {
      // Class.forName throws when WMA is absent, which turns off the buy and send commands.
      Class.forName("javax.wireless.messaging.Message");
      return true;
    }
    catch (Exception e) {}
    return false;
  }
  
  public final void commandAction(Command c, Displayable d) {
    if (c.getLabel() == backLabel) { // back
      GameMIDlet.display.setCurrent(previousScreen);
    } else if (c.getLabel() == buyLabel) { // confirm buy command
      showWarning();
    } else if (c.getLabel() == "OK") { // sending sms
      sendOrder();
    } else if (c.getLabel() == sendLabel) { // send to friend
      messageText = LocaleStrings.getString("sms_text");
      // The number is taken from the field when the command fires. An empty or partial number is
      // still passed to the sender.
      recipient = friendField.getString().trim();
      sendOrder();
    }
  }
}
