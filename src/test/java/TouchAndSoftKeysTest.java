/*
 * Boots once to the main menu for both tests and drives the menus by taps on the touch pad and by
 * soft keys. The pad starts at y = 268, under the game area; y + 5 hits its upper row and y + 30
 * its lower row, x = 30 and 200 are the soft keys and x = 88, 120 and 150 the middle columns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 12 and 13: the touch pad's regions act as the soft keys and 2/4/5/6/8; the soft keys act as the screen shows. */
public class TouchAndSoftKeysTest {
    static final int PAD = 268;

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
    }

    @Test
    public void padRegionsActAsKeysAndReleaseStopsAHeldDirection() throws Exception {
        int first = Phone.row();
        Phone.tap(120, PAD + 5);
        // Up from the first row wraps: with seven rows, row 0 goes to 6, and the following tap on
        // 8 brings it back.
        assertEquals("2 moves up", (first + 6) % 7, Phone.row());
        Phone.tap(120, PAD + 30);
        assertEquals("8 moves down", first, Phone.row());
        Phone.tap(88, PAD + 5);
        assertEquals("5 is fire", 41, Phone.state());
        Phone.tap(200, PAD + 30);
        assertEquals("the right third is the right soft key", 22, Phone.state());
        Phone.tap(120, PAD + 30);
        Phone.tap(150, PAD + 5);
        assertEquals("5 again", 41, Phone.state());
        Phone.tap(30, PAD + 30);
        assertEquals("the left third is the left soft key", 42, Phone.state());
        Phone.tap(150, PAD + 30);
        assertEquals("6 moves right", 1, Phone.integer("Sprite", "driverIndex"));
        Phone.tap(88, PAD + 30);
        assertEquals("4 moves left", 0, Phone.integer("Sprite", "driverIndex"));

        // Touching without release must set the held-left bit 0x40, and release must clear all
        // held input; the one touch still moved the driver from 0 round to 5.
        Phone.touch(88, PAD + 30);
        assertEquals("holding 4 holds left", 0x40, Phone.integer("Sprite", "heldInput") & 0x40);
        Phone.untouch(88, PAD + 30);
        assertEquals("letting go stops it", 0, Phone.integer("Sprite", "heldInput"));
        assertEquals("and the touch still moved the cursor", 5, Phone.integer("Sprite", "driverIndex"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(22, Phone.state());
    }

    @Test
    public void softKeysActAsOkAndBackWhereTheScreenShowsThem() throws Exception {
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("the main menu shows no back key", 22, Phone.state());
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("ok opens the item", 41, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("back", 22, Phone.state());
    }
}
