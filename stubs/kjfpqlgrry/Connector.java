// Stand-in for the billing service's connector (the SMS payment gateway), which can't be had here.
// It answers unpaid: every send fails, so the purchase popup shows its failure step. Only a test's own
// call to accept(true) makes sends go through.
package kjfpqlgrry;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class Connector implements MessageConnection {

    private static volatile boolean accepting = false;
    private final String address;

    private Connector(String address) {
        this.address = address;
    }

    /** For tests only: makes the billing service accept (true) or refuse (false) every send. */
    public static void accept(boolean paid) {
        accepting = paid;
    }

    public static Object open(String address) throws IOException {
        return new Connector(address);
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        return new Text(to);
    }

    public void send(Message message) throws IOException {
        if (!accepting) {
            throw new IOException("billing service: not paid");
        }
    }

    public Message receive() throws IOException {
        throw new IOException("billing service: nothing to receive");
    }

    public void setMessageListener(MessageListener listener) {
    }

    /**
     * Always 1 in this stub, whatever the message; a MessageConnection is meant to count the
     * segments needed, and give 0 if the message cannot be sent.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String to;
        private String text;

        Text(String to) {
            this.to = to;
        }

        public String getAddress() {
            return to;
        }

        public void setAddress(String to) {
            this.to = to;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
