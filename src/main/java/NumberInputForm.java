/*
 * Shows a form that asks for a phone number and blocks the calling thread until OK or cancel is
 * chosen. showDialog fills in default labels and builds the form. waitForInput then puts the form
 * on the display and polls every 30 ms until commandAction clears the running flag, after which
 * the game canvas is shown again. The trimmed number is returned, and only OK with a non-empty
 * field sets it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class NumberInputForm implements CommandListener {

    Form form;
    Command okCommand;
    private Command cancelCommand;
    /**
     * Volatile so the polling loop sees the change that commandAction makes, since the UI calls
     * commandAction rather than the waiting loop.
     */
    private volatile boolean running;
    private TextField numberField = null;
    private static MIDlet midlet;
    String[] labels;
    private String result = null;

    public NumberInputForm() {
    }

    public final String showDialog(MIDlet midlet2, String[] labels) {
        midlet = midlet2;
        this.labels = labels;

        // The caller's array is filled in place and needs at least six slots. Slots 0 to 3 label
        // the form; slots 4 and 5 are not read here.
        this.labels[0] = this.labels[0] == null ? "Send SMS" : this.labels[0];
        this.labels[1] = this.labels[1] == null ? "OK" : this.labels[1];
        this.labels[2] = this.labels[2] == null ? "CANCEL" : this.labels[2];
        this.labels[3] = this.labels[3] == null ? "Number of your friend" : this.labels[3];
        this.labels[4] = this.labels[4] == null ? "Successful" : this.labels[4];
        this.labels[5] = this.labels[5] == null ? "Send sms error" : this.labels[5];

        form = new Form(this.labels[0]);

        okCommand = new Command(this.labels[1], Command.OK, 1);
        cancelCommand = new Command(this.labels[2], Command.CANCEL, 2);

        // Takes up to 25 characters, with the phone-number input constraint.
        numberField = new TextField(this.labels[3], "", 25, TextField.PHONENUMBER);

        try {
            form.append(numberField);

            form.addCommand(okCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
        } catch (Exception e) {
        }
        // Returns only after a command ends the loop.
        waitForInput();
        return result;
    }

    void waitForInput() {
        if (form == null) {
            return;
        }
        running = true;
        // Comes back to the game canvas: setCurrent is late, so the display may still show a form.
        Display localDisplay = Display.getDisplay(midlet);
        Canvas localCanvas = gameMIDlet.gameScreen;
        GameCanvas.setScreen(form);
        while (running) {
            long l;
            // l is always 30, so each pass sleeps 30 ms.
            if ((l = 30) <= 0l) {
                Thread.yield();
            } else {
                try {
                    Thread.sleep(l);
                } catch (InterruptedException localInterruptedException) {
                }
            }
        }
        GameCanvas.setScreen(localCanvas);
        // Cleared after use, so a later call builds a fresh form and commands.
        form = null;
        cancelCommand = null;
        okCommand = null;
        System.gc();
        MathUtil.sleep(0L);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // OK with an empty field is ignored and the form stays up.
            if (numberField.getString().length() <= 0) {
                return;
            }
            result = numberField.getString().trim();
            running = false;
        } else if (command == cancelCommand) {
            running = false;
        }

    }
}
