/*
 * Holds the story variables and the task tables parsed from the scenario file. init must run
 * first, because it sizes every array. reset restores the variables from their initial values,
 * clears all task states and zeroes the kill count. writeState and readState handle the steps
 * first and then the task states. readState fills arrays already sized by init, so a save only
 * fits the same file layout.
 */
package main;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import unnamed.TextDraw;

// The story's variables and its tasks, read from /data/scenario.txt.
// Variable 0 is the tutorial: 2 the meridian lesson, 3 a meridian opened, 4 done.
// A task: name | condition (1 beat n enemies, 2 bring n of an item): type item n | reward: gold exp fame item | text
final class Scenario {
    /**
     * Starting value of each story variable, kept so reset can restore steps.
     */
    private static int[] initial;
    private static int[] steps;
    static String[] taskNames;
    static String[] taskTexts;
    static int[][] conditions;
    static int[][] rewards;
    static int[] taskStates;

    static void init() {
        Hashtable data = TextTable.sections("/data/scenario.txt");
        // Only the first line of the "steps" section is read.
        initial = TextTable.numbers(((String[]) data.get("steps"))[0]);
        steps = new int[initial.length];
        String[] lines = (String[]) data.get("tasks");
        taskNames = new String[lines.length];
        taskTexts = new String[lines.length];
        conditions = new int[lines.length][];
        rewards = new int[lines.length][];
        taskStates = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // parts[0] is the name, [1] the condition numbers, [2] the reward numbers and [3] the
            // text.
            String[] parts = TextDraw.split(lines[i], "|");
            taskNames[i] = parts[0];
            conditions[i] = TextTable.numbers(parts[1]);
            rewards[i] = TextTable.numbers(parts[2]);
            taskTexts[i] = parts[3];
        }
    }

    static void reset() {
        System.arraycopy(initial, 0, steps, 0, steps.length);
        for (int i = 0; i < taskStates.length; i++) taskStates[i] = 0;
        SaveSlots.kills = 0;
    }

    static int getStep(int var) {
        return steps[var];
    }

    static void setStep(int var, int value) {
        steps[var] = value;
    }

    static String taskText(int id) {
        return taskTexts[id];
    }

    static void writeState(DataOutputStream out) throws Exception {
        // This order must match readState.
        for (int i = 0; i < steps.length; i++) out.writeInt(steps[i]);
        for (int i = 0; i < taskStates.length; i++) out.writeInt(taskStates[i]);
    }

    static void readState(DataInputStream in) throws Exception {
        for (int i = 0; i < steps.length; i++) steps[i] = in.readInt();
        for (int i = 0; i < taskStates.length; i++) taskStates[i] = in.readInt();
    }
}
