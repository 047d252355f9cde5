import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import org.junit.BeforeClass;
import org.junit.Test;

/** J1, J2: the MIDlet starts as MicroEmulator starts it, loads, asks for sound, shows the main menu. */
public class StartTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static void waitUntil(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Phone.sleep(50);
        }
        assertTrue(what, done.call());
    }

    /** Label index -> text of the English file. */
    static String english(int label) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("src/res/text/en.txt"), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            if (Integer.parseInt(line.substring(0, 3)) == label) {
                return line.substring(4).replace("\\n", "\n");
            }
        }
        return null;
    }

    @Test
    public void startsAsksForSoundThenShowsTheMainMenuInEnglish() throws Exception {
        assertTrue(Phone.waitFor(BoardCanvas.class, 5000) instanceof BoardCanvas);
        waitUntil("sound question", () -> Game.initialized && BoardCanvas.screen == 5);
        int frames = Game.frameCount;
        Phone.sleep(300);
        assertTrue("loop runs", Game.frameCount > frames);
        Phone.key(Phone.SOFT_RIGHT, 300);
        assertFalse(BoardCanvas.isSoundEnabled());
        waitUntil("main menu", () -> BoardCanvas.menuState == 0 && (BoardCanvas.inputFlags & 1) != 0);
        int[] labels = {29, 30, 31, 33, 34, 35};
        assertEquals(labels.length, BoardCanvas.itemCount2);
        for (int i = 0; i < labels.length; i++) {
            assertEquals(english(labels[i]), BoardCanvas.items[i]);
        }
        Phone.key(Phone.DOWN, 200);
        assertEquals(1, BoardCanvas.menuIndex2);
        assertEquals(english(72), BoardCanvas.items[BoardCanvas.menuIndex2 + BoardCanvas.itemCount2]);
    }
}
