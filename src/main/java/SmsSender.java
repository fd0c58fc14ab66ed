import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * One-shot sender; a Thread can start only once, so send() must be called only once per instance.
 */
public final class SmsSender extends Thread {

     private final String address;
     private final String message;

     /**
      * Plain polling flags, not volatile. success is valid only after finished becomes true.
      */
     boolean finished = false;
     boolean success = false;
     
    /**
    * Prepares an SMS message to the specified phone number
    */
     public SmsSender(String phone, String msg) {

          this.address = "sms://" + phone;
          this.message = msg;
     }

     // Sends the message on this thread.
     public final void send() {
          // Starts the process.
          this.start();
     }

     /**
      * Sends the SMS message from a worker thread.
      */
     public final void run() {
          MessageConnection connection = null;
          boolean status = true;


          try {
               // Builds an SMS message.
               connection = (MessageConnection) Connector.open(address);
               TextMessage textMessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
               textMessage.setAddress(address);
               textMessage.setPayloadText(message);
               // Sends the SMS message.
               connection.send(textMessage);
          } catch (Throwable t) {
              // Any failure, including a bad cast or a missing messaging API, just reports success
              // false.
              status = false;
          }

          // Closes the connection.
          if (connection != null) {
               try {
                    connection.close();
               } catch (IOException ioe) {
                    ;
               }
          }

          success = status;
          finished = true;
     }
}
