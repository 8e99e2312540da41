/*
 * Starts one single race for the whole class. Before each test it resets the race and runs the
 * countdown (raceState 1) plus 30 passes. Each test then sets fields by reflection and runs passes
 * with Phone.ticks, which does in the test thread what the game loop does. Where the game loop's
 * own passes could interfere, the test holds the midlet lock that the loop takes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules races rest on, each from a restarted race on the first track. */
public class RaceRulesTest {
    static Object race;
    static Object player;

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
        race = Phone.singleRace();
        player = Phone.get(race, "player");
    }

    /** Restarts the race as the pause menu does, then runs the countdown and a few passes. */
    @Before
    public void restart() throws Exception {
        // Held so that no pass of the game loop runs in the middle of the reset.
        synchronized (Phone.get("Sprite", "midlet")) {
            Phone.invoke(race, "reset");
        }
        // At most 80 passes, ending as soon as the countdown state is left.
        for (int n = 0; n < 80 && Phone.integer(race, "raceState") == 1; n++)
            Phone.ticks(1);
        Phone.ticks(30);
    }

    /** Puts the player on segment seg, lane units right of the centre line, moving at speed. */
    static void place(int seg, int lane, int speed) throws Exception {
        // Phone.invoke searches superclasses, so Engine.placeOnTrack is found, and Phone.set finds
        // speed the same way.
        Phone.invoke(player, "placeOnTrack", seg, lane);
        Phone.set(player, "speed", speed);
    }

    /** Stops every rival in the middle of the road near the start, so that none of them touches a wall. */
    static void calm() throws Exception {
        Object[] racers = (Object[]) Phone.get(race, "racers");
        for (int n = 0; n < racers.length; n++)
            if (racers[n] != player) {
                // Rival n goes to segment 4 + 2n, for example rival 1 to 6 and rival 5 to 14, so
                // no two rivals share a segment.
                Phone.invoke(racers[n], "placeOnTrack", 4 + 2 * n, 0);
                Phone.set(racers[n], "speed", 0);
            }
    }

    @Test
    public void driftScoresByItsLengthAndChargesTheBoost() throws Exception {
        // Pairs of drift length in ms and expected score: 500 scores 0, 1500 scores 100, 3500
        // scores 300, 6000 scores 800. Each drift that scores also adds 400 to boostCharge.
        int[][] tiers = { { 500, 0 }, { 1500, 100 }, { 3500, 300 }, { 6000, 800 } };
        for (int[] tier : tiers) {
            int score = Phone.integer(race, "score");
            int boost = Phone.integer(race, "boostCharge");
            Phone.set(player, "skidding", true);
            Phone.set(player, "speed", 0);
            // Back-dates the drift's start, so the single pass that follows scores a drift of
            // exactly that length.
            Phone.set(race, "driftStartTime", System.currentTimeMillis() - tier[0]);
            Phone.ticks(1);
            assertEquals("drift of " + tier[0] + " ms", tier[1], Phone.integer(race, "score") - score);
            assertEquals(tier[1] == 0 ? 0 : 400, Phone.integer(race, "boostCharge") - boost);
        }
    }

    @Test
    public void airtimeScoresByItsLength() throws Exception {
        int[][] tiers = { { 500, 0 }, { 1500, 100 }, { 3500, 300 }, { 6000, 800 } };
        for (int[] tier : tiers) {
            // One pass on the road at segment 20 before airborne is forced, so the score base is
            // read with the car on the ground.
            place(20, 0, 8000);
            Phone.ticks(1);
            int score = Phone.integer(race, "score");
            Phone.set(player, "airborne", true);
            // The next pass must land the car and score the back-dated airtime on the same scale
            // as drifts.
            Phone.set(race, "airStartTime", System.currentTimeMillis() - tier[0]);
            Phone.ticks(1);
            assertEquals("landed", false, Phone.get(player, "airborne"));
            assertEquals("airtime of " + tier[0] + " ms", tier[1], Phone.integer(race, "score") - score);
        }
    }

    @Test
    public void theRampOpensTheJumpZoneAndCrestsThrowTheCarUp() throws Exception {
        // Finds the first segment whose first object is kind 9. The loop has no bound, so the
        // track must have such a segment.
        int ramp = 0;
        while (((Object[][]) Phone.get(race, "segmentObjects"))[ramp].length == 0
                || Phone.integer(((Object[][]) Phone.get(race, "segmentObjects"))[ramp][0], "kind") != 9)
            ramp++;
        // Mode 1 with the timer at 0 would let fire start a power-up if the zone allowed it.
        Phone.set(player, "mode", (byte) 1);
        Phone.set(player, "powerUpTimer", 0);
        place(ramp - 6, 0, 12000);
        while (Phone.integer(player, "segment") <= ramp)
            Phone.ticks(1);
        // Bit 0 of renderState marks the open zone, and checkStart holds the ramp segment.
        assertEquals("the jump zone is open", 1, Phone.integer(race, "renderState") & 1);
        assertEquals(ramp, Phone.integer(race, "checkStart"));
        Phone.ticks(1, Phone.FIRE);
        assertEquals("no power-up inside the zone", 0, Phone.integer(player, "powerUpTimer"));

        short[] heights = (short[]) Phone.get(race, "segmentHeights");
        int crest = 0;
        // Finds the highest segment before ramp - 10. The strict > keeps the earliest of equal
        // heights.
        for (int seg = 0; seg < ramp - 10; seg++)
            if (heights[seg] > heights[crest])
                crest = seg;
        place(crest - 4, 0, 13800);
        boolean flew = false;
        for (int n = 0; n < 60 && !flew; n++) {
            Phone.ticks(1);
            // 1024 is one height unit in the x1024 scale, so the car must be more than one unit
            // above the road.
            flew = Phone.integer(player, "height") > Phone.integer(player, "groundHeight") + 1024;
        }
        assertTrue("the car flew off the crest", flew);
    }

    @Test
    public void theBoostKeyUsesAStoredBoost() throws Exception {
        int power = Phone.integer(player, "power");
        Phone.set(race, "boostLevel", 0);
        // With boostLevel 0, UP does nothing. With 1, UP uses it up, sets boosting and doubles
        // power; after 110 passes power is back to its first value.
        Phone.ticks(1, Phone.UP);
        assertEquals("no stored boost, no boost", false, Phone.get(player, "boosting"));
        Phone.set(race, "boostLevel", 1);
        Phone.ticks(1, Phone.UP);
        assertEquals(true, Phone.get(player, "boosting"));
        assertEquals(0, Phone.integer(race, "boostLevel"));
        assertEquals(power * 2, Phone.integer(player, "power"));
        Phone.ticks(110);
        assertEquals("the boost runs out", power, Phone.integer(player, "power"));
    }

    @Test
    public void powerUpKeysPickAndFireUsesThePowerUp() throws Exception {
        Phone.set(player, "mode", (byte) 1);
        int[] picked = new int[4];
        // Starting from mode 1, # steps 1→2→3 and wraps to 1, and * steps back from 1 to 3, giving
        // [2, 3, 1, 3].
        int[] keys = { '#', '#', '#', '*' };
        for (int n = 0; n < 4; n++) {
            Phone.ticks(1, keys[n]);
            picked[n] = Phone.integer(player, "mode");
        }
        assertEquals("# and * cycle attack, jump and warp", "[2, 3, 1, 3]", java.util.Arrays.toString(picked));

        place(20, 0, 10000);
        Phone.ticks(1, Phone.FIRE);
        Phone.ticks(8);
        int seg = Phone.integer(player, "segment");
        // The firing pass plus 8 more passes from segment 20 must end between segments 38 and 46.
        assertTrue("warp puts the car about 20 segments on, at " + seg, seg >= 38 && seg <= 46);

        Phone.set(player, "mode", (byte) 1);
        place(20, 0, 10000);
        Phone.ticks(1, Phone.FIRE);
        // Attack sets powerUpTimer to 15 on the firing pass.
        assertEquals("attack", 15, Phone.integer(player, "powerUpTimer"));
        Phone.set(player, "mode", (byte) 2);
        place(20, 0, 10000);
        Phone.ticks(1, Phone.FIRE);
        // Jump makes the car airborne within two more passes.
        Phone.ticks(2);
        assertEquals("jump", true, Phone.get(player, "airborne"));

    }

    @Test
    public void aHazardStopsTheCar() throws Exception {
        // crossings has one entry per segment. The first non-null entry gives the hazard's
        // segment, and its side (0 left, 1 right) picks the lane.
        Object[] hazards = (Object[]) Phone.get(race, "crossings");
        int seg = 0;
        while (hazards[seg] == null)
            seg++;
        int side = Phone.integer(hazards[seg], "side");
        calm();
        int time = Phone.integer(race, "time");
        synchronized (Phone.get("Sprite", "midlet")) { // the game loop's own pass would drive on
            // Lane -18 or 18 puts the car on the hazard's side two segments before it. Up to 30
            // passes run until hitHazard is set.
            place(seg - 2, side == 0 ? -18 : 18, 10000);
            for (int n = 0; n < 30 && !(Boolean) Phone.get(player, "hitHazard"); n++)
                Phone.ticks(1);
            assertEquals(true, Phone.get(player, "hitHazard"));
            assertEquals(0, Phone.integer(player, "speed"));
        }
        assertTrue("the hit costs time", time - Phone.integer(race, "time") >= 50);
        // Cleared so that the flag does not carry into the next test's passes.
        Phone.set(player, "hitHazard", false);
    }

    @Test
    public void wallAndCarContactsPushAndCostTime() throws Exception {
        calm();
        int time = Phone.integer(race, "time");
        // Lane 40 puts the car beyond the wall. One pass must bring lateral under 40 << 10 = 40960
        // and take exactly 10 from time.
        place(60, 40, 10000);
        Phone.ticks(1);
        assertTrue("pushed back inside the wall", Phone.integer(player, "lateral") < 40 << 10);
        assertEquals("a wall contact costs 10", time - 10, Phone.integer(race, "time"));

        calm();
        Object rival = ((Object[]) Phone.get(race, "racers"))[1];
        // Player and rival share segment 60, 2 lane units apart and at the same speed, so one pass
        // makes them touch. Each touch costs exactly 20.
        place(60, 0, 8000);
        Phone.invoke(rival, "placeOnTrack", 60, 2);
        Phone.set(rival, "speed", 8000);
        time = Phone.integer(race, "time");
        int x = Phone.integer(rival, "posX");
        Phone.ticks(1);
        assertEquals("a car contact costs 20", time - 20, Phone.integer(race, "time"));
        assertNotEquals("the cars were pushed apart", x, Phone.integer(rival, "posX"));
    }

    @Test
    public void lapsCountAtTheLineAndRanksFollowProgress() throws Exception {
        // With segmentTotal 100, last is 98: nextSegment(98) tests 99 >= 99 and gives 0, and
        // prevSegment(0) gives 98.
        int last = Phone.integer(race, "segmentTotal") - 2;
        assertEquals("the loop wraps", 0, Phone.invoke(player, "nextSegment", last));
        assertEquals(last, Phone.invoke(player, "prevSegment", 0));
        int lap = Phone.integer(player, "lap");
        place(last, 0, 12000);
        Phone.ticks(8);
        assertEquals("crossing the line counts a lap", lap + 1, Phone.integer(player, "lap"));
        Object[] racers = (Object[]) Phone.get(race, "racers");
        for (Object rival : racers)
            if (rival != player)
                Phone.set(rival, "lap", lap + 2);
        Phone.ticks(1);
        assertEquals("behind every rival", racers.length, Phone.integer(player, "rank"));
        for (Object rival : racers)
            if (rival != player)
                Phone.set(rival, "lap", lap);
        Phone.ticks(1);
        assertEquals("ahead of every rival", 1, Phone.integer(player, "rank"));
    }

    /** Place bonus plus the time left, and 2000 when no rival ran a faster lap (a lap not run doesn't count). */
    @Test
    public void finishBonusesAndTheCareerUnlockFollowThePlace() throws Exception {
        // Place bonus indexed by place: 1st 2000, 2nd 1000, 3rd 500, 4th 0.
        int[] bonus = { 0, 2000, 1000, 500, 0 };
        byte[] unlocked = (byte[]) Phone.get("Sprite", "trackUnlocked");
        for (int place = 1; place <= 4; place++) {
            synchronized (Phone.get("Sprite", "midlet")) {
                Phone.set("Sprite", "menuChoice", 0);
                // menuChoice is 0 for the finish and goes back to 1 before the reset.
                // trackUnlocked[1] is cleared each round, so the assert sees only this finish.
                unlocked[1] = 0;
                Phone.set(player, "rank", place);
                int time = Phone.integer(race, "time");
                // The player's laps are all 100, and the rivals' 0s count as laps not run. Rival
                // 1's first lap is 200 in first place, giving the player the fastest lap and
                // +2000, and 50 otherwise.
                Arrays.fill((int[]) Phone.get(player, "lapTimes"), 100);
                Object[] racers = (Object[]) Phone.get(race, "racers");
                for (Object rival : racers)
                    if (rival != player)
                        Arrays.fill((int[]) Phone.get(rival, "lapTimes"), 0);
                ((int[]) Phone.get(racers[1], "lapTimes"))[0] = place == 1 ? 200 : 50;
                Phone.invoke(race, "finishRace", false);
                // For example, 1st place expects 2000 + time + 2000, and 3rd place expects 500 +
                // time.
                assertEquals("place " + place, bonus[place] + time + (place == 1 ? 2000 : 0), Phone.integer(race, "score"));
                assertEquals("place " + place + " unlocks the next track", place <= 3 ? 1 : 0, unlocked[1]);
                Phone.set("Sprite", "menuChoice", 1);
                Phone.invoke(race, "reset");
            }
        }
    }
}
