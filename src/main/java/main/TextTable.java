/*
 * Holds the game's text tables and the line parsers that Scenario and StatusPanel also use. load
 * replaces the section table with the parsed text file and then fills the indexed tables and the
 * named arrays from it. section returns an empty array for a missing name, so accessors never
 * return null arrays. The static block sets texts 50 to 52 before load runs; load overwrites them
 * if the file lists those indices.
 */
package main;

import java.util.Hashtable;
import unnamed.ResourceLoader;
import unnamed.TextDraw;

// The game's texts, read from /data/text.txt: "[name]" opens a section of lines, "n=text" fills an indexed table
final class TextTable {
    /**
     * Indices 0 to 169; an entry above 169 in the text section makes fill throw.
     */
    static String[] text = new String[170];
    static String[] labels = new String[100];
    static final String[] symbols = {"\uff1a", ",", "%", "!", "\u3002", "+", "\uff1f", "-", "/", "(", ")", "[", "]", ":"};
    static String[] names;
    static String[] expressions;
    static String[] stateNames;
    static String[] confirmTexts;
    static String[][] optionTexts;
    static String[] mainMenu;
    static String[] optionsMenu;
    static String[] pauseMenu;
    static String[] tips;
    /**
     * Empty until load, so section returns empty arrays before then.
     */
    private static Hashtable sections = new Hashtable();

    static {
        text[50] = "\u8f7d\u5165\u4e2d";
        text[51] = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
        text[52] = "\u6e38\u620f\u6682\u505c";
    }

    static void load() {
        sections = sections("/data/text.txt");
        fill(text, section("text"));
        fill(labels, section("labels"));
        names = section("names");
        expressions = section("expressions");
        stateNames = section("states");
        confirmTexts = section("confirm");
        String[] options = section("options");
        optionTexts = new String[options.length][];
        // Each options line becomes one row of choices, split on "|".
        for (int i = 0; i < options.length; i++) optionTexts[i] = TextDraw.split(options[i], "|");
        mainMenu = section("main menu");
        optionsMenu = section("options menu");
        pauseMenu = section("pause menu");
        tips = section("tips");
    }

    // The sections of a data file: "[name]" opens one, the lines below it are its content
    static Hashtable sections(String path) {
        Hashtable table = new Hashtable();
        String[] lines = read(path);
        int end = lines.length;
        // Walking backwards lets end mark the next header. With "[a]","x","[b]","y", i=2 gives
        // b=["y"] and end=2, then i=0 gives a=["x"]. Lines before the first header belong to no
        // section.
        for (int i = lines.length - 1; i >= 0; i--) {
            if (!lines[i].startsWith("[")) continue;
            String[] section = new String[end - i - 1];
            System.arraycopy(lines, i + 1, section, 0, section.length);
            // The first and last characters are dropped as brackets. With a repeated name, the
            // earlier section is put last and wins.
            table.put(lines[i].substring(1, lines[i].length() - 1), section);
            end = i;
        }
        return table;
    }

    private static void fill(String[] table, String[] entries) {
        for (int i = 0; i < entries.length; i++) {
            int eq = entries[i].indexOf('=');
            // The number before the first '=' is the index; everything after it is kept, including
            // any further '='.
            table[Integer.parseInt(entries[i].substring(0, eq))] = entries[i].substring(eq + 1);
        }
    }

    static String[] section(String name) {
        String[] lines = (String[]) sections.get(name);
        return lines == null ? new String[0] : lines;
    }

    static String[] dialog(int id) {
        return section("dialog " + id);
    }

    static String[] storyLines(int group) {
        return section("story " + group);
    }

    static String[] rankNames() {
        return section("ranks");
    }

    static String helpPages() {
        return join(section("help"));
    }

    static String aboutPages() {
        return join(section("about"));
    }

    static String[] craftCategories() {
        return section("craft");
    }

    static int[] craftMasks() {
        return numbers(section("craft masks")[0]);
    }

    static String[] labelSet(int set) {
        return section("labels " + set);
    }

    static String mapTitle(int mapId) {
        String[] titles = section("map " + mapId);
        // Null when the map has no title section.
        return titles.length > 0 ? titles[0] : null;
    }

    static String[] keyNames() {
        return section("keys");
    }

    static String join(String[] lines) {
        StringBuffer buffer = new StringBuffer();
        // Newlines go between lines only, with none at the end.
        for (int i = 0; i < lines.length; i++) buffer.append(i > 0 ? "\n" : "").append(lines[i]);
        return buffer.toString();
    }

    // The lines of a text resource, without blank lines and "#" comments
    static String[] read(String path) {
        try {
            return lines(ResourceLoader.loadData(path));
        } catch (Exception e) {
            // A failed read is logged and gives no lines, so callers see an empty file.
            GameData.log("Read:err-" + path);
            return new String[0];
        }
    }

    static String[] lines(byte[] data) throws Exception {
        String[] all = TextDraw.split(new String(data, "UTF-8"), "\n");
        int count = 0;
        for (int i = 0; i < all.length; i++) {
            // Kept lines are compacted in place; count never passes i, so no unread line is
            // overwritten.
            all[i] = all[i].trim();
            if (all[i].length() > 0 && !all[i].startsWith("#")) all[count++] = all[i];
        }
        String[] result = new String[count];
        System.arraycopy(all, 0, result, 0, count);
        return result;
    }

    // The whole numbers of a line, separated by blanks
    static int[] numbers(String line) {
        String[] parts = TextDraw.split(line.trim(), " ");
        int count = 0;
        // Empty parts, as a run of blanks may give, are counted out: "3  4" yields [3, 4].
        for (int i = 0; i < parts.length; i++) if (parts[i].length() > 0) count++;
        int[] values = new int[count];
        count = 0;
        for (int i = 0; i < parts.length; i++) if (parts[i].length() > 0) values[count++] = Integer.parseInt(parts[i]);
        return values;
    }
}
