/*
 * Plays a career race after turning vibration off, restarts and checks that settings, unlocks,
 * tier and track were read back. It then overwrites the progress record with three bytes and
 * checks that the next start stops and drops that bank, and the one after begins with one track
 * unlocked but keeps vibration off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 11: unlocks, career progress and settings are in the record store and read again at the next
 * start; a damaged progress record is dropped and the start after it begins afresh.
 */
public class SavedProgressTest {
    @Test
    public void progressAndSettingsAreThereAtTheNextStart() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
        Phone.open(3);
        // From settings, these presses turn vibration off, go back to the main menu and start a
        // career at the second tier.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.await(101, 20000);
        Phone.drive(5000, true);
        Phone.await(44, 5000);

        Phone.restart();
        Phone.toMainMenu();
        assertEquals("vibration stays off", false, Phone.get("Sprite", "vibrateEnabled"));
        assertArrayEquals(new byte[] { 1, 1, 0, 0, 0, 0, 0 }, (byte[]) Phone.get("Sprite", "trackUnlocked"));
        assertArrayEquals(new byte[] { 1, 1, 0, 0, 0, 0 }, (byte[]) Phone.get("Sprite", "carUnlocked"));
        Phone.key(Phone.FIRE);
        assertEquals("the career goes on with the tier chosen before", 43, Phone.state());
        assertEquals(1, Phone.integer("Sprite", "tierChoice"));
        assertEquals("at the second track", 1, Phone.integer("Sprite", "trackIndex"));

        // Three bytes are far shorter than a progress record, whose track unlocks start at byte
        // 14, so the next start has to treat it as damaged.
        Phone.call("Sprite", "writeRecord", 1, 1, new byte[] { 1, 2, 3 });
        Phone.restart();
        Thread.sleep(3000);
        assertEquals("the damaged record stops the start", 3, Phone.state());
        assertEquals("and is dropped", false, Phone.call("Sprite", "hasBank", 1));
        Phone.restart();
        Phone.toMainMenu();
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0 }, (byte[]) Phone.get("Sprite", "trackUnlocked"));
        assertEquals("vibration is kept", false, Phone.get("Sprite", "vibrateEnabled"));
    }
}
