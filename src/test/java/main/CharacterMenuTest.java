/*
 * Drives the character menu from play through its equipment, bag and meridian entries, then the
 * smith, the elder, the stat detail and the task list, and finally checks GameData's stat and bag
 * rules directly. The tests share one running game: b starts from the hint that a leaves, and c
 * starts from the state that b leaves.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING makes a to d run in the order of their names, which the shared game depends on;
 * only a calls toTitle, and d resets GameData itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterMenuTest {

    // Opens an entry of the menu's root
    private static void tab(int entry) {
        while (GameCanvas.panelView.menuIndex != entry) Phone.tap(Phone.DOWN);
        // Each DOWN tap moves the root cursor by one entry until menuIndex matches, and FIRE then
        // opens that entry.
        Phone.tap(Phone.FIRE);
    }

    @Test
    public void a_equipFromASlotDropFromTheBagOpenAMeridianAndBackToPlay() throws Exception {
        Phone.toTitle();
        Phone.newGame();
        // One of item 0 and five of item 6 give the equip step and the drop step something to work
        // with.
        GameData.storeItem(0, 1);
        GameData.storeItem(6, 5);
        // The first SOFT_RIGHT opens the menu and the second closes it, which during the lesson
        // queues a hint instead of going straight back to play.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.tap(Phone.SOFT_RIGHT);
        assertTrue("closing the menu in the lesson gives a hint", GameCanvas.panelView.hasQueued);
        Phone.frames(6);
        // Row 104, column 5 of the 176-pixel-wide screen is index 104 * 176 + 5 = 18309; only the
        // low 24 bits are compared, so alpha is ignored.
        assertEquals("the hint's box shows under the lesson's banner", 0xe8d8b0, Phone.pixels()[104 * 176 + 5] & 0xFFFFFF);
        assertTrue(Phone.read());
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(17, GameVars.gameState);
        assertEquals(0, GameVars.secondMenuState);

        tab(0);
        assertEquals(1, GameVars.secondMenuState);
        Phone.tap(Phone.FIRE);
        assertEquals("the bag's weapons", 100, GameVars.secondMenuState);
        // The attack is read before equipping, so the +8 can be checked against it afterwards and
        // the exact value can be checked again after taking the gear off.
        int attack = GameData.attack(0);
        Phone.tap(Phone.FIRE);
        assertEquals("the stat differences", 10000, GameVars.secondMenuState);
        assertEquals(0, GameData.equippedItem(0, 0));
        assertEquals(attack + 8, GameData.attack(0));
        assertEquals(0, GameData.countOf(0));
        assertTrue(Phone.read());
        Phone.tap(Phone.FIRE);
        assertEquals(1, GameVars.secondMenuState);
        // FIRE on the now filled slot offers change, take off or cancel; the six frames let that
        // box open before DOWN moves to take off.
        Phone.tap(Phone.FIRE);
        assertEquals("change, take off, cancel", 10, GameVars.secondMenuState);
        Phone.frames(6);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(1, GameVars.secondMenuState);
        assertEquals(-1, GameData.equippedItem(0, 0));
        assertEquals(attack, GameData.attack(0));
        assertEquals("taken off into the bag", 1, GameData.countOf(0));
        Phone.tap(Phone.SOFT_RIGHT);

        tab(1);
        assertEquals(2, GameVars.secondMenuState);
        // Two RIGHT taps step from category 0 to 2, the materials that item 6 belongs to.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        assertEquals("materials", 2, GameCanvas.panelView.category);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(200, GameVars.secondMenuState);
        Phone.frames(6);
        Phone.tap(Phone.FIRE);
        assertEquals("how many to drop", 20000, GameVars.secondMenuState);
        // Five were stored and 3 remain, so the UP tap together with the two FIRE confirmations
        // has dropped two.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(3, GameData.countOf(6));
        assertEquals(20, GameVars.secondMenuState);
        // Two SOFT_RIGHT taps back out of the bag to the root of the menu, state 0.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, GameVars.secondMenuState);

        tab(2);
        assertEquals(5, GameVars.secondMenuState);
        Phone.tap(Phone.FIRE);
        assertEquals(50, GameVars.secondMenuState);
        Phone.tap(Phone.FIRE);
        // cellOrder[0] is the cell listed first, and cellIds turns it into the meridian whose cost
        // is looked up; the test expects that cost to be 100.
        assertEquals(GameData.meridianCost(GameCanvas.panelView.cellIds[GameCanvas.panelView.cellOrder[0]]), 100);
        assertEquals(100, GameData.money);
        // Status 1 goes to 2 when a meridian opens, as d also checks for meridian 5.
        assertEquals(2, GameData.skillStatus(0, 1));
        assertEquals("opening a meridian closes the menu", 7, GameVars.gameState);
        assertEquals("and ends the lesson with a hint", 4, Scenario.getStep(0));
        assertTrue(GameCanvas.panelView.hasQueued);
    }

    @Test
    public void b_theBagUsesMedicineOnAMemberAndEquipsGear() throws Exception {
        // Confirms the hint that test a ended with, so this test needs a to have run first.
        Phone.talkThrough();
        GameData.storeItem(0, 1);
        // Thirty damage leaves something for the medicine to heal.
        GameData.hurt(30);
        Phone.tap(Phone.SOFT_RIGHT);
        tab(1);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.frames(6);
        Phone.tap(Phone.FIRE);
        assertEquals("gear put on from the bag", 0, GameData.equippedItem(0, 0));
        Phone.frames(6);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(2, GameVars.secondMenuState);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.frames(6);
        Phone.tap(Phone.FIRE);
        assertEquals("on whom?", 2000, GameVars.secondMenuState);
        // The potion count is read before use so that exactly one can be seen to go.
        int potions = GameData.redPotions;
        Phone.tap(Phone.FIRE);
        assertEquals(potions - 1, GameData.redPotions);
        // One potion is expected to bring hp all the way back to maxHp after the 30 damage.
        assertEquals(GameData.maxHp(0), GameData.hp(0));
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(20, GameVars.secondMenuState);
        // These three backs, after the one that left the member choice, take the game from the bag
        // out of the menu to play, state 7.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(7, GameVars.gameState);
    }

    @Test
    public void c_theSmithRaisesWornGearAndTheElderPromotesWithTheToken() throws Exception {
        // The extra gold covers the smith's upgrade, which is then checked by the exact change of
        // money.
        GameData.addGold(1000);
        GameCanvas.enterMode(3);
        Phone.tap(Phone.FIRE);
        assertEquals(30, GameVars.secondMenuState);
        int money = GameData.money;
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.read());
        assertEquals(1, GameData.equipLevel(0, 0));
        // upgradeCost(1, 0) is the price of reaching level 1 on slot 0, so the money has to fall
        // by exactly that much.
        assertEquals(money - GameData.upgradeCost(1, 0), GameData.money);
        assertEquals(3, GameVars.secondMenuState);
        Phone.tap(Phone.SOFT_RIGHT);

        GameCanvas.enterMode(4);
        Phone.tap(Phone.FIRE);
        assertEquals(40, GameVars.secondMenuState);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.read());
        assertEquals("no token, no promotion", 0, GameData.rank);
        // The rank token is added only after the refusal, and the next FIRE has to use it up.
        GameData.storeItem(GameData.rankItem, 1);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.read());
        assertEquals(1, GameData.rank);
        assertEquals(0, GameData.countOf(GameData.rankItem));

        GameCanvas.enterMode(7);
        Phone.tap(Phone.FIRE);
        assertEquals("the stat detail closes on any key", 7, GameVars.gameState);

        // Accepting task 1 gives the task list exactly one entry, which is checked below.
        SaveSlots.accept(1);
        Phone.tap(Phone.SOFT_RIGHT);
        tab(5);
        assertEquals("skills and tasks", 6, GameVars.secondMenuState);
        // RIGHT switches the skills-and-tasks view to its second list, the tasks.
        Phone.tap(Phone.RIGHT);
        assertEquals("the task list", 1, GameCanvas.panelView.secondary);
        assertEquals(1, GameVars.itemList.length);
        assertEquals(1, GameVars.itemList[0]);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(7, GameVars.gameState);
    }

    @Test
    public void d_statsFollowLevelAndGear() throws Exception {
        // Starts from fresh data, independent of the menu tests above.
        GameData.reset();
        GameData.setLevel(0, 3);
        assertEquals(120, GameData.maxHp(0));
        GameData.setLevel(0, 2);
        // Going down to 2 and back to 3 leaves maxHp at 120, and hp stays at 80, the level 1
        // maximum that test NewGame checks, so changing the level doesn't heal.
        GameData.setLevel(0, 3);
        assertEquals("setting a level back changes nothing", 120, GameData.maxHp(0));
        assertEquals(80, GameData.hp(0));
        // Even level 0 must give positive hp, mp and experience limits.
        GameData.setLevel(0, 0);
        assertTrue(GameData.maxHp(0) > 0 && GameData.maxMp(0) > 0 && GameData.expMax(0) > 0);
        GameData.setLevel(0, 1);

        GameData.addItem(1, 2);
        int defense = GameData.defense(0);
        // The newly added armour is the bag's last place, inventorySize() - 1.
        assertTrue(GameData.equip(0, GameData.inventorySize() - 1));
        assertEquals("armour at level 2 gives 5 + 5", defense + 10, GameData.defense(0));
        // inventorySize() is one past the last place, so equip has to refuse it and return false.
        assertFalse("a bag place with nothing", GameData.equip(0, GameData.inventorySize()));
        // The armour's id and level are read into the bag before unequip, which would otherwise
        // leave nothing to read.
        GameData.addItem(GameData.equippedItem(0, 2), GameData.equippedLevel(0, 2));
        GameData.unequip(0, 2);
        assertEquals(defense, GameData.defense(0));
        // The value in the armour's bag place is its level, 2.
        assertEquals(2, GameData.itemValue(0, GameData.inventorySize() - 1));
        int gear = GameData.inventorySize();
        // Using gear from the bag equips it, so the bag shrinks by one and the defence bonus comes
        // back.
        GameData.useItem(0, 1, false);
        assertEquals("gear used from the bag is put on, not copied", gear - 1, GameData.inventorySize());
        assertEquals(defense + 10, GameData.defense(0));

        GameData.storeItem(4, 3);
        GameData.removeItem(4, 1, -1);
        assertEquals(2, GameData.countOf(4));
        int kinds = GameData.itemCount(1);
        // A change of -2 on a stack of two leaves zero, and the empty stack is removed, so
        // category 1 lists one kind less.
        GameData.changeItem(4, 1, -2);
        assertEquals("the emptied stack leaves the bag", kinds - 1, GameData.itemCount(1));
        // An item id of -1 is passed only to show that the call returns without throwing, since
        // any exception would fail the test.
        GameData.changeItem(-1, 1, -1);

        assertEquals(1, GameData.skillStatus(0, 5));
        GameData.openMeridian(0, 5);
        assertEquals(2, GameData.skillStatus(0, 5));
        // With meridian 5 open at level 1, wisdom is expected to be 8.
        assertEquals("an open meridian adds its bonus", 5 + 1 + 2, GameData.wisdom(0));
    }
}
