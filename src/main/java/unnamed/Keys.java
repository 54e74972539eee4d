package unnamed;

import java.util.Random;

// Frame counters and the random source
public final class Keys {
    private static int frames;
    private static int pollFrames;
    private static int timer;
    private static final Random random = new Random();

    // True every n-th call; n <= 0 restarts the count
    public static boolean everyFrames(int n) {
        if (n <= 0) {
            frames = 0;
            return false;
        }
        return ++frames % n == 0;
    }

    // True once n calls have passed, then counts again
    public static boolean afterFrames(int n) {
        if (++timer >= n) {
            timer = 0;
            return true;
        }
        return false;
    }

    // everyFrames on a counter of its own
    public static boolean poll(int n) {
        if (n <= 0) {
            pollFrames = 0;
            return false;
        }
        return ++pollFrames % n == 0;
    }

    public static int random(int n) {
        return random.nextInt(n);
    }
}
