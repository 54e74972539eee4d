/*
 * Drives the shop, crafting and upgrade menus through key presses and checks money, item counts
 * and menu modes after each step. The three tests run in name order and share static game state.
 * b_ carries on from wherever a_ left the hero, with no new game of its own, while c_ restarts
 * first.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING fixes the order a_, b_, c_. Without it, b_ could run before a_ had started a
 * game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    @Test
    public void a_theDoctorSellsMedicineAndBuysItBack() throws Exception {
        Phone.toTitle();
        Phone.newGame();
        Phone.walkTo(40, 86);
        Phone.tap(Phone.FIRE);
        Phone.talkThrough();
        assertEquals(14, GameVars.gameState);
        assertEquals(1, cMIDlet.canvas.menuMode);
        assertEquals(2, GameVars.itemList.length);

        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Index 90 * 176 + 10 = 15850 is the pixel at x 10, y 90 of a 176-wide buffer. The
        // 0xFFFFFF mask drops the top byte.
        assertEquals("the quantity box shows over the description", 9432551, Phone.pixels()[90 * 176 + 10] & 0xFFFFFF);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(1000, cMIDlet.canvas.menuMode);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.read());
        // Expects 160, written as 200 less two units at 20 each.
        assertEquals(200 - 2 * 20, GameData.money);
        assertEquals(4, GameData.redPotions);
        assertEquals(10, cMIDlet.canvas.menuMode);

        // A purse of 10, below the 20 of one unit, makes the next purchase fail, so potions and
        // money must both stay as they were.
        GameData.money = 10;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.read());
        assertEquals("no gold, no medicine", 4, GameData.redPotions);
        assertEquals(10, GameData.money);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("the selling side", 2, cMIDlet.canvas.menuMode);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Six UP presses try to raise the quantity past the four potions owned; FIRE then shows it
        // held at 4.
        for (int i = 0; i < 6; i++) Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("no more than owned", 4, cMIDlet.canvas.shopQuantity);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.read());
        assertEquals(10 + 4 * 10, GameData.money);
        assertEquals(0, GameData.redPotions);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, GameVars.gameState);
    }

    @Test
    public void b_theCraftsmanCraftsWhenTheIngredientsAreThereAndTheSmithIsNextDoor() throws Exception {
        // The walk to (300, 136) and the wait for state 7 are the same steps StoryTest f_ uses to
        // reach map 3.
        Phone.walkTo(300, 136);
        Phone.until(7, 200);
        Phone.walkTo(160, 74);
        Phone.tap(Phone.FIRE);
        Phone.talkThrough();
        assertEquals(14, GameVars.gameState);
        assertEquals("the craft chooser", 3, cMIDlet.canvas.menuMode);
        Phone.press(Phone.FIRE);
        assertEquals(30, cMIDlet.canvas.menuMode);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.read());
        assertEquals("nothing to craft with", 0, GameData.countOf(8));
        // Three of item 6 supply the ingredients; afterwards one item 8 exists and all three are
        // used up.
        GameData.storeItem(6, 3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.read());
        assertEquals(1, GameData.countOf(8));
        assertEquals(0, GameData.countOf(6));
        assertEquals(300, cMIDlet.canvas.menuMode);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, GameVars.gameState);

        Phone.walkTo(200, 140);
        Phone.walkTo(200, 126);
        Phone.tap(Phone.FIRE);
        Phone.talkThrough();
        Phone.frame();
        assertEquals("the smith", 17, GameVars.gameState);
        assertEquals(3, GameVars.secondMenuState);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.tap(Phone.SOFT_RIGHT);
    }

    @Test
    public void c_gearIsUpgradedLevelByLevelUpToTheMaximum() throws Exception {
        Phone.restart();
        GameData.money = 5000;
        GameData.storeItem(0, 1);
        Phone.tap(Phone.SOFT_RIGHT);
        while (GameCanvas.panelView.menuIndex != 4) Phone.tap(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(14, GameVars.gameState);
        assertEquals(4, cMIDlet.canvas.menuMode);
        Phone.press(Phone.FIRE);
        assertEquals("the level's preview", 40, cMIDlet.canvas.menuMode);
        for (int level = 1; level <= GameData.maxItemLevel; level++) {
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            assertTrue(Phone.read());
            assertEquals(level, GameData.itemValue(0, 0));
        }
        // The five costs 100 to 500 total 1500, leaving 3500, so this sum matches only a maximum
        // level of 5.
        assertEquals(5000 - 100 - 200 - 300 - 400 - 500, GameData.money);
        assertEquals("at the maximum, back to the list", 4, cMIDlet.canvas.menuMode);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.read());
        assertEquals("at the maximum it goes no further", GameData.maxItemLevel, GameData.itemValue(0, 0));
        assertEquals(4, cMIDlet.canvas.menuMode);
    }
}
