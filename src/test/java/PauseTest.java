/*
 * Starts a single race, drives 150 passes, then opens the pause menu with back (state 32). The
 * test checks that the race stands still and that resume continues at the same segment. It toggles
 * sound and vibration and opens help and returns. It restarts the race to lap 0, then answers the
 * quit question first with no and then with yes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 10: back in a race opens the pause menu: resume, restart, sound, vibration, help, quit (asks first). */
public class PauseTest {
    /** Moves the pause menu's cursor to the item with the given text id. */
    static void pick(int id) throws Exception {
        // The loop has no bound; it ends only when an item's text equals the one asked for.
        String[] items = (String[]) Phone.get("Sprite", "pauseItems");
        while (!items[Phone.integer("Sprite", "selectedIndex")].equals(Phone.string(id)))
            Phone.key(Phone.DOWN);
    }

    @Test
    public void pauseMenuResumesRestartsTogglesHelpsAndQuits() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
        Object race = Phone.singleRace();
        Object player = Phone.get(race, "player");
        Phone.drive(150, false);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(32, Phone.state());
        assertEquals(6, Phone.length(Phone.get("Sprite", "pauseItems")));
        int seg = Phone.integer(player, "segment");
        // The game loop sleeps 90 ms per pass, so half a second lets several passes run; the
        // segment must still not change.
        Thread.sleep(500);
        assertEquals("the race waits", seg, Phone.integer(player, "segment"));
        // The cursor opens on resume, so fire alone resumes.
        Phone.key(Phone.FIRE);
        assertEquals("resume", 101, Phone.state());
        assertEquals("where the race was", seg, Phone.integer(player, "segment"));

        Phone.key(Phone.SOFT_RIGHT);
        pick(570360150);
        // Read first, so the toggle is checked whichever way sound was set.
        boolean sound = (Boolean) Phone.get("Sprite", "soundEnabled");
        Phone.key(Phone.FIRE);
        assertEquals(!sound, Phone.get("Sprite", "soundEnabled"));
        pick(570360155);
        // The assert expects false after one press of RIGHT, so vibration is on at this point.
        Phone.key(Phone.RIGHT);
        assertEquals(false, Phone.get("Sprite", "vibrateEnabled"));
        pick(570360165);
        Phone.key(Phone.FIRE);
        assertEquals("help", 28, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(32, Phone.state());

        pick(570360168);
        Phone.key(Phone.FIRE);
        Phone.await(101, 5000);
        // The same player object is read, so restart must reset it in place.
        assertEquals("restart puts the car back on the grid", 0, Phone.integer(player, "lap"));

        Phone.key(Phone.SOFT_RIGHT);
        pick(570360153);
        Phone.key(Phone.FIRE);
        // dialogText is non-null while the question shows.
        assertNotNull("quit asks first", Phone.get("Sprite", "dialogText"));
        // Fire takes the default answer, no, which clears the question.
        Phone.key(Phone.FIRE);
        assertNull(Phone.get("Sprite", "dialogText"));
        assertEquals("no stays in the pause menu", 32, Phone.state());
        // Fire asks again, and LEFT moves to yes.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertEquals("yes quits to the main menu", 22, Phone.state());
    }
}
