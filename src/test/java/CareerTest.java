/*
 * Plays a whole career through the phone. Fire on the first main-menu item shows the tier question
 * (state 41), and fire again answers it. Each of the seven tracks is then started from state 43
 * and driven with warp until the results (state 44). The test checks the place against
 * GameData.requiredRanks and checks the state that follows. After the first five tracks it also
 * checks the unlock arrays and clicks through two more screens. At the end it reads saved record 1
 * and returns to the main menu (22).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: the career asks for the tier once, then runs the seven tracks in order against five rivals;
 * a good enough place unlocks the next track and a driver, saved at once, and the last one ends the career.
 */
public class CareerTest {
    /**
     * Reads one of Sprite's static arrays by name; the cast fails if the field is not a byte[].
     */
    static byte[] bytes(String name) throws Exception {
        return (byte[]) Phone.get("Sprite", name);
    }

    @Test
    public void careerRunsTheSevenTracksAndUnlocksAsItGoes() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
        Phone.key(Phone.FIRE);
        assertEquals("the tier is asked the first time", 41, Phone.state());
        Phone.key(Phone.FIRE);
        // The state expected after the results of each track. For tracks 0 to 4 it is 46. After
        // track 5 it is 43, straight back at the track screen, and after the last track it is 48.
        int[] after = { 46, 46, 46, 46, 46, 43, 48 };
        for (int level = 0; level < 7; level++) {
            assertEquals(43, Phone.state());
            // trackIndex must equal the loop count, so each passed track moves the career on by
            // exactly one.
            assertEquals("the next career track", level, Phone.integer("Sprite", "trackIndex"));
            Phone.key(Phone.FIRE);
            // 101 is the race state (Phone.run drives only while in it); loading may take up to 20
            // s.
            Phone.await(101, 20000);
            Object race = Phone.get("Sprite", "raceView");
            // racers holds the player too, so a length of 6 means five rivals.
            assertEquals("five rivals", 6, Phone.length(Phone.get(race, "racers")));
            Phone.drive(5000, true);
            Phone.await(44, 5000);
            int needed = ((int[]) Phone.get("GameData", "requiredRanks"))[level];
            assertTrue("track " + level + " place " + Phone.get(race, "finishRank"), (Integer) Phone.get(race, "finishRank") <= needed);
            Phone.key(Phone.FIRE);
            assertEquals("after track " + level, after[level], Phone.state());
            // The unlock checks run only for levels 0 to 4, that is array indexes 1 to 5, each
            // with its two extra screens.
            if (level < 5) {
                assertEquals(1, bytes("trackUnlocked")[level + 1]);
                assertEquals(1, bytes("carUnlocked")[level + 1]);
                // The first fire leads to state 45 and the second back to 43, where the next loop
                // pass begins.
                Phone.key(Phone.FIRE);
                assertEquals(45, Phone.state());
                Phone.key(Phone.FIRE);
            }
        }
        // Found by name and argument count through Phone.call. Bytes 14 to 20 are expected to hold
        // the unlock flags of tracks 0 to 6.
        byte[] saved = (byte[]) Phone.call("Sprite", "readRecord", 1, 1);
        for (int track = 0; track < 7; track++)
            assertEquals("track " + track + " saved unlocked", 1, saved[14 + track]);
        Phone.key(Phone.FIRE);
        assertEquals(22, Phone.state());
    }
}
