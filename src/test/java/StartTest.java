/*
 * Boots and follows the start screens: the language list (4), the sound prompt (6), where down
 * then fire answers yes, the intro, the title screen (47) and, after any key, the main menu (22)
 * with its music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 1: the game boots to the language list, asks for sound, plays the intro and the title, then shows the main menu. */
public class StartTest {
    @Test
    public void startAsksForSoundPlaysTheIntroAndReachesTheMainMenu() throws Exception {
        Phone.boot();
        Phone.await(4, 10000);
        assertEquals("ENGLISH", ((String[]) Phone.get("Sprite", "languageNames"))[0]);
        Phone.key(Phone.FIRE);
        Phone.await(6, 5000);
        assertEquals("the sound prompt starts on no", false, Phone.get("Sprite", "toggleState"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        // Polls every 5 ms for up to 20 seconds and records each distinct state passed on the way
        // to 47, so the intro states can be checked afterwards.
        while (Phone.state() != 47 && System.currentTimeMillis() < end) {
            if (!seen.contains(Phone.state()))
                seen.add(Phone.state());
            Thread.sleep(5);
        }
        assertTrue("intro states " + seen, seen.contains(9) && seen.contains(13));
        assertEquals(true, Phone.get("Sprite", "soundEnabled"));
        Phone.key('7');
        Phone.await(22, 3000);
        assertEquals("the menu music plays", 722338058, Phone.integer("Sprite", "currentSoundId"));
    }
}
