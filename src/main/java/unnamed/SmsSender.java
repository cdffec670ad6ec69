/*
 * Sends one text message at a time on a background thread. Both constructors throw
 * ClassNotFoundException before starting the thread when the messaging classes are missing.
 * enqueue hands over destination, text and port and wakes the worker. run strips a leading country
 * code or plus sign, builds the address from the public prefix field, sends, closes the
 * connection, and reports success or failure to the owner.
 */
package unnamed;

import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import kjfpqlgrry.Connector;

public final class SmsSender implements Runnable {
    private GameScreen game = null;
    private String port;
    public String prefix;
    private String phoneNumber;
    private String text;
    private boolean pending = false;
    private Thread worker = null;

    public SmsSender() throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.Message");
        game = null;
        if (worker == null) { worker = new Thread(this); worker.start(); }
    }

    public SmsSender(GameScreen owner) throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.Message");
        game = owner;
        if (worker == null) { worker = new Thread(this); worker.start(); }
    }

    /**
     * Returns false while a message is pending; pending stays true until run finishes sending.
     */
    public final synchronized boolean enqueue(String dest, String message, String portNum) {
        if (!pending) {
            phoneNumber = dest;
            text = message;
            pending = true;
            port = portNum;
            notify();
            return true;
        }
        return false;
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                // Only the wait is under the monitor, so enqueue returns false at once while a
                // send is running.
                if (!pending) {
                    try { wait(); } catch (Exception ex) { }
                }
            }

            MessageConnection conn = null;
            String addr = null;
            // For example, "+86123" and "+123" both become "123".
            int destLen = phoneNumber.length();
            final String phone;
            // strip the country code or a leading plus sign
            if (destLen >= 3 && phoneNumber.substring(0, 3).equals("+86")) { phone = phoneNumber.substring(3); } else if (destLen >= 1 && phoneNumber.substring(0, 1).equals("+")) { phone = phoneNumber.substring(1); } else { phone = phoneNumber; }

            try {
                if (port != null) {
                    // The address is prefix, then the number, then ":port" if a port was given.
                    // prefix is read at send time.
                    addr = prefix + phone + ":" + port;
                } else {
                    addr = prefix + phone;
                }
                boolean sent = false;
                try {
                    conn = (MessageConnection) Connector.open(addr);
                    TextMessage msg = (TextMessage) conn.newMessage("text");
                    msg.setAddress(addr);
                    msg.setPayloadText(text);
                    conn.send(msg);
                    sent = true;
                } catch (Exception ex2) {
                    System.out.println(ex2.getMessage());
                } finally {
                    if (conn != null) { conn.close(); }
                    // The owner hears the result after each attempt, sent or not, once the
                    // connection is closed.
                    if (game != null) { game.onPurchaseResult(sent); }
                }
            } catch (IOException ex3) {
                System.out.println(ex3.getMessage());
            } catch (Exception ex4) {
                System.out.println(ex4.getMessage());
            } finally {
                // Clearing pending last lets the next enqueue through.
                synchronized (this) { pending = false; }
            }
        }
    }
}
