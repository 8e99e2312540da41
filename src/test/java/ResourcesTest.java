/*
 * Checks the shipped resources after one boot to the main menu that all tests share: string
 * lookups by id, glyph coverage of two fonts, and each car animation's counts. An id is 0x21FF0000
 * | entry, so 570360169 is entry 0x169, "Career".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource bank, font and animation readers on the shipped files. */
public class ResourcesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
    }

    /**
     * Fails on the first id whose text equals an earlier one in the group, because HashSet.add
     * returns false for a duplicate.
     */
    static void distinct(String what, int... ids) throws Exception {
        Set<String> texts = new HashSet<>();
        for (int id : ids)
            assertTrue(what + ": " + id, texts.add(Phone.string(id)));
    }

    @Test
    public void labelsTheMenusCompareAreDistinct() throws Exception {
        assertEquals("Career", Phone.string(570360169));
        // Entry 0x133 is not among the strings the resource generator writes, so its lookup must
        // give null rather than some text.
        assertNull("a missing entry reads as no text", Phone.string(570360115));
        distinct("main menu", 570360169, 570360170, 570360171, 570360165, 570360149, 570360161, 570360163,
                570360164, 570360174, 570360175);
        distinct("pause menu", 570360167, 570360168, 570360150, 570360155, 570360165, 570360153);
        distinct("after-race menu", 570360139, 570360140, 570360153);
        distinct("yes/no", 570360276, 570360285);
        distinct("tiers and modes", 570360144, 570360145, 570360172, 570360173);
        // Each pair is checked one way only: the second label must not begin with the first, e.g.
        // Vibration (0x15B) must not start with Sound (0x156).
        int[][] prefixes = { { 570360150, 570360155 }, { 570360150, 570360162 }, { 570360155, 570360162 },
                { 570360150, 570360167 }, { 570360155, 570360167 } };
        for (int[] pair : prefixes)
            assertFalse(pair[1] + " starts with " + pair[0], Phone.string(pair[1]).startsWith(Phone.string(pair[0])));
    }

    @Test
    public void fontsHaveAGlyphForEveryLetterTheyDraw() throws Exception {
        Object font = Phone.get("Sprite", "mainFont");
        for (String label : (String[]) Phone.get("Sprite", "mainMenuItems"))
            for (char c : label.toUpperCase().replace(" ", "").toCharArray())
                assertTrue("main font: " + c, (Integer) Phone.invoke(font, "measureWidth", String.valueOf(c)) > 0);
        font = Phone.get("Sprite", "scrollFont");
        // All whitespace, including the tabs that mark help headings, is removed before each
        // remaining character of entry 0x15F is measured.
        for (char c : Phone.string(570360159).replaceAll("\\s", "").toCharArray())
            assertTrue("help font: " + c, (Integer) Phone.invoke(font, "measureWidth", String.valueOf(c)) > 0);
    }

    @Test
    public void everyCarHasItsSteeringFramesSequencesAndFrameMap() throws Exception {
        // Each of the six cars needs 26 frames, two sequences of 13 steering frames and a 21-byte
        // frame map, the counts the generator writes for every car definition.
        for (int car = 0; car < 6; car++) {
            Object sprite = Phone.type("AnimatedSprite").getConstructor(String.class).newInstance(String.valueOf(58 + car));
            assertEquals("car " + car, 26, Phone.length(Phone.get(sprite, "frames")));
            byte[][] sequences = (byte[][]) Phone.get(sprite, "sequences");
            assertEquals(13, sequences[0].length);
            assertEquals(13, sequences[1].length);
            assertEquals(21, ((byte[]) Phone.invoke(sprite, "getFrameMap", 12)).length);
        }
    }
}
