/*
 * Plays story features on the running game: talking, dialog lines and emotes, task progress and
 * rewards, map pickups, key prompts and map exits. Tests run in name order and share static state.
 * b_ relies on the game a_ started, c_ resets the scenario and game data itself, and d_ to f_
 * restart. Hero positions are compared after >> 8, which drops their low eight bits.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    /**
     * Reads the pixel at (x, y), keeping the low 24 bits; pixel(5, 75) reads index 75 * 176 + 5 =
     * 13205.
     */
    private static int pixel(int x, int y) {
        return Phone.pixels()[y * 176 + x] & 0xFFFFFF;
    }

    @Test
    public void a_talkingToTheMasterOffersHisTaskAndAcceptingItPutsItOnTheTaskList() throws Exception {
        Phone.toTitle();
        Phone.newGame();
        Phone.walkTo(120, 112);
        assertEquals("the hero faces up, towards the master", 0, Phone.hero().facing);
        Phone.tap(Phone.FIRE);
        assertTrue(GameCanvas.panelView.dialogActive);
        // Task 0 moves from state 0 to 1 across the talk. After SaveSlots.load, the item list
        // holds the single entry 0.
        assertEquals(0, SaveSlots.taskState(0));
        Phone.talkThrough();
        assertFalse(GameCanvas.panelView.dialogActive);
        assertEquals(1, SaveSlots.taskState(0));
        SaveSlots.load();
        assertEquals(1, GameVars.itemList.length);
        assertEquals(0, GameVars.itemList[0]);

        Phone.tap(Phone.FIRE);
        Phone.talkThrough();
        assertEquals("talking again only follows the task up", 1, SaveSlots.taskState(0));
    }

    @Test
    public void b_dialogLinesWithAndWithoutASpeakerEmotesMessagesAndBlackScreen() throws Exception {
        MenuScreen panel = GameCanvas.panelView;
        panel.startDialog(1, 0);
        // Two frames let the line be drawn before its pixel is sampled.
        Phone.frames(2);
        assertEquals("a line without a speaker sits high, with no name plate", 0x2a1f14, pixel(5, 75));
        Phone.tap(Phone.FIRE);
        Phone.frames(2);
        assertEquals("a speaker's line sits at the bottom under a name plate", 0x5a3e1b, pixel(5, 115));
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        // The third line starts two emotes. pendingCount stays above zero while they run, and
        // sprite 3 carries a listener meanwhile.
        assertEquals("two emotes hold the dialog", 2, panel.pendingCount);
        Sprite passerby = GameVars.sprites[3];
        assertTrue(passerby.listener != null);
        Phone.tap(Phone.FIRE);
        // After 10 frames both emotes are still pending; after 20, none are, and sprite 3's
        // listener is cleared.
        Phone.frames(10);
        assertEquals(2, panel.pendingCount);
        Phone.frames(10);
        assertEquals(0, panel.pendingCount);
        assertTrue(passerby.listener == null);
        Phone.frame();
        assertTrue("the 提示 line is a message box", panel.hasQueued);
        Phone.tap(Phone.FIRE);
        Phone.frames(2);
        assertEquals("the 黑屏 line is on black", 0, pixel(5, 5));
        Phone.talkThrough();
        assertFalse(panel.dialogActive);

        // With flags[3] cleared on sprite 3 and the hero, the emote line leaves pendingCount at 0.
        // Both flags are set back before the dialog ends.
        passerby.flags[3] = false;
        Phone.hero().flags[3] = false;
        panel.startDialog(1, 0);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals("an emote over nobody in sight does not hold the dialog", 0, panel.pendingCount);
        Phone.frame();
        assertTrue(panel.hasQueued);
        passerby.flags[3] = true;
        Phone.hero().flags[3] = true;
        Phone.talkThrough();
    }

    @Test
    public void c_tasksAreTakenDoneAndHandedInForTheirReward() throws Exception {
        Scenario.reset();
        GameData.reset();
        // Completing task 0 before accepting it leaves its state at 0.
        SaveSlots.complete(0);
        assertEquals(0, SaveSlots.taskState(0));
        SaveSlots.accept(0);
        SaveSlots.update();
        assertEquals(1, SaveSlots.taskState(0));
        SaveSlots.complete(0);
        assertEquals("not done, not handed in", 1, SaveSlots.taskState(0));
        // One kill, picked up by update, moves task 0 to state 2. Completing it then gives state
        // 3, 100 money and 10 of currency 0.
        SaveSlots.kills++;
        SaveSlots.update();
        assertEquals(2, SaveSlots.taskState(0));
        int money = GameData.money;
        SaveSlots.complete(0);
        assertEquals(3, SaveSlots.taskState(0));
        assertEquals(money + 100, GameData.money);
        assertEquals(10, GameData.getCurrency(0));

        SaveSlots.accept(1);
        // One of item 5 is enough for update to set task 1 to state 2; completing the task removes
        // the item.
        GameData.storeItem(5, 1);
        SaveSlots.update();
        assertEquals(2, SaveSlots.taskState(1));
        SaveSlots.complete(1);
        assertEquals("the herb is handed over", 0, GameData.countOf(5));
        assertEquals(40, GameData.exp(0));
    }

    @Test
    public void d_anItemOnTheMapOffersToBeUsedAtOnceOrKept() throws Exception {
        Phone.restart();
        Phone.walkTo(60, 200);
        // Stepping onto (60, 226) opens a popup for item 5. SOFT_RIGHT closes it with the item
        // stored and sprite 6's flags[3] cleared.
        Phone.walkTo(60, 226);
        assertTrue(GameCanvas.panelView.itemPopup);
        assertEquals(5, GameCanvas.panelView.popupItem);
        Phone.tap(Phone.SOFT_RIGHT);
        assertFalse(GameCanvas.panelView.itemPopup);
        assertEquals(1, GameData.countOf(5));
        assertFalse("the herb is gone from the map", GameVars.sprites[6].flags[3]);
    }

    @Test
    public void e_aKeyPromptWaitsForItsKey() throws Exception {
        Phone.restart();
        Phone.walkTo(110, 222);
        assertEquals(0, GameData.activeEvent);
        assertTrue(GameVars.autoPlay);
        Phone.tap(Phone.FIRE);
        assertFalse("the prompt's message is read", GameCanvas.panelView.hasQueued);
        // DOWN is ignored, and event 0 stays active for three frames. FIRE sets the event's column
        // 7 to 99 and clears activeEvent to -1 and autoPlay.
        Phone.tap(Phone.DOWN);
        Phone.frames(3);
        assertEquals("another key does nothing", 0, GameData.activeEvent);
        Phone.tap(Phone.FIRE);
        assertEquals(99, GameVars.eventTable[0][7]);
        assertEquals(-1, GameData.activeEvent);
        assertFalse(GameVars.autoPlay);
        assertTrue("the event goes on with its hint", GameCanvas.panelView.hasQueued);
        Phone.talkThrough();
        // Stepping off and back onto the spot starts nothing again.
        Phone.walkTo(110, 200);
        Phone.walkTo(110, 222);
        assertEquals("a done event waits no more", -1, GameData.activeEvent);
    }

    @Test
    public void f_exitsTakeTheHeroToTheOtherMapAndTheCoachmanHome() throws Exception {
        Phone.restart();
        Phone.walkTo(300, 136);
        Phone.until(7, 200);
        assertEquals(3, GameVars.currentMap);
        assertEquals(3, GameData.gate);
        // Through the exit near (300, 136), the hero lands on map 3 at (33, 120) facing 3. The
        // exit near (10, 120) returns it to map 2 at x 287, facing 2.
        assertEquals("placed beside the exit it came through", 33, Phone.hero().x >> 8);
        assertEquals(120, Phone.hero().y >> 8);
        assertEquals("facing away from it", 3, Phone.hero().facing);
        Phone.walkTo(10, 120);
        Phone.until(7, 200);
        assertEquals(2, GameVars.currentMap);
        assertEquals(287, Phone.hero().x >> 8);
        assertEquals(2, Phone.hero().facing);

        Phone.walkTo(260, 100);
        Phone.walkTo(260, 86);
        Phone.tap(Phone.FIRE);
        Phone.talkThrough();
        assertTrue("the coachman asks: home?", GameCanvas.panelView.choiceActive);
        // SOFT_RIGHT declines, and the hero stays on map 2. After the second talk, FIRE takes the
        // hero to homeMap at (120, 197).
        Phone.tap(Phone.SOFT_RIGHT);
        assertFalse(GameCanvas.panelView.choiceActive);
        assertEquals(2, GameVars.currentMap);
        Phone.tap(Phone.FIRE);
        Phone.talkThrough();
        Phone.tap(Phone.FIRE);
        Phone.until(7, 200);
        assertEquals(GameData.homeMap, GameVars.currentMap);
        assertEquals(120, Phone.hero().x >> 8);
        assertEquals(197, Phone.hero().y >> 8);
    }
}
