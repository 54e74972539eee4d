/*
 * Stand-in for the mobile operator's SMS billing service, which the game cannot reach: a purchase request is
 * answered at once, and the answer is always "not paid". Only a test's own call to setPaid may change that.
 */
package operator;

public final class Billing {
    private static int requested = -1;
    private static boolean paid;

    public static void request(int item) {
        requested = item;
    }

    public static boolean answered(int item) {
        return requested == item;
    }

    public static boolean paid(int item) {
        requested = -1;
        return paid;
    }

    // for tests only
    public static void setPaid(boolean p) {
        paid = p;
    }
}
