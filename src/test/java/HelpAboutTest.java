/*
 * Opens main-menu items 4 and 5 (states 28 and 29, that is 24 + item) and checks the scrolling of
 * their text. lines = scrollTotal - scrollVisible is the highest scroll position. For example,
 * with 30 lines of text and 12 visible, lines is 18; from position 1, 19 presses of DOWN stop at
 * 18. Back returns to state 22.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: help and about scroll their text with up/down, and back returns to the main menu. */
public class HelpAboutTest {
    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
        for (int item = 4; item <= 5; item++) {
            Phone.open(item);
            assertEquals(24 + item, Phone.state());
            int lines = Phone.integer("Sprite", "scrollTotal") - Phone.integer("Sprite", "scrollVisible");
            assertTrue("the text is longer than the panel", lines > 0);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.DOWN);
            // Two presses giving 2 shows that each screen opens at position 0.
            assertEquals(2, Phone.integer("Sprite", "scrollPos"));
            Phone.key(Phone.UP);
            assertEquals(1, Phone.integer("Sprite", "scrollPos"));
            for (int n = 0; n <= lines; n++)
                Phone.key(Phone.DOWN);
            assertEquals("stops at the end", lines, Phone.integer("Sprite", "scrollPos"));
            Phone.key(Phone.SOFT_RIGHT);
            assertEquals(22, Phone.state());
        }
    }
}
