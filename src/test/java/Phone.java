import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet Game in MicroEmulator 2.0.4 in this JVM, headless, as its
 * org.microemu.app.Headless launcher does (record stores in memory), on a resizable device
 * whose full-screen canvas is 176x208. The game's classes live in MicroEmulator's MIDlet class
 * loader (which also serves the JAR's resources), so tests reach their static state by name.
 * Keys go through the Display's event queue, like the keys of the phone window.
 * One MIDlet per JVM: the pom forks one JVM per test class.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts Game (startApp runs before this returns) and waits for the sound question. */
    public static void start() {
        Headless.main(new String[] {"--resizableDevice", "176", "208", "Game"});
        waitUntil("sound question", "BoardCanvas", "screen", 5);
    }

    static Class cls(String name) {
        try {
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static Field field(String cls, String name) {
        try {
            Field f = cls(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static int i(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    public static boolean is(String cls, String name) {
        return ((Boolean) get(cls, name)).booleanValue();
    }

    public static void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the static method of that name and argument count. */
    public static Object call(String cls, String name, Object... args) {
        for (Method m : cls(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Press and release; once the Display's event queue has handed both to the canvas (a late key
     * would meet the next key in one frame), wait until the game loop has taken the key (three frames).
     */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        AtomicBoolean handed = new AtomicBoolean();
        display().getDisplay().callSerially(() -> handed.set(true));
        until("the key's events", handed::get);
        frames(3);
    }

    /** Waits (up to 2 s) until the game loop has run n more frames. */
    public static void frames(int n) {
        int end = i("Game", "frameCount") + n;
        for (int t = 0; t < 40 && i("Game", "frameCount") < end; t++) {
            sleep(50);
        }
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits up to 20 s until the condition holds; fails otherwise. */
    public static void until(String what, BooleanSupplier cond) {
        for (int n = 0; n < 400 && !cond.getAsBoolean(); n++) {
            sleep(50);
        }
        if (!cond.getAsBoolean()) {
            throw new AssertionError(what);
        }
    }

    public static void waitUntil(String what, String cls, String name, int value) {
        until(what, () -> i(cls, name) == value);
    }
}
