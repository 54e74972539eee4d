/*
 * Saves at the inn, spends gold and moves away, then loads from the title and checks that the map,
 * money, position and facing are restored. It also deletes a slot from the title until no record
 * store remains, and saves, loads and deletes slots directly through GameData. The tests run in
 * name order, and b deletes the slot that a saved.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    private static void toSlot(int slot) {
        // At most three DOWN presses are made, and the assertion fails if the cursor still hasn't
        // reached the slot.
        for (int i = 0; i < 3 && GameCanvas.selectedSlot != slot; i++) Phone.press(Phone.DOWN);
        assertEquals(slot, GameCanvas.selectedSlot);
    }

    @Test
    public void a_aGameSavedAtTheInnLoadsBackFromTheTitleWhereItWas() throws Exception {
        Phone.toTitle();
        // The title cursor starts on new game, entry 1, when nothing is saved, and on continue,
        // entry 2, once a save exists.
        assertEquals("no save yet: the title offers a new game", 1, GameVars.menuSelection);
        Phone.newGame();
        // This walk can leave play for a change of map, so until waits for play to resume before
        // the next walk.
        Phone.walkTo(300, 136);
        Phone.until(7, 200);
        Phone.walkTo(40, 220);
        Phone.walkTo(40, 206);
        Phone.tap(Phone.FIRE);
        Phone.talkThrough();
        Phone.press(Phone.FIRE);
        assertEquals("the slot screen", 18, GameVars.gameState);
        toSlot(1);
        // Two confirmations choose slot 1 and save into it, and the game goes back to play.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameVars.gameState);
        assertTrue(GameData.slotUsed[1]);
        // The values from the moment of saving, which the load has to bring back.
        int x = Phone.hero().x, y = Phone.hero().y, money = GameData.money;

        // Gold and position are changed without saving, so the load below must undo both.
        GameData.addGold(500);
        Phone.walkTo(100, 206);
        cMIDlet.canvas.enterMainMenu();
        assertEquals("a save: the title offers to continue", 2, GameVars.menuSelection);
        Phone.tap(Phone.FIRE);
        assertEquals(18, GameVars.gameState);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until(7, 200);
        assertEquals(7, GameVars.gameState);
        assertEquals(3, GameVars.currentMap);
        assertEquals(money, GameData.money);
        assertEquals(x, Phone.hero().x);
        assertEquals(y, Phone.hero().y);
        assertEquals("facing as saved", 0, Phone.hero().facing);
    }

    @Test
    public void b_aSavedSlotIsDeletedFromTheTitle() throws Exception {
        cMIDlet.canvas.enterMainMenu();
        Phone.tap(Phone.FIRE);
        toSlot(1);
        Phone.press(Phone.FIRE);
        // RIGHT moves from load to delete in the slot's options before the confirmations.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertFalse(GameData.slotUsed[1]);
        assertFalse(GameData.loadSlotInfo(1));
        // Deleting the only saved slot removes every record store; a null list counts as none.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Choosing the now empty slot starts a new game, state 4.
        assertEquals("an empty slot offers a new game", 4, GameVars.gameState);
    }

    @Test
    public void c_slotsKeepTheirOwnGameAndItsSummary() throws Exception {
        // Saves two slots with different level, rank, bag, task and gate, then checks the
        // summaries kept for each slot.
        GameData.reset();
        Scenario.reset();
        GameData.setLevel(0, 3);
        GameData.rank = 2;
        GameData.storeItem(6, 4);
        SaveSlots.accept(0);
        GameData.saveSlot(0);
        GameData.setLevel(0, 5);
        GameData.gate = 3;
        GameData.saveSlot(2);
        assertEquals(3, GameData.slotLevel[0]);
        assertEquals(2, GameData.slotRank[0]);
        assertEquals(2, GameData.slotStage[0]);
        assertEquals(5, GameData.slotLevel[2]);
        assertEquals(3, GameData.slotStage[2]);

        // Data is reset before loading so that each value checked can only come from slot 0.
        GameData.reset();
        Scenario.reset();
        GameData.loadSlot(0);
        assertEquals(3, GameData.level(0));
        assertEquals(4, GameData.countOf(6));
        assertEquals(1, SaveSlots.taskState(0));
        assertEquals(2, GameData.firstGate());

        // Both of slot 0's record stores are deleted behind GameData's back, and init has to read
        // the slots afresh.
        RecordStore.deleteRecordStore(GameData.storeName + "-ID=0");
        RecordStore.deleteRecordStore(GameData.storeName + "-Bag-ID=0");
        GameData.init();
        assertFalse("a deleted slot stays empty", GameData.loadSlotInfo(0));
        assertTrue("the other slot is still there, also for a new start", GameData.loadSlotInfo(2));
    }
}
