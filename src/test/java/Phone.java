import java.lang.reflect.Field;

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

    /** Starts the emulator once a JVM; a later call starts a new DJDJ in it, so the record stores stay. */
    static void start() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (old == null) {
            Headless.main(new String[] { "DJDJ" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        long deadline = System.currentTimeMillis() + 10000;
        while ((MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == old
                || get("DJDJ", "canvas") == null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    static Field field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static of a class named by a String, or a field of an object. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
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

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls until the condition holds; frames run by themselves, so no fixed sleep is used. */
    static boolean waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
