/*
 * Plays the opening map's fight with the bandit in sprite slot 5: a blow in the wrong direction
 * misses, and three hits beat it for experience and a kill. The bandit's blows then bring the hero
 * to 0 hp, and both keys of the game-over screen are checked. The last test checks the damage,
 * hurt and level-up rules on GameData alone.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    private static Sprite bandit() {
        return GameVars.sprites[5];
    }

    @Test
    public void a_fireStrikesTheBanditInFrontUntilItIsBeatenForItsExperience() throws Exception {
        Phone.toTitle();
        Phone.newGame();
        Phone.walkTo(200, 180);
        Phone.walkTo(200, 210);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        // The hero faces UP, away from the bandit below, so its hp stays at the full 30.
        assertEquals("a blow the wrong way hits nothing", 30, bandit().hp);
        Phone.frames(12);
        Phone.tap(Phone.DOWN);
        int hits = 0;
        // The loop stops once flags[3] goes false, i.e. when the bandit has left the map, or after
        // 10 blows. A hit is counted each time hp falls below 30 - 11 * hits: below 30, then 19,
        // then 8, matching the 11 that damage(13, 2) gives in test c.
        for (int i = 0; i < 10 && bandit().flags[3]; i++) {
            Phone.tap(Phone.FIRE);
            if (bandit().hp < 30 - 11 * hits) assertEquals("each hit counts", ++hits, GameCanvas.panelView.hitCount);
            Phone.frames(12);
        }
        assertEquals(3, hits);
        assertFalse("the beaten bandit leaves the map", bandit().flags[3]);
        assertEquals(60, GameData.exp(0));
        assertEquals(1, SaveSlots.kills);
        // The hit counter clears after wall-clock time, not after a number of frames, so the test
        // sleeps a little over two seconds.
        Thread.sleep(2100);
        Phone.frame();
        assertEquals("the counter clears after a while without hits", 0, GameCanvas.panelView.hitCount);
    }

    @Test
    public void b_theBanditsBlowsTakeTheHeroDownToTheGameOverScreenWhoseKeysWork() throws Exception {
        // Round 0 takes the left soft key from the game-over screen to the title menu, state 5,
        // and round 1 takes the right soft key to the slot screen, state 18.
        for (int ending = 0; ending < 2; ending++) {
            Phone.restart();
            Phone.walkTo(200, 210);
            int hp = GameData.hp(0);
            Phone.frames(60);
            assertTrue(GameData.hp(0) < hp);
            // Up to 1000 frames are allowed for the bandit's blows to finish the hero.
            Phone.until(9, 1000);
            assertEquals(0, GameData.hp(0));
            assertTrue(GameCanvas.gameOver);
            Phone.tap(ending == 0 ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT);
            assertEquals(ending == 0 ? 5 : 18, GameVars.gameState);
        }
    }

    @Test
    public void c_damageLevelsAndHp() throws Exception {
        GameData.reset();
        assertEquals(11, GameData.damage(13, 2));
        // However weak the attack, damage is at least 1.
        assertEquals("a blow always hurts a little", 1, GameData.damage(3, 50));
        assertFalse(GameData.hurt(10));
        assertEquals(70, GameData.hp(0));
        assertFalse(GameData.hurt(10));
        assertEquals("a second blow at once does nothing", 70, GameData.hp(0));
        // Twenty timer updates let the short protection after the last hit run out; without them
        // the blow below would be ignored.
        for (int i = 0; i < 20; i++) GameData.updateTimers();
        // hurt returns true only when the blow takes hp to 0, and hp is clamped there.
        assertTrue(GameData.hurt(1000));
        assertEquals("hp never falls below 0", 0, GameData.hp(0));

        GameData.reset();
        // Thirty experience over the limit gives level 2, and the 30 carry over into the new
        // level.
        GameData.addExp(0, GameData.expMax(0) + 30);
        assertEquals(2, GameData.level(0));
        assertEquals(30, GameData.exp(0));
        assertEquals(100, GameData.maxHp(0));
        assertEquals(16, GameData.attack(0));
        assertEquals(GameData.maxHp(0), GameData.hp(0));
    }
}
