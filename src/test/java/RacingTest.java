import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: a race counts down, then the car accelerates by itself, brakes and steers, the rivals drive,
 * and positions, laps and lap times are kept up to the finish.
 */
public class RacingTest {
    static int of(Object target, String name) throws Exception {
        return ((Number) Phone.get(target, name)).intValue();
    }

    @Test
    public void aRaceFromTheCountdownToTheFinish() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
        Object race = Phone.singleRace();
        Object player = Phone.get(race, "player");
        Object[] racers = (Object[]) Phone.get(race, "racers");
        int[] grid = new int[racers.length];
        for (int n = 0; n < racers.length; n++)
            grid[n] = of(racers[n], "segment");
        assertEquals("the countdown holds the start", true, Phone.get(race, "startPending"));
        Phone.ticks(5, Phone.UP);
        assertEquals(0, of(player, "speed"));
        for (int n = 0; n < 60 && of(race, "raceState") == 1; n++)
            Phone.ticks(1);
        assertEquals(false, Phone.get(race, "startPending"));

        Phone.ticks(40);
        int speed = of(player, "speed");
        assertTrue("the car accelerates by itself", speed > 4000);
        Phone.ticks(10, Phone.DOWN);
        assertTrue("the brake slows it", of(player, "speed") < speed);
        int lateral = of(player, "lateral");
        Phone.ticks(10, Phone.LEFT);
        assertTrue("left steers left", of(player, "lateral") < lateral);
        for (int n = 0; n < racers.length; n++)
            assertTrue("every car has left its place on the grid", of(racers[n], "segment") != grid[n]);

        Phone.drive(5000, true);
        int[] laps = (int[]) Phone.get(player, "lapTimes");
        assertTrue("two lap times", laps[0] > 0 && laps[1] > 0);
        assertEquals("the finish place is the position", of(player, "rank"), of(race, "finishRank"));
        long lap = laps[0] * 90L;
        assertEquals("the HUD's lap 1 time", String.format("%02d:%02d:%02d", lap / 60000, lap / 1000 % 60, lap % 1000 / 10),
                Phone.get(race, "lastSplit"));
    }
}
