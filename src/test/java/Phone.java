import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs DJDJ in MicroEmulator's Headless host, with its own class loader, presses the
 * phone's keys and reads the game's fields by reflection.
 */
final class Phone {
    static MIDlet midlet;

    /** Starts DJDJ with no record stores, as on a new phone. */
    static void fresh() throws Exception {
        // Before the first start, no emulator or record store manager exists yet, so deleting
        // stores is skipped.
        if (MIDletBridge.getCurrentMIDlet() != null) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        start();
    }

    /** Starts the emulator once a JVM; a later call starts a new DJDJ in it, so the record stores stay. */
    static void start() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (old == null) {
            Headless.main(new String[] { "DJDJ" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Waits for a DJDJ other than the old one, with its canvas set. Without this, reads could
        // reach the old instance's statics. midlet is assigned inside the check.
        waitFor(() -> (midlet = MIDletBridge.getCurrentMIDlet()) != old
                && midlet.getClass().getName().equals("DJDJ") && canvas() != null);
    }

    /** Intro, then title, then the main menu. */
    static void toMenu() throws Exception {
        pressFor('5', 1);
        pressFor('5', 2);
    }

    /** From the main menu through the briefing into play. */
    static void startGame() throws Exception {
        pressFor('1', 9);
        pressFor('5', 8);
    }

    static Class<?> type(String name) throws Exception {
        // Loads classes through the MIDlet's class loader. The test's own loader would give
        // separate classes with their own statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static of a class named by a String, or a field of an object. */
    static Object get(Object owner, String name) throws Exception {
        // A class name means a static field, so the receiver is null.
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        // Only the class's own methods are searched, matched by name and argument count. Of two
        // overloads with the same count, the first one listed wins.
        for (Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object canvas() throws Exception {
        return get("DJDJ", "canvas");
    }

    static Object state() throws Exception {
        return get("DJDJ", "state");
    }

    static int screen() throws Exception {
        return (Integer) get(canvas(), "screen");
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    /** Presses the key that the phone gives a game action, such as Canvas.RIGHT. */
    static void pressAction(int action) throws Exception {
        // Uses the phone's key code for the action rather than a fixed digit.
        press(((Canvas) canvas()).getKeyCode(action));
    }

    /** Presses a key and waits for the screen it leads to. */
    static void pressFor(int key, int nextScreen) throws Exception {
        press(key);
        if (!waitFor(() -> screen() == nextScreen)) {
            throw new AssertionError("screen " + screen() + ", not " + nextScreen);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls until the condition holds; frames run by themselves, so no fixed sleep is used. */
    static boolean waitFor(Condition condition) throws Exception {
        // After 10 s the method returns false instead of throwing, so each caller asserts for
        // itself.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Paints the canvas once and returns each string drawn, as text@colour in hex. */
    static List<String> paintedText() throws Exception {
        List<String> texts = new ArrayList<>();
        // Only setColor(r, g, b) and drawString are recorded, and the colour starts at 0.
        // toHexString drops leading zeros, so black shows as "0" and white as "ffffff".
        Graphics g = new Graphics() {
            int colour;

            public void setColor(int r, int green, int b) {
                colour = (r << 16) | (green << 8) | b;
            }

            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s + "@" + Integer.toHexString(colour));
            }
        };
        // Paints on the test's thread, outside the emulator's own repaint.
        call(canvas(), "paint", g);
        return texts;
    }

    /** The game's MIDI player for track 0, or null when none was made. */
    static Object player() throws Exception {
        Object music = get("MusicPlayer", "instance");
        // players[0] is the player for track 0.
        return music == null ? null : ((Object[]) get(music, "players"))[0];
    }

    /** The player's state, or -1 when there is no player yet. */
    static int playerState() throws Exception {
        Object player = player();
        // -1 matches none of Player's state constants.
        return player == null ? -1 : ((javax.microedition.media.Player) player).getState();
    }
}
