import org.junit.Test;
public class TrialTest {
    @Test public void trial() throws Exception {
        Phone.boot();
        for (int i = 0; i < 400 && Phone.state() != 22; i++) {
            int s = Phone.state();
            if (s == 4 || s == 6 || s == 47) Phone.key(Phone.FIRE);
            Thread.sleep(50);
        }
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 3 && Phone.state() != 49; i++) { System.out.println("state " + Phone.state()); Phone.key(Phone.FIRE); }
        Phone.await(101, 20000);
        Thread.sleep(5000);
        Object rv = Phone.get("Sprite", "raceView");
        Object player = Phone.get(rv, "player");
        Phone.key('#');
        System.out.println("mode " + Phone.get(player, "mode"));
        long t0 = System.currentTimeMillis();
        Phone.drive(3000, true);
        System.out.println("drive ms " + (System.currentTimeMillis() - t0) + " state " + Phone.state() + " finish " + Phone.get(rv, "finishRank") + " laps " + java.util.Arrays.toString((int[]) Phone.get(player, "lapTimes")));
        for (int i = 0; i < 40 && Phone.state() != 44; i++) Thread.sleep(250);
        for (int i = 0; i < 8; i++) { System.out.println("then state " + Phone.state() + " modeUnlocked " + java.util.Arrays.toString((byte[]) Phone.get("Sprite", "modeUnlocked")) + " car " + java.util.Arrays.toString((byte[]) Phone.get("Sprite", "carUnlocked"))+ " level " + Phone.get("Sprite", "unlockLevel")); Phone.key(Phone.FIRE); Thread.sleep(500); }
    }
}
