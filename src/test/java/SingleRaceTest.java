/*
 * Runs a single race from the main menu: picks the second tier, is refused a locked driver and a
 * locked track, races the first track, then uses each after-race row in turn. race() plays one
 * race through to the after-race menu, and statBars() reads the stat bars of the driver screen
 * from a painted frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 7: a single race takes a tier, an unlocked driver and an unlocked track, saves the grade won on
 * that track, and ends in the after-race menu: race again, change driver, main menu.
 */
public class SingleRaceTest {
    static void race() throws Exception {
        // Waits for the race, drives it to the end, waits for the results screen (44) and leaves
        // it with fire for the after-race menu (51).
        Phone.await(101, 20000);
        Phone.drive(5000, true);
        Phone.await(44, 5000);
        Phone.key(Phone.FIRE);
        assertEquals(51, Phone.state());
    }

    /** Paints the screen and measures, from the top, each stat bar's green fill (150 pixels is 100%). */
    static List<Integer> statBars() throws Exception {
        Image screen = Image.createImage(240, 268);
        Phone.set("Sprite", "repaintRequested", true);
        Phone.invoke(Phone.get("Sprite", "gameCanvas"), "paint", screen.getGraphics());
        List<Integer> bars = new ArrayList<>();
        int[] row = new int[240];
        int above = 0;
        // A bar is recorded only on the first row where green follows a row without any, so a bar
        // several pixels tall gives one width.
        for (int y = 0; y < 268; y++) {
            screen.getRGB(row, 0, 240, 0, y, 240, 1);
            int fill = 0;
            for (int pixel : row)
                if ((pixel & 0xFFFFFF) == 0x30C040)
                    fill++;
            if (fill > 0 && above == 0)
                bars.add(fill);
            above = fill;
        }
        return bars;
    }

    @Test
    public void singleRaceWithUnlockedDriverAndTrackThenTheAfterRaceMenu() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(41, Phone.state());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals("the second tier", 1, Phone.integer("Sprite", "tierChoice"));
        assertEquals(42, Phone.state());
        Phone.key(Phone.RIGHT);
        assertEquals("the second driver's four stat bars", Arrays.asList(82, 97, 97, 105), statBars());
        Phone.key(Phone.FIRE);
        assertEquals("a locked driver can't be taken", 42, Phone.state());
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertEquals(43, Phone.state());
        Phone.key(Phone.LEFT);
        // Left from the first track wraps to index 6, the last of seven, which is still locked.
        assertEquals("left wraps to the last track", 6, Phone.integer("Sprite", "trackIndex"));
        Phone.key(Phone.FIRE);
        assertEquals("a locked track can't be taken", 43, Phone.state());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        race();
        assertEquals("track 1 finished", 1, ((byte[]) Phone.get("Sprite", "trackRaced"))[0]);
        byte grade = ((byte[]) Phone.get("Sprite", "trackGrades"))[0];
        assertTrue("a grade won", grade >= 0 && grade <= 3);
        assertEquals("and saved", grade, ((byte[]) Phone.call("Sprite", "readRecord", 1, 1))[0]);

        // The after-race rows are change driver, race again and quit to menu: down then fire picks
        // race again, fire on the top row picks change driver, and up wraps to quit.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("race again", 49, Phone.state());
        race();
        Phone.key(Phone.FIRE);
        assertEquals("change driver", 42, Phone.state());
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        race();
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals("main menu", 22, Phone.state());
    }
}
