/*
 * Opens the exit item, whose yes/no question is state 50. Fire on the default answer goes back to
 * the main menu, so the default is no. LEFT then moves to yes, and the test waits for the phone to
 * drop the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: exit asks yes/no; no stays, yes closes the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksAndYesClosesTheMidlet() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
        // From the first row, UP wraps to the last item.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(50, Phone.state());
        Phone.key(Phone.FIRE);
        assertEquals("no returns to the menu", 22, Phone.state());
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(50, Phone.state());
        Phone.key(Phone.LEFT);
        // Press and release are sent without settle, which would wait for another pass of the game
        // loop.
        Phone.press(Phone.FIRE);
        Phone.release(Phone.FIRE);
        // Polls up to 100 times at 50 ms each, about 5 s, while the game is still the current
        // MIDlet.
        for (int n = 0; n < 100 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game_SPDR"); n++)
            Thread.sleep(50);
        assertEquals("the phone is back at its launcher", "org.microemu.app.launcher.Launcher",
                MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
