/*
 * Stand-in for the phone's SMS / premium billing service (a device, not a server; not part of the
 * game). MicroEmulator opens it for "sms://<number>" URLs when this class is on its classpath.
 * The game writes the message text to the connection's output stream; closing that stream
 * "sends" it. The service answers unpaid: the send fails with an IOException, and the message is
 * recorded in `sent` with paid=false. Only a test's own call to setPaid(true) makes later sends
 * go through (paid).
 *
 * Use: put the compiled class on the emulator's classpath (javac -cp microemu-cldc-2.0.4.jar ...).
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, StreamConnection {
    private static volatile boolean paid = false;
    /** Every message tried, as "number|text|paid". */
    public static final List<String> sent = new ArrayList<String>();

    private String number;

    /** For tests only: whether the billing accepts the next messages. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static boolean isPaid() {
        return paid;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection c = new Connection();
        // name is "sms://<number>[:port]"
        String rest = name.substring(name.indexOf("://") + 3);
        int colon = rest.indexOf(':');
        c.number = colon == -1 ? rest : rest.substring(0, colon);
        if (c.number.length() == 0) {
            throw new IllegalArgumentException("no number");
        }
        return c;
    }

    public OutputStream openOutputStream() throws IOException {
        return new ByteArrayOutputStream() {
            private boolean done;

            public void close() throws IOException {
                if (done) {
                    return;
                }
                done = true;
                boolean ok = paid;
                synchronized (sent) {
                    sent.add(number + "|" + new String(toByteArray(), "UTF-8") + "|" + ok);
                }
                if (!ok) {
                    throw new IOException("SMS not paid");
                }
            }
        };
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public InputStream openInputStream() throws IOException {
        throw new IOException("no incoming messages");
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}
