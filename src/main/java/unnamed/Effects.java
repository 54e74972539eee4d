package unnamed;

// Map state shared with the sprite engine: size, camera snaps and the script lock
public final class Effects {
    public static boolean cameraMoved;
    public static boolean paused;

    public static int getMapWidth() {
        return MapRenderer.columns << 4;
    }

    public static int getMapHeight() {
        return MapRenderer.rows << 4;
    }

    public static void lock() {
        paused = true;
    }

    public static void unlock() {
        paused = false;
    }
}
