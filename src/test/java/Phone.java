import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game as a MIDlet in MicroEmulator's headless phone (240x320, record store in
 * memory, so every test class starts from an empty one), presses keys and taps through the phone's own
 * display path, and reads the game's classes through the MIDlet class loader that runs them.
 */
final class Phone {
    /**
     * Key codes MicroEmulator gives the game actions and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ClassLoader loader;

    private Phone() {
    }

    /**
     * Starts the MIDlet once per test class, with the phone's record store in files under a new empty
     * home folder, so that a restart finds what the last run saved.
     */
    static synchronized void boot() throws Exception {
        // While loader is set the MIDlet is already running, and later calls reuse it.
        if (loader != null)
            return;
        // A fresh home folder gives the file record store an empty start.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        start();
    }

    /** Stops the running game and starts the MIDlet again, as a player does. */
    static void restart() throws Exception {
        set("Sprite", "gameThread", null);
        Thread.sleep(300);
        start();
    }

    private static void start() throws Exception {
        // The wait below needs a different MIDlet from this one, so a restart doesn't take the old
        // one as started.
        Object before = MIDletBridge.getCurrentMIDlet();
        // File record store, so saved data outlives restart(), on a 240x320 screen.
        Thread phone = new Thread(() -> Headless.main(new String[] { "--rms", "file",
                "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "Game_SPDR" }));
        phone.setDaemon(true);
        phone.start();
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null
                || !"Game_SPDR".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        // Game classes must be loaded through this loader. Class.forName with the test's own
        // loader would give separate copies with their own statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Answers the start screens (language, sound prompt: no, title) until the main menu shows. */
    static void toMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (state() != 22) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no main menu, state " + state());
            int s = state();
            // The start screens (4, 6, 47). FIRE takes each default, which is no at the sound
            // prompt.
            if (s == 4 || s == 6 || s == 47)
                key(FIRE);
            Thread.sleep(50);
        }
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Walks up the superclasses, so fields that Engine declares are found on car objects.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class declares the field; getField then reports it missing.
        Field f = type.getField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of one of the game's classes. */
    static Object get(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    /** A field of one of the game's objects. */
    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static int integer(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    static int integer(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static int state() throws Exception {
        return integer("Sprite", "state");
    }

    /** Calls a static method of the game by name (the only one of that name and argument count). */
    static Object call(String type, String name, Object... args) throws Exception {
        // Takes the first method with that name and argument count, so overloads of equal count
        // are ambiguous.
        for (Method m : type(type).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(type + "." + name);
    }

    /** Calls a method of one of the game's objects by name and argument count. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    static String string(int id) throws Exception {
        return (String) call("Sprite", "getString", id);
    }

    static int length(Object array) {
        return Array.getLength(array);
    }

    /** Sends a key or pointer event to the game's canvas, as the phone's event thread does. */
    private static void send(String event, Object... args) throws Exception {
        // Runs on the test thread, not the phone's event thread.
        invoke(get("Sprite", "gameCanvas"), event, args);
    }

    static void press(int code) throws Exception {
        send("keyPressed", code);
    }

    static void release(int code) throws Exception {
        send("keyReleased", code);
    }

    /** Presses and releases a key, then waits until the game loop has taken it and finished that pass. */
    static void key(int code) throws Exception {
        press(code);
        release(code);
        settle();
    }

    static void tap(int x, int y) throws Exception {
        touch(x, y);
        untouch(x, y);
    }

    private static void settle() throws Exception {
        // Both waits share one 10 s limit and return quietly when it runs out.
        long end = System.currentTimeMillis() + 10000;
        while (integer("Sprite", "pendingInput") != 0 && System.currentTimeMillis() < end)
            Thread.sleep(5);
        // Input taken is not enough: the pass must also finish, which changes totalElapsedMs.
        Object pass = get("Sprite", "totalElapsedMs");
        while (pass.equals(get("Sprite", "totalElapsedMs")) && System.currentTimeMillis() < end)
            Thread.sleep(5);
    }

    static void touch(int x, int y) throws Exception {
        send("pointerPressed", x, y);
    }

    /** Lets go of the pad, then waits until the game loop has taken the touch. */
    static void untouch(int x, int y) throws Exception {
        send("pointerReleased", x, y);
        settle();
    }

    /** The row of the menu on screen that the cursor is on. */
    static int row() throws Exception {
        return integer("Sprite", "selectedRow");
    }

    /** Moves the cursor of the menu on screen down to the given row and chooses it. */
    static void open(int row) throws Exception {
        // Moves only down and relies on the menu wrapping to reach rows above.
        while (row() != row)
            key(DOWN);
        key(FIRE);
    }

    /** From the main menu, starts a single race with the first driver on the first track. */
    static Object singleRace() throws Exception {
        open(1);
        // Three FIREs take the first driver, the first track and the screen after them.
        for (int screen = 0; screen < 3; screen++)
            key(FIRE);
        await(101, 20000);
        return get("Sprite", "raceView");
    }

    /**
     * Runs the race as the game loop does (take the keys, update, then paint), without the loop's 90 ms
     * sleep, holding the lock the loop takes, until the race ends or ticks run out. The driver keeps the
     * car off the walls with left/right and, when warp is set, picks the warp power-up with # and fires it
     * whenever it is ready.
     */
    static void drive(int ticks, boolean warp) throws Exception {
        run(ticks, warp, false);
    }

    /** Runs the race as drive does, with the brake held all along. */
    static void brake(int ticks) throws Exception {
        run(ticks, false, true);
    }

    private static void run(int ticks, boolean warp, boolean brake) throws Exception {
        Object race = get("Sprite", "raceView");
        boolean racing = true;
        // Ends early once the state leaves 101, the race.
        for (int t = 0; t < ticks && state() == 101; t++) {
            Object player = get(race, "player");
            if (player == null)
                break; // the game loop's own pass has just ended the race
            int lateral = (Integer) get(player, "lateral");
            // Lateral is x1024: 3000 is just under 3 lane units off centre, and the car is steered
            // back. DOWN is the brake.
            int steer = brake ? DOWN : lateral > 3000 ? LEFT : lateral < -3000 ? RIGHT : 0;
            int power = 0;
            // Mode 3 is warp; '#' steps the power-up on until warp is picked.
            if (warp && ((Number) get(player, "mode")).intValue() != 3)
                power = '#';
            else if (warp && racing && t % 8 == 0 && (Integer) get(player, "powerUpTimer") <= 0)
                power = FIRE;
            ticks(1, steer, power);
            // Once raceState reaches 2 the race is over. settle() lets the loop's own pass handle
            // the end, once.
            if (racing && (Integer) get(race, "raceState") == 2) {
                racing = false;
                settle();
            }
        }
    }

    /**
     * Runs n passes of the game loop in a race as drive does, with the given keys held (0 for none):
     * each pass presses them, takes the keys, updates the race, lets them go and paints.
     */
    static void ticks(int n, int... keys) throws Exception {
        Object race = get("Sprite", "raceView");
        Object canvas = get("Sprite", "gameCanvas");
        // An offscreen image the size of the phone screen, so paint runs as it does on the device.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        for (int t = 0; t < n && state() == 101; t++) {
            // The same lock the game loop takes, so its pass can't run between these steps.
            synchronized (get("Sprite", "midlet")) {
                for (int key : keys)
                    if (key != 0)
                        press(key);
                set("Sprite", "inputState", get("Sprite", "pendingInput"));
                set("Sprite", "pendingInput", 0);
                invoke(race, "update");
                release(FIRE);
            }
            set("Sprite", "repaintRequested", true);
            invoke(canvas, "paint", g);
        }
    }

    /** Waits until the game is in the given state. */
    static void await(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + state() + ", waited for " + wanted);
            Thread.sleep(20);
        }
    }
}
