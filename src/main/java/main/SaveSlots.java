package main;

import java.io.DataInputStream;
import java.io.DataOutputStream;

// The tasks of Scenario: 0 not taken, 1 taken, 2 done and to hand in, 3 handed in
final class SaveSlots {
    /**
     * One counter shared by every kill task; accepting any kill task sets it back to 0.
     */
    static int kills;

    // The taken tasks, for the task list
    static void load() {
        // First pass counts, second fills. With no taken task the list is null, not empty.
        int count = 0;
        // States 1, 2 and 3 all count, so handed-in tasks stay on the list.
        for (int i = 0; i < Scenario.taskStates.length; i++) if (Scenario.taskStates[i] > 0) count++;
        GameVars.itemList = count == 0 ? null : new short[count];
        count = 0;
        for (short i = 0; i < Scenario.taskStates.length; i++) if (Scenario.taskStates[i] > 0) GameVars.itemList[count++] = i;
    }

    // A taken task whose condition is met can be handed in
    static void update() {
        for (int i = 0; i < Scenario.taskStates.length; i++) {
            // c[0] the kind, c[1] the item, c[2] the amount.
            int[] c = Scenario.conditions[i];
            if (Scenario.taskStates[i] == 1 && (c[0] == 1 ? kills >= c[2] : GameData.countOf(c[1]) >= c[2]))
                Scenario.taskStates[i] = 2;
        }
    }

    static int taskState(int task) {
        return Scenario.taskStates[task];
    }

    static String taskName(int task) {
        return Scenario.taskNames[task];
    }

    static void accept(int task) {
        // Only an untaken task is accepted, so accepting twice does nothing.
        if (Scenario.taskStates[task] != 0) return;
        Scenario.taskStates[task] = 1;
        // This also restarts the count of any other kill task still running.
        if (Scenario.conditions[task][0] == 1) kills = 0;
    }

    // Hands the task in: the items it asked for go, the reward comes
    static void complete(int task) {
        // Only a finished task is handed in, and only once, since its state goes to 3 first.
        if (Scenario.taskStates[task] != 2) return;
        Scenario.taskStates[task] = 3;
        int[] c = Scenario.conditions[task];
        // A bring task takes its c[2] items from the bag.
        if (c[0] == 2) GameData.removeItem(c[1], c[2], -1);
        int[] reward = Scenario.rewards[task];
        GameData.addGold(reward[0]);
        GameData.addExp(0, reward[1]);
        GameData.addCurrency(reward[2]);
        // A negative item id gives no item.
        if (reward[3] >= 0) GameData.storeItem(reward[3], 1);
    }

    static String[] acceptLines(int task) {
        return TextTable.section("accept " + task);
    }

    static String[] completeLines(int task) {
        return TextTable.section("complete " + task);
    }

    static String[] progressLines(int task) {
        return TextTable.section("progress " + task);
    }

    static void writeState(DataOutputStream out) throws Exception {
        out.writeInt(kills);
    }

    static void readState(DataInputStream in) throws Exception {
        kills = in.readInt();
    }
}
