/*
 * start(item) opens main-menu item 2 (state 40) and chooses its sub-item 0 or 1, which makes
 * menuChoice 3 + item. Three more fires follow, then the test waits for the race. In elimination
 * the test drives until the player's second lap and checks that one of the three cars was dropped,
 * then wins the race. In duel, holding the brake must lose the race.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: elimination drops the last car each lap and duel is lost after ten seconds behind the rival. */
public class MoreModesTest {
    static Object race() throws Exception {
        return Phone.get("Sprite", "raceView");
    }

    static void start(int item) throws Exception {
        Phone.open(2);
        assertEquals(40, Phone.state());
        if (item == 1)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // Sub-item 0 gives menuChoice 3 and sub-item 1 gives 4.
        assertEquals(3 + item, Phone.integer("Sprite", "menuChoice"));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.await(101, 20000);
    }

    @Test
    public void eliminationDropsTheLastCarEachLapAndDuelIsLostBehind() throws Exception {
        Phone.boot();
        Phone.toMainMenu();
        start(0);
        assertEquals("two rivals", 3, Phone.length(Phone.get(race(), "racers")));
        Object player = Phone.get(race(), "player");
        // Drives 8 passes at a time, so the racer count is read soon after the lap changes.
        while ((Integer) Phone.get(player, "lap") < 2)
            Phone.drive(8, true);
        assertEquals("the last car dropped out", 2, Phone.length(Phone.get(race(), "racers")));
        Phone.drive(5000, true);
        assertEquals("the win banner", false, Phone.get(race(), "lost"));
        Phone.await(44, 5000);
        // These keys take the results back to the main menu, which the assert on 22 confirms.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(22, Phone.state());

        start(1);
        assertEquals("one rival", 2, Phone.length(Phone.get(race(), "racers")));
        // Up to 300 passes with DOWN held, so the player stays behind the rival.
        Phone.brake(300);
        assertEquals("the race is over", 2, Phone.get(race(), "raceState"));
        assertEquals("the lose banner", true, Phone.get(race(), "lost"));
        int behind = (Integer) Phone.get(race(), "lapTicks");
        // lapTicks reads exactly 112 when the race ends, so the loss is decided on the pass that
        // reaches the limit.
        assertEquals("after ten seconds behind", 112, behind);
    }
}
