/*
 * Opens settings and walks its rows by key: right and fire each flip sound, left flips vibration,
 * and reset progress opens a yes/no dialog where no keeps the unlocks and yes clears them, saves
 * them to record 1 and shows a notice before back returns to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: settings toggle sound and vibration, and reset progress asks first, then clears and saves the unlocks. */
public class SettingsTest {
    static boolean flag(String name) throws Exception {
        return (Boolean) Phone.get("Sprite", name);
    }

    @Test
    public void settingsToggleAndResetProgressAfterYes() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
        Phone.open(3);
        assertEquals(27, Phone.state());

        boolean sound = flag("soundEnabled");
        Phone.key(Phone.RIGHT);
        assertEquals(!sound, flag("soundEnabled"));
        Phone.key(Phone.FIRE);
        assertEquals(sound, flag("soundEnabled"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        assertEquals("vibration turned off", false, flag("vibrateEnabled"));

        byte[] unlocked = (byte[]) Phone.get("Sprite", "trackUnlocked");
        // Marks track 4 unlocked so that both outcomes show: still 1 after No, 0 after Yes.
        unlocked[3] = 1;
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue("reset asks first", flag("confirmOpen"));
        // The dialog's cursor starts on No, so this fire closes it without a reset; the next fire
        // reopens it and right moves to Yes.
        Phone.key(Phone.FIRE);
        assertEquals("no keeps the progress", 1, ((byte[]) Phone.get("Sprite", "trackUnlocked"))[3]);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue("the notice shows", flag("infoOpen"));
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0 }, (byte[]) Phone.get("Sprite", "trackUnlocked"));
        // In the saved progress record the track unlocks start at byte 14 and the last byte is the
        // career tier, -1 when none.
        byte[] saved = (byte[]) Phone.call("Sprite", "readRecord", 1, 1);
        assertEquals("track 4 saved locked", 0, saved[14 + 3]);
        assertEquals("no career tier saved", -1, saved[saved.length - 1]);

        Phone.key(Phone.FIRE);
        assertEquals(false, flag("infoOpen"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(22, Phone.state());
        assertEquals("vibration off saved", 0, ((byte[]) Phone.call("Sprite", "readRecord", 0, 1))[0]);
    }
}
