/*
 * Runs two starts of the MIDlet. In the first, 13791 is typed at the sound prompt (state 6), which
 * turns demo mode on. The test then checks the reduced main menu and the demo notice (58). In the
 * second, after a restart, 13793 gives a normal start with the upsell item first. Typing 1379 in
 * the main menu then lets a locked driver (43) and a locked track (49) be chosen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 14: 1379 typed in the main menu lets locked drivers and tracks be chosen; the codes typed at the
 * sound prompt switch demo and upsell mode, and demo mode keeps its limits.
 */
public class CodesTest {
    /**
     * Each digit goes in as its character code; for example '1' is sent as 49.
     */
    static void type(String digits) throws Exception {
        for (char digit : digits.toCharArray())
            Phone.key(digit);
    }

    /**
     * Builds expected labels through the game's own getString, so the comparison holds whatever
     * language the start screens chose.
     */
    static String[] menu(int... ids) throws Exception {
        String[] labels = new String[ids.length];
        for (int n = 0; n < ids.length; n++)
            labels[n] = Phone.string(ids[n]);
        return labels;
    }

    @Test
    public void typedCodesSwitchModesAndUnlock() throws Exception {
        Phone.boot();
        // The start screens are answered by hand rather than with toMainMenu, because toMainMenu
        // would press fire at the sound prompt before the code is typed.
        Phone.await(4, 10000);
        Phone.key(Phone.FIRE);
        Phone.await(6, 5000);
        type("13791");
        assertEquals(1, Phone.integer("Sprite", "demoMode"));
        Phone.toMainMenu();
        // assertArrayEquals checks order and count as well as the texts.
        assertArrayEquals("demo mode offers no race",
                menu(570360178, 570360179, 570360161, 570360165, 570360164, 570360174),
                (String[]) Phone.get("Sprite", "mainMenuItems"));
        Phone.key(Phone.FIRE);
        assertEquals("the demo notice", 58, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(22, Phone.state());

        // The restart keeps the same home folder, so the record store written by the first run is
        // still there.
        Phone.restart();
        Phone.await(4, 10000);
        Phone.key(Phone.FIRE);
        Phone.await(6, 5000);
        type("13793");
        Phone.toMainMenu();
        assertEquals("a new start is not in demo mode", 0, Phone.integer("Sprite", "demoMode"));
        assertEquals("upsell mode puts its item first", Phone.string(570360175),
                ((String[]) Phone.get("Sprite", "mainMenuItems"))[0]);

        // Typed while the main menu shows, not at the sound prompt.
        type("1379");
        Phone.open(2);
        Phone.key(Phone.FIRE);
        assertEquals(42, Phone.state());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals("a locked driver can be taken", 43, Phone.state());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals("a locked track too", 49, Phone.state());
    }
}
