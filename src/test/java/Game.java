import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Test helper: runs the MIDlet in headless MicroEmulator, as a phone runs its JAR, and presses
// its keys.
public class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    private static boolean started;

    /** A new game with no saved one, its first map shown. */
    public static GameScreen start() {
        try {
            RecordStore.deleteRecordStore("oj");
        } catch (Exception none) {
        }
        return restart();
    }

    /** The game as the MIDlet starts it again: the saved game, else a new one. */
    public static GameScreen restart() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "176", "208", "oj"});
            started = true;
        } else {
            SpriteBank.eventHandler.onEvent((byte) 0);
        }
        waitFor(() -> GameScreen.instance != null && GameScreen.instance.isShown());
        GameScreen.frameDelay = 20;
        frames(3);
        return GameScreen.instance;
    }

    /** Stops the game thread, so that a test can call the loaders on the game it leaves. */
    public static GameScreen stop() {
        GameScreen.instance.active = false;
        frames(3);
        return GameScreen.instance;
    }

    public interface Check {
        boolean holds();
    }

    public static void waitFor(Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    public static void frames(int n) {
        sleep(n * (GameScreen.frameDelay + 10));
    }

    /** Presses a key and lets the game thread handle it and draw. */
    public static void press(int key) {
        GameScreen screen = GameScreen.instance;
        waitFor(() -> top() == null || (top()[5] & 0x10) != 0);
        screen.keyPressed(key);
        waitFor(() -> screen.keys.isEmpty());
        frames(2);
    }

    /** Presses arrow keys: U, D, L and R, one step each on the first map. */
    public static void walk(String steps) {
        for (int i = 0; i < steps.length(); i++) {
            press(-1 - "UDLR".indexOf(steps.charAt(i)));
        }
    }

    /** The record that the game plays now, or null while walking. */
    public static byte[] top() {
        java.util.Vector pending = GameScreen.instance.pendingMessages;
        return pending.isEmpty() ? null : (byte[]) pending.lastElement();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
