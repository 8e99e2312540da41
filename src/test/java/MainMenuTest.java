/*
 * Both tests share one boot and one main menu set up in @BeforeClass, and each leaves the cursor
 * wherever it ended. The wrap test works from the current row. For example, from row 0, UP gives
 * (0+6)%7 = 6, and two presses of DOWN then give 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: the main menu moves over its seven items, wraps around, and fire opens each one. */
public class MainMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
    }

    @Test
    public void upAndDownWrapAroundTheItems() throws Exception {
        assertEquals(7, Phone.length(Phone.get("Sprite", "mainMenuItems")));
        int first = Phone.row();
        Phone.key(Phone.UP);
        assertEquals((first + 6) % 7, Phone.row());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals((first + 1) % 7, Phone.row());
    }

    @Test
    public void fireOpensEachItemAndBackReturns() throws Exception {
        // The state each item opens: items 0 and 1 both open 41, and item 6 opens the exit
        // question (50).
        int[] opens = { 41, 41, 40, 27, 28, 29, 50 };
        for (int item = 0; item < 7; item++) {
            Phone.open(item);
            assertEquals("item " + item, opens[item], Phone.state());
            Phone.key(Phone.SOFT_RIGHT);
            assertEquals("back from item " + item, 22, Phone.state());
        }
    }
}
