package unnamed;

import java.util.Random;

// Frame counters and the random source
public final class Keys {
    private static final int[] counters = new int[2];
    private static int timer;
    private static final Random random = new Random();

    // True every n-th call on a counter; n <= 0 restarts it
    private static boolean every(int counter, int n) {
        if (n <= 0) {
            counters[counter] = 0;
            return false;
        }
        return ++counters[counter] % n == 0;
    }

    public static boolean everyFrames(int n) {
        return every(0, n);
    }

    // everyFrames on a counter of its own
    public static boolean poll(int n) {
        return every(1, n);
    }

    // True once n calls have passed, then counts again
    public static boolean afterFrames(int n) {
        if (++timer >= n) {
            timer = 0;
            return true;
        }
        return false;
    }

    public static int random(int n) {
        return random.nextInt(n);
    }
}
