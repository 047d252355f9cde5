import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs a MIDlet in MicroEmulator 2.0.4 in this JVM, headless, as its
 * org.microemu.app.Headless launcher does (record stores in memory), on a resizable device
 * whose full-screen canvas is 176x208, with the MIDlet's classes from the test class path.
 * Keys go through the Display's event queue, like the keys of the phone window.
 * One MIDlet per JVM: the pom forks one JVM per test class.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet class (startApp runs before this returns). */
    public static void start(String midletClass) {
        Headless.main(new String[] {"--resizableDevice", "176", "208",
            "--appclassloader", "system", midletClass});
    }

    public static void start() {
        start("Game");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The Displayable the MIDlet set current (the game's Canvas), or null. */
    public static Displayable current() {
        return display().getCurrent();
    }

    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Press and release, then wait ms milliseconds. */
    public static void key(int keyCode, int ms) {
        press(keyCode);
        release(keyCode);
        sleep(ms);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits up to ms milliseconds until current() is an instance of type; returns it or null. */
    public static Displayable waitFor(Class type, int ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            Displayable d = current();
            if (type.isInstance(d)) {
                return d;
            }
            sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
