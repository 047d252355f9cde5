/*
 * Starts the MIDlet and checks that it runs its frame loop, turns sound off when the prompt is
 * answered with the right soft key, and shows a six-entry main menu whose texts match the English
 * label file. english reads each line of that file as a three-digit label, one separator
 * character, then the text, with \n turned into a newline; it returns null when no line has the
 * label.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts as MicroEmulator starts it, loads, asks for sound, shows the main menu. */
public class StartTest {
    @BeforeClass
    public static void start() {
        Phone.start();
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
        assertSame(Phone.get("BoardCanvas", "instance"), Phone.display().getCurrent());
        assertTrue(Phone.is("Game", "initialized"));
        int frames = Phone.i("Game", "frameCount");
        Phone.frames(2);
        assertTrue("loop runs", Phone.i("Game", "frameCount") > frames);
        // The right soft key answers the sound prompt, which leaves sound disabled.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, Phone.call("BoardCanvas", "isSoundEnabled"));
        assertEquals(0, Phone.i("BoardCanvas", "menuState"));
        assertEquals(1, Phone.i("BoardCanvas", "uiFlags") & 1);
        int[] labels = {29, 30, 31, 33, 34, 35};
        String[] items = (String[]) Phone.get("BoardCanvas", "menuTexts");
        assertEquals(labels.length, Phone.i("BoardCanvas", "menuEntryCount"));
        for (int i = 0; i < labels.length; i++) {
            assertEquals(english(labels[i]), items[i]);
        }
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.i("BoardCanvas", "selectedEntry"));
        // After DOWN selects entry 1, menuTexts must hold label 72 just past the six entries, at
        // index 7.
        assertEquals(english(72), items[1 + labels.length]);
    }
}
