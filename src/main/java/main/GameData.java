/*
 * Keeps one hero's progress as static state and applies the game's rules to it. init() must run
 * first: it parses the items, recipes, skills and cells sections of /data/game.txt into the tables
 * that the stat, bag and crafting methods read, and reset() then sets up a new game. Max stats are
 * worked out on each call from the level plus bonus(), while current hp, mp and exp are stored.
 * The bag keeps gear as one entry per piece with its level and other categories as stacks with
 * counts. Each save slot is two record stores, state and bag, which loadSlot reads back in write
 * order.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Hashtable;
import javax.microedition.rms.RecordStore;
import unnamed.TextDraw;

// The hero's state and the game's rules: stats, bag, equipment, meridians, money, crafting and the save slots.
// Items, recipes, skills and meridian cells come from /data/game.txt. The party has one member, 0.
final class GameData {
    /**
     * Only gates log(); while it is false, save and load errors leave no trace.
     */
    static boolean debug = false;
    static boolean tutorial;
    static boolean onlineEnabled = true;
    static boolean showArrows;
    static boolean rankMaxed;
    static int difficulty;
    static final int animCount = 67;
    static final int imageCount = 110;
    /**
     * Prefix of every record store name that store() builds.
     */
    static final String storeName = "Wuxia";

    /**
     * The map written as the stage in a slot's header; loadSlot restores it and firstGate()
     * reports it.
     */
    static int gate;
    static final int homeMap = 3;
    static final int homeEntry = 2;
    static final int startMap = 2;
    static final short startX = 40;
    static final int startLevel = 2;
    static int activeEvent = -1;
    /**
     * Written by saveSlot right after GameCanvas.captureSceneState(); loadSlot reads them back
     * into touchX, touchY, facing, touchAction and GameVars.levelId.
     */
    static int savedX, savedY, savedFacing, savedLevel;
    static int touchX, touchY, facing, touchAction;

    static final int partySize = 1;
    static int money;
    static int redPotions;
    static int bluePotions;
    static int rank;
    static final int rankItem = 7;
    static int equippedSkill;
    static final short maxItemLevel = 5;

    static boolean[] slotUsed;
    /**
     * Header of each of the three save slots as loadSlotInfo reads it, so slots can be listed
     * without loading them; the index is the slot number.
     */
    static int[] slotMonth, slotDay, slotHour, slotMinute, slotLevel, slotRank, slotStage;

    // item columns: category, flags, owner, type, icon, hp, mp, attack, defense, agility, wisdom, buy, sell
    private static String[] itemNames;
    private static String[] itemTexts;
    private static int[][] items;
    private static int[][] recipes;
    private static String[] skillNames;
    private static String[] skillTexts;
    private static String[] cellNames;
    private static String[] cellTitles;
    /**
     * One row per meridian cell: column 0 is its cost, columns 1 to 6 the six stat bonuses that
     * bonus() adds once the cell is open.
     */
    private static int[][] cells;
    static final int RED_POTION = 3, BLUE_POTION = 4;
    /**
     * Full energy; an attack needs all of it and updateTimers refills one per call, so twelve
     * calls after an attack the hero can strike again.
     */
    private static final int MAX_ENERGY = 12;

    private static int level, exp, hpNow, mpNow, energyNow, hurtTimer, currency;
    /**
     * Four categories of 40 places each; only the first bagSize[cat] places are live, and entries
     * stay packed at the front because removeItem shifts the tail down.
     */
    private static short[][] bag = new short[4][40];
    /**
     * Level of each gear piece in category 0, count of each stack in the other categories.
     */
    private static int[][] bagValue = new int[4][40];
    private static int[] bagSize = new int[4];
    /**
     * Worn item id per slot, -1 when the slot is empty; equippedLevel holds the matching level.
     */
    private static short[] equipped = new short[5];
    private static short[] equippedLevel = new short[5];
    /**
     * Indexed by cell id, parallel to the rows of cells; saved and loaded as ints.
     */
    private static int[] meridians = new int[13];

    /**
     * Must run before anything reads the tables. Item and cell lines are name|numbers|text and
     * skill lines name|text; a missing section throws here because its lines array is null. The
     * three save slot headers are created empty.
     */
    static void init() {
        Hashtable data = TextTable.sections("/data/game.txt");
        String[] lines = (String[]) data.get("items");
        itemNames = new String[lines.length];
        itemTexts = new String[lines.length];
        items = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            String[] parts = TextDraw.split(lines[i], "|");
            itemNames[i] = parts[0];
            items[i] = TextTable.numbers(parts[1]);
            itemTexts[i] = parts[2];
        }
        lines = (String[]) data.get("recipes");
        recipes = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) recipes[i] = TextTable.numbers(lines[i]);
        lines = (String[]) data.get("skills");
        skillNames = new String[lines.length];
        skillTexts = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] parts = TextDraw.split(lines[i], "|");
            skillNames[i] = parts[0];
            skillTexts[i] = parts[1];
        }
        lines = (String[]) data.get("cells");
        cellNames = new String[lines.length];
        cellTitles = new String[lines.length];
        cells = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            String[] parts = TextDraw.split(lines[i], "|");
            cellNames[i] = parts[0];
            cells[i] = TextTable.numbers(parts[1]);
            cellTitles[i] = parts[2];
        }
        gate = startMap;
        slotUsed = new boolean[3];
        slotMonth = new int[3];
        slotDay = new int[3];
        slotHour = new int[3];
        slotMinute = new int[3];
        slotLevel = new int[3];
        slotRank = new int[3];
        slotStage = new int[3];
    }

    // A new game
    static void reset() {
        tutorial = true;
        rankMaxed = false;
        gate = startMap;
        touchX = touchY = 0;
        level = 1;
        exp = 0;
        money = 200;
        rank = 0;
        currency = 0;
        equippedSkill = 0;
        // Emptying a category only sets its size to 0; entries beyond the size are never read.
        for (int i = 0; i < 4; i++) bagSize[i] = 0;
        for (int i = 0; i < 5; i++) {
            equipped[i] = -1;
            equippedLevel[i] = 0;
        }
        // All cells closed, so bonus() gets nothing from meridians.
        for (int i = 0; i < meridians.length; i++) meridians[i] = 1;
        // Two red potions; storeItem also refreshes redPotions and bluePotions.
        storeItem(RED_POTION, 2);
        // Computed after the level, equipment and meridians are reset, so a new hero starts at 60
        // + 20 * 1 = 80 hp and 20 + 10 * 1 = 30 mp.
        hpNow = maxHp(0);
        mpNow = maxMp(0);
        energyNow = MAX_ENERGY;
        hurtTimer = 0;
    }

    static void updateTimers() {
        // Each call refills one energy point up to MAX_ENERGY and counts the hurt guard down by
        // one.
        if (energyNow < MAX_ENERGY) energyNow++;
        if (hurtTimer > 0) hurtTimer--;
    }

    // Timers run only in play: what is pending is settled when play is left
    static void onLeaveGame() {
        energyNow = MAX_ENERGY;
        hurtTimer = 0;
    }

    static void log(String s) {
        if (debug) System.out.println(s);
    }

    static int firstGate() {
        return gate;
    }

    // ---------------------------------------------------------------- stats

    static int level(int m) {
        return level;
    }

    // Stats follow the level; hp, mp and exp stay, so setting a level and setting it back changes nothing
    static void setLevel(int m, int lv) {
        level = lv;
    }

    static int hp(int m) {
        return hpNow;
    }

    static int mp(int m) {
        return mpNow;
    }

    static int exp(int m) {
        return exp;
    }

    static int expMax(int m) {
        // Exp needed to leave the current level: level 1 needs 100, level 4 needs 250.
        return 50 * (level + 1);
    }

    static void addExp(int m, int n) {
        // Loops so a large gain can pass several levels, carrying the rest over and refilling hp
        // and mp at each step. At level 1 with 90 exp, adding 150 gives 240, which reaches 100 and
        // leaves 140 at level 2, short of its 150.
        exp += n;
        while (exp >= expMax(m)) {
            exp -= expMax(m);
            setLevel(m, level + 1);
            hpNow = maxHp(m);
            mpNow = maxMp(m);
        }
    }

    static int energy(int m) {
        return energyNow;
    }

    static int maxEnergy(int m) {
        return MAX_ENERGY;
    }

    static void spendEnergy() {
        // Empties energy instead of taking a fixed cost, so each attack waits for a full refill.
        energyNow = 0;
    }

    static int damage(int attack, int defense) {
        // Never below 1, so every landed hit counts: attack 12 against defense 20 deals 1.
        return Math.max(1, attack - defense);
    }

    // Takes a hit unless one was just taken; true when it leaves the hero without hp
    static boolean hurt(int damage) {
        // While hurtTimer runs, or once hp is 0, a hit is ignored; a landed hit starts 20
        // updateTimers calls of protection. Example: 15 hp taking 20 clamps to 0 and returns true.
        if (hurtTimer > 0 || hpNow <= 0) return false;
        hurtTimer = 20;
        hpNow = Math.max(0, hpNow - damage);
        return hpNow == 0;
    }

    static int maxHp(int m) {
        // Recomputed on every call from level and bonus(), so putting on gear or opening a cell
        // changes it at once without touching hpNow.
        return 60 + 20 * level + bonus(0);
    }

    static int maxMp(int m) {
        return 20 + 10 * level + bonus(1);
    }

    static int attack(int m) {
        return 10 + 3 * level + bonus(2);
    }

    static int defense(int m) {
        return 5 + 2 * level + bonus(3);
    }

    static int agility(int m) {
        return 5 + level + bonus(4);
    }

    static int wisdom(int m) {
        return 5 + level + bonus(5);
    }

    // Stat s (0 hp .. 5 wisdom) from the equipment at its levels and the open meridians
    private static int bonus(int s) {
        // Gear adds its base stat scaled by atLevel at its worn level; a cell adds its raw bonus
        // only when open, its value above 1. Stat s sits in column 5 + s of items and 1 + s of
        // cells.
        int sum = 0;
        for (int i = 0; i < 5; i++)
            if (equipped[i] >= 0) sum += atLevel(items[equipped[i]][5 + s], equippedLevel[i]);
        for (int i = 0; i < meridians.length; i++)
            if (meridians[i] > 1) sum += cells[i][1 + s];
        return sum;
    }

    // A column of the item table; an id that names no item (an empty place, -1) reads 0
    private static int item(int id, int column) {
        return id >= 0 && id < items.length ? items[id][column] : 0;
    }

    private static int atLevel(int base, int lv) {
        // Integer growth by half the base per level: base 10 at level 3 gives 10 + 30 / 2 = 25,
        // base 5 at level 1 gives 5 + 2 = 7, and level 0 leaves the base.
        return base + base * lv / 2;
    }

    static int hpAtLevel(int base, int lv) {
        // Public forms of atLevel for the screens; all six scale the same way.
        return atLevel(base, lv);
    }

    static int mpAtLevel(int base, int lv) {
        return atLevel(base, lv);
    }

    static int attackAtLevel(int base, int lv) {
        return atLevel(base, lv);
    }

    static int defenseAtLevel(int base, int lv) {
        return atLevel(base, lv);
    }

    static int agilityAtLevel(int base, int lv) {
        return atLevel(base, lv);
    }

    static int wisdomAtLevel(int base, int lv) {
        return atLevel(base, lv);
    }

    // ---------------------------------------------------------------- items

    static int itemTypeCount() {
        return items.length;
    }

    static String itemName(int id) {
        return id >= 0 && id < items.length ? itemNames[id] : "";
    }

    static int itemFlags(int id) {
        return item(id, 1);
    }

    static int itemOwner(int id) {
        return item(id, 2);
    }

    static int itemType(int id) {
        return item(id, 3);
    }

    static int itemPrice(int id) {
        return buyPrice(id);
    }

    static int itemEffect(int id) {
        // The effect number is the item id itself, so applyEffect reads the item's own hp and mp
        // columns.
        return id;
    }

    static int iconIndex(int id) {
        // Gives -1 for an id with no row, where item() would read 0.
        return id >= 0 && id < items.length ? items[id][4] : -1;
    }

    static boolean isGear(int id) {
        // Tests the five bits 128 << slot, for slots 0 to 4, that equip uses to choose a slot; any
        // one of them makes the item gear.
        return (itemFlags(id) & 0xF80) != 0;
    }

    static boolean isConsumable(int id) {
        return (itemFlags(id) & 16) != 0;
    }

    static boolean isReadable(int id) {
        return (itemFlags(id) & 8) != 0;
    }

    static int hpBase(int id) {
        return item(id, 5);
    }

    static int mpBase(int id) {
        return item(id, 6);
    }

    static int attackBase(int id) {
        return item(id, 7);
    }

    static int defenseBase(int id) {
        return item(id, 8);
    }

    static int agilityBase(int id) {
        return item(id, 9);
    }

    static int wisdomBase(int id) {
        return item(id, 10);
    }

    static int buyPrice(int id) {
        return item(id, 11);
    }

    static int sellPrice(int id) {
        return item(id, 12);
    }

    // The item's name (with its level for gear), its stats at that level and its description, as asked
    static String describeItem(int id, int value, boolean name, boolean stats, boolean text) {
        // An out-of-range id gives text 79 instead of throwing.
        if (id < 0 || id >= items.length) return TextTable.text[79];
        StringBuffer buffer = new StringBuffer();
        if (name) {
            buffer.append(itemNames[id]);
            // Gear shows its level between symbols 9 and 10.
            if (isGear(id)) buffer.append(TextTable.symbols[9]).append(value).append(TextTable.text[83]).append(TextTable.symbols[10]);
        }
        if (stats) {
            for (int s = 0; s < 6; s++) {
                // Stats that are 0 are left out; gear values are scaled by its level, other items
                // show them raw.
                if (items[id][5 + s] == 0) continue;
                buffer.append(buffer.length() > 0 ? "\n" : "").append(TextTable.text[26 + s]).append(TextTable.symbols[5])
                        .append(isGear(id) ? atLevel(items[id][5 + s], value) : items[id][5 + s]);
            }
        }
        // A newline goes in only when something came before it.
        if (text) buffer.append(buffer.length() > 0 ? "\n" : "").append(itemTexts[id]);
        return buffer.toString();
    }

    // ---------------------------------------------------------------- the bag: 0 gear, 1 medicine, 2 materials, 3 tokens

    static int inventorySize() {
        return bagSize[0];
    }

    static int itemCount(int cat) {
        return bagSize[cat];
    }

    static short itemId(int cat, int idx) {
        // Gives -1 for a place past the live entries of the category.
        return idx < bagSize[cat] ? bag[cat][idx] : -1;
    }

    // The count of a stack, or the level of a piece of gear
    static int itemValue(int cat, int idx) {
        return idx < bagSize[cat] ? bagValue[cat][idx] : 0;
    }

    static int countOf(int id) {
        if (id < 0) return 0;
        // The item's category, column 0, picks the list to scan; gear counts one per piece
        // whatever its level, stacks add their counts.
        int cat = item(id, 0), count = 0;
        for (int i = 0; i < bagSize[cat]; i++)
            if (bag[cat][i] == id) count += cat == 0 ? 1 : bagValue[cat][i];
        return count;
    }

    // One piece of gear of a level
    static void addItem(int id, int value) {
        // Anything but gear is stored as a single unit and value is ignored.
        int cat = item(id, 0);
        if (cat != 0) {
            storeItem(id, 1);
            return;
        }
        // A full gear list drops the piece without notice.
        if (bagSize[0] == bag[0].length) return;
        bag[0][bagSize[0]] = (short) id;
        bagValue[0][bagSize[0]++] = value;
    }

    static void storeItem(int id, int count) {
        int cat = item(id, 0);
        if (cat == 0) {
            // Gear has no stacks, so count pieces are added one by one at level 0.
            for (int i = 0; i < count; i++) addItem(id, 0);
            return;
        }
        // Finds the stack of this id; a new stack starts at 0 and gets count added below, and when
        // all 40 places hold other ids the items are dropped.
        int i = 0;
        while (i < bagSize[cat] && bag[cat][i] != id) i++;
        if (i == bagSize[cat]) {
            if (i == bag[cat].length) return;
            bag[cat][i] = (short) id;
            bagValue[cat][i] = 0;
            bagSize[cat]++;
        }
        bagValue[cat][i] += count;
        // Keeps redPotions and bluePotions in step with the bag.
        potions();
    }

    // Takes count of the item away; a level of -1 takes gear of any level
    static void removeItem(int id, int count, int value) {
        int cat = item(id, 0);
        // Walks from the end: removing place i shifts only later places, which are already passed,
        // so no entry is skipped. Stops once count is met; if the bag holds less, all that is
        // there is taken.
        for (int i = bagSize[cat] - 1; i >= 0 && count > 0; i--) {
            // The level filter applies only to gear.
            if (bag[cat][i] != id || cat == 0 && value >= 0 && bagValue[0][i] != value) continue;
            int taken = cat == 0 ? 1 : Math.min(count, bagValue[cat][i]);
            count -= taken;
            // Gear goes a piece at a time; a stack goes once its count reaches 0.
            if (cat == 0 || (bagValue[cat][i] -= taken) == 0) {
                bagSize[cat]--;
                System.arraycopy(bag[cat], i + 1, bag[cat], i, bagSize[cat] - i);
                System.arraycopy(bagValue[cat], i + 1, bagValue[cat], i, bagSize[cat] - i);
            }
        }
        potions();
    }

    // Adds delta of the item (taking when negative); the category follows from the item itself
    static void changeItem(int id, int cat, int delta) {
        if (id < 0) return;
        // A delta of 0 takes nothing.
        if (delta > 0) storeItem(id, delta);
        else removeItem(id, -delta, -1);
    }

    private static void potions() {
        redPotions = countOf(RED_POTION);
        bluePotions = countOf(BLUE_POTION);
    }

    static boolean canUseItem(int m, int id) {
        // Owner 0 means anyone; otherwise the owner column must be the member number plus one, so
        // member 0 can use owner 1.
        return itemOwner(id) == 0 || itemOwner(id) == m + 1;
    }

    // A picked-up item used at once (direct) or one from the bag: gear is put on, medicine restores hp and mp
    static void useItem(int m, int id, boolean direct) {
        if (isGear(id)) {
            // A picked-up piece is stored first and lands at the old size, which idx already
            // holds; if the gear list was full, idx equals the size and nothing is put on.
            int idx = direct ? inventorySize() : 0;
            if (direct) storeItem(id, 1);
            else while (idx < inventorySize() && bag[0][idx] != id) idx++;
            if (idx < inventorySize() && canUseItem(m, id)) equip(m, idx);
            return;
        }
        if (!direct) {
            // Taken from the bag only when one is held; a picked-up item is used without entering
            // the bag.
            if (countOf(id) <= 0) return;
            removeItem(id, 1, -1);
        }
        applyEffect(itemEffect(id));
    }

    static void applyEffect(int effect) {
        // Healing is capped at the current max; the item's hp and mp columns are the amounts.
        hpNow = Math.min(maxHp(0), hpNow + hpBase(effect));
        mpNow = Math.min(maxMp(0), mpNow + mpBase(effect));
    }

    // ---------------------------------------------------------------- equipment: slots 0 weapon .. 4 ornament

    static short equippedItem(int m, int slot) {
        return equipped[slot];
    }

    static short equippedLevel(int m, int slot) {
        return equippedLevel[slot];
    }

    // The smith's list: the worn gear, in slot order; past its end there is nothing to raise
    static short equipId(int m, int idx) {
        // idx counts only occupied slots: with slots 0 and 3 worn, idx 1 is slot 3.
        int slot = wornSlot(idx);
        return slot < 0 ? -1 : equipped[slot];
    }

    static short equipLevel(int m, int idx) {
        int slot = wornSlot(idx);
        // Reporting the top level past the end makes such an entry look fully raised.
        return slot < 0 ? maxItemLevel : equippedLevel[slot];
    }

    private static int wornSlot(int idx) {
        for (int slot = 0; slot < 5; slot++)
            if (equipped[slot] >= 0 && idx-- == 0) return slot;
        return -1;
    }

    // Puts on the gear at a place of the bag; what the slot held goes back to the bag
    static boolean equip(int m, int bagIdx) {
        if (bagIdx < 0 || bagIdx >= bagSize[0]) return false;
        short id = bag[0][bagIdx];
        int slot = 0;
        while (slot < 5 && (itemFlags(id) & (128 << slot)) == 0) slot++;
        if (slot == 5 || !canUseItem(m, id)) return false;
        int value = bagValue[0][bagIdx];
        // Removes a piece of the same id and level, which frees a place before the old piece goes
        // back, so a full bag can still swap.
        removeItem(id, 1, value);
        if (equipped[slot] >= 0) addItem(equipped[slot], equippedLevel[slot]);
        equipped[slot] = id;
        equippedLevel[slot] = (short) value;
        return true;
    }

    static void unequip(int m, int slot) {
        equipped[slot] = -1;
        equippedLevel[slot] = 0;
        // Without the piece max hp and mp may fall, so the current values are cut down to them.
        hpNow = Math.min(hpNow, maxHp(m));
        mpNow = Math.min(mpNow, maxMp(m));
    }

    // Gold to raise gear from level lv to the next
    static int upgradeCost(int lv) {
        // Level 0 to 1 costs 100, level 4 to 5 costs 500.
        return 100 * (lv + 1);
    }

    // Gold to bring a piece of worn gear to level lv
    static int upgradeCost(int lv, int id) {
        // Named by the target level: bringing gear to level 3 costs upgradeCost(2) = 300.
        return upgradeCost(lv - 1);
    }

    // From level 3 on a smith needs a piece of iron ore
    static int upgradeMaterial(int lv, int id) {
        // -1 means no material is needed.
        return lv >= 3 ? 6 : -1;
    }

    static void upgradeEquip(int m, int idx) {
        int slot = wornSlot(idx);
        // Only raises the level, stopping at maxItemLevel; gold and material are not taken here,
        // and an idx past the worn gear changes nothing.
        if (slot >= 0 && equippedLevel[slot] < maxItemLevel) equippedLevel[slot]++;
    }

    static void upgradeItem(int bagIdx) {
        // Stops at maxItemLevel.
        if (bagValue[0][bagIdx] < maxItemLevel) bagValue[0][bagIdx]++;
    }

    // ---------------------------------------------------------------- money and rank

    static boolean hasMoney(int n) {
        return money >= n;
    }

    static void spendMoney(int n) {
        money -= n;
    }

    static void addGold(int n) {
        money += n;
    }

    // Fame (type 0), earned with tasks
    static int getCurrency(int type) {
        return currency;
    }

    static void addCurrency(int n) {
        currency += n;
    }

    static String rankName(int r) {
        String[] names = TextTable.rankNames();
        return r >= 0 && r < names.length ? names[r] : "";
    }

    // ---------------------------------------------------------------- meridians: cell ids 0-12, 1 closed, 2 open

    static int meridianCount(int m) {
        return meridians.length;
    }

    static int skillForCell(int m, int cell) {
        // A cell and its skill share an id; an out-of-range cell gives -1.
        return cell >= 0 && cell < meridians.length ? cell : -1;
    }

    static int skillStatus(int m, int idx) {
        return meridians[idx];
    }

    static short meridianCost(int cell) {
        return (short) cells[cell][0];
    }

    static void openMeridian(int m, int idx) {
        // Only marks the cell open, taking no cost; bonus() counts it from now on.
        meridians[idx] = 2;
    }

    static String skillTitle(int m, int idx) {
        return cellTitles[idx];
    }

    static String cellSkillName(int cell) {
        return cellNames[cell];
    }

    // ---------------------------------------------------------------- skills

    static int skillCount(int m) {
        return skillNames.length;
    }

    static int skillId(int m, int idx) {
        return idx;
    }

    // A skill grows with the hero
    static int skillLevel(int m, int idx) {
        // Each later skill starts 5 levels behind: at hero level 12 skill 1 is at 7, while skill 3
        // is held at 1.
        return Math.max(1, level - idx * 5);
    }

    static String skillName(int skill) {
        return skillNames[skill];
    }

    static String skillDescription(int m, int idx) {
        return skillTexts[idx];
    }

    // ---------------------------------------------------------------- crafting: result, then ingredient and count pairs

    static int recipeCount() {
        return recipes.length;
    }

    static short recipeResult(int recipe) {
        return (short) recipes[recipe][0];
    }

    static String recipeText(int recipe) {
        // A header line, then one line per ingredient: its name, the count needed and, between
        // symbols 9 and 10, how many the bag holds.
        StringBuffer buffer = new StringBuffer(TextTable.text[101]).append(TextTable.symbols[0]);
        for (int i = 1; i + 1 < recipes[recipe].length; i += 2) {
            int id = recipes[recipe][i];
            buffer.append("\n").append(itemNames[id]).append("x").append(recipes[recipe][i + 1])
                    .append(TextTable.symbols[9]).append(countOf(id)).append(TextTable.symbols[10]);
        }
        return buffer.toString();
    }

    static boolean craft(int recipe) {
        int[] r = recipes[recipe];
        // Every ingredient is checked before any is taken, so a recipe that falls short consumes
        // nothing.
        for (int i = 1; i + 1 < r.length; i += 2)
            if (countOf(r[i]) < r[i + 1]) return false;
        for (int i = 1; i + 1 < r.length; i += 2) removeItem(r[i], r[i + 1], -1);
        // The result is one unit; gear comes out at level 0.
        storeItem(r[0], 1);
        return true;
    }

    // ---------------------------------------------------------------- save slots

    private static String store(int slot, boolean bagStore) {
        // Two stores per slot: slot 1 uses Wuxia-ID=1 for the state and Wuxia-Bag-ID=1 for the
        // bag.
        return new StringBuffer(storeName).append(bagStore ? "-Bag-ID=" : "-ID=").append(slot).toString();
    }

    private static DataInputStream open(int slot, boolean bagStore) {
        try {
            // Opening with false fails when the slot was never saved; that, like any read error,
            // gives null.
            RecordStore rs = RecordStore.openRecordStore(store(slot, bagStore), false);
            try {
                // The record's bytes are already in memory, so the stream stays readable after the
                // store is closed.
                return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static boolean loadSlotInfo(int slot) {
        DataInputStream in = open(slot, false);
        // Marked empty first, so a missing store or a short record leaves the slot listed as
        // unused.
        slotUsed[slot] = false;
        if (in == null) return false;
        try {
            slotMonth[slot] = in.readInt();
            slotDay[slot] = in.readInt();
            slotHour[slot] = in.readInt();
            slotMinute[slot] = in.readInt();
            slotLevel[slot] = in.readInt();
            slotRank[slot] = in.readInt();
            slotStage[slot] = in.readInt();
            slotUsed[slot] = true;
        } catch (Exception e) {
            log("LoadSlotInfo:err-" + slot);
        }
        return slotUsed[slot];
    }

    static void saveSlot(int slot) {
        // Runs before any value is read, so whatever it sets among these fields is what gets
        // written.
        GameCanvas.captureSceneState();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Calendar now = Calendar.getInstance();
            // The header loadSlotInfo reads for the slot list: month, day, hour, minute, level,
            // rank and gate as the stage.
            int[] header = {now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE), level, rank, gate};
            for (int i = 0; i < header.length; i++) out.writeInt(header[i]);
            // This order must match loadSlot read for read; a new field has to be added in both
            // places.
            int[] state = {exp, hpNow, mpNow, money, currency, equippedSkill, savedX, savedY, savedFacing, savedLevel,
                    tutorial ? 1 : 0, rankMaxed ? 1 : 0};
            for (int i = 0; i < state.length; i++) out.writeInt(state[i]);
            for (int i = 0; i < 5; i++) {
                out.writeShort(equipped[i]);
                out.writeShort(equippedLevel[i]);
            }
            for (int i = 0; i < meridians.length; i++) out.writeInt(meridians[i]);
            // Scenario and SaveSlots append their own state; loadSlot calls their readState at the
            // same point.
            Scenario.writeState(out);
            SaveSlots.writeState(out);
            write(store(slot, false), bytes.toByteArray());
            // Empties the buffer so the same DataOutputStream now fills the bag record alone.
            bytes.reset();
            for (int cat = 0; cat < 4; cat++) {
                out.writeInt(bagSize[cat]);
                for (int i = 0; i < bagSize[cat]; i++) {
                    out.writeShort(bag[cat][i]);
                    out.writeInt(bagValue[cat][i]);
                }
            }
            write(store(slot, true), bytes.toByteArray());
        } catch (Exception e) {
            log("SaveSlot:err-" + slot);
        }
        // Refreshes the slot's listed header from what was just stored.
        loadSlotInfo(slot);
    }

    private static void write(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            // A new store gives its first record id 1, the id that open() reads; later saves
            // overwrite that record.
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    // Brings a saved game back, after reset(); the next level load starts where it was saved
    static void loadSlot(int slot) {
        DataInputStream in = open(slot, false);
        DataInputStream bagIn = open(slot, true);
        // Both records are needed; if either is missing nothing changes.
        if (in == null || bagIn == null) return;
        try {
            // Skips month, day, hour and minute of the header.
            for (int i = 0; i < 4; i++) in.readInt();
            level = in.readInt();
            rank = in.readInt();
            gate = in.readInt();
            exp = in.readInt();
            hpNow = in.readInt();
            mpNow = in.readInt();
            money = in.readInt();
            currency = in.readInt();
            equippedSkill = in.readInt();
            // The saved position goes into touchX and touchY, the saved facing into both facing
            // and touchAction, and the saved level id into GameVars.levelId.
            touchX = in.readInt();
            touchY = in.readInt();
            facing = touchAction = in.readInt();
            GameVars.levelId = in.readInt();
            tutorial = in.readInt() != 0;
            rankMaxed = in.readInt() != 0;
            for (int i = 0; i < 5; i++) {
                equipped[i] = in.readShort();
                equippedLevel[i] = in.readShort();
            }
            for (int i = 0; i < meridians.length; i++) meridians[i] = in.readInt();
            Scenario.readState(in);
            SaveSlots.readState(in);
            for (int cat = 0; cat < 4; cat++) {
                bagSize[cat] = bagIn.readInt();
                for (int i = 0; i < bagSize[cat]; i++) {
                    bag[cat][i] = bagIn.readShort();
                    bagValue[cat][i] = bagIn.readInt();
                }
            }
            // The potion counters are derived, so they are rebuilt from the loaded bag.
            potions();
        } catch (Exception e) {
            log("LoadSlot:err-" + slot);
        }
    }
}
