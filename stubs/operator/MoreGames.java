/*
 * Stand-in for the mobile operator's "more games" portal that the title menu hands over to. There is no portal
 * to open here: the request is kept, nothing is opened, and the game goes on.
 */
package operator;

public final class MoreGames {
    public static int requested = -2;

    public static boolean open(int id) {
        requested = id;
        return false;
    }
}
