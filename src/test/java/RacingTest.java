/*
 * Plays one single race and reads the game's fields by name: it records each car's grid segment,
 * checks that holding up during the countdown leaves the player at speed 0, then that speed builds
 * with no key held, the brake lowers it and left lowers lateral, and finally compares two lap
 * times and the finish rank with the HUD.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: a race counts down, then the car accelerates by itself, brakes and steers, the rivals drive,
 * and positions, laps and lap times are kept up to the finish.
 */
public class RacingTest {
    @Test
    public void aRaceFromTheCountdownToTheFinish() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
        Object race = Phone.singleRace();
        Object player = Phone.get(race, "player");
        Object[] racers = (Object[]) Phone.get(race, "racers");
        int[] grid = new int[racers.length];
        for (int n = 0; n < racers.length; n++)
            grid[n] = Phone.integer(racers[n], "segment");
        assertEquals("the countdown holds the start", true, Phone.get(race, "startPending"));
        Phone.ticks(5, Phone.UP);
        assertEquals(0, Phone.integer(player, "speed"));
        // Waits at most 60 single ticks for raceState to leave 1, so a countdown that never ends
        // fails the next assertion instead of hanging.
        for (int n = 0; n < 60 && Phone.integer(race, "raceState") == 1; n++)
            Phone.ticks(1);
        assertEquals(false, Phone.get(race, "startPending"));

        Phone.ticks(40);
        int speed = Phone.integer(player, "speed");
        assertTrue("the car accelerates by itself", speed > 4000);
        Phone.ticks(10, Phone.DOWN);
        assertTrue("the brake slows it", Phone.integer(player, "speed") < speed);
        int lateral = Phone.integer(player, "lateral");
        Phone.ticks(10, Phone.LEFT);
        assertTrue("left steers left", Phone.integer(player, "lateral") < lateral);
        for (int n = 0; n < racers.length; n++)
            assertTrue("every car has left its place on the grid", Phone.integer(racers[n], "segment") != grid[n]);

        Phone.drive(5000, true);
        int[] laps = (int[]) Phone.get(player, "lapTimes");
        assertTrue("two lap times", laps[0] > 0 && laps[1] > 0);
        assertEquals("the finish place is the position", Phone.integer(player, "rank"), Phone.integer(race, "finishRank"));
        // A lap time is multiplied by 90 to get milliseconds, then shown as minutes, seconds and
        // hundredths; 700 becomes 63000 ms, which reads 01:03:00.
        long lap = laps[0] * 90L;
        assertEquals("the HUD's lap 1 time", String.format("%02d:%02d:%02d", lap / 60000, lap / 1000 % 60, lap % 1000 / 10),
                Phone.get(race, "lastSplit"));
    }
}
