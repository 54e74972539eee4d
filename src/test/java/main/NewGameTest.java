/*
 * Starts a new game and checks play: the hero walks, the camera follows, and both stop at the
 * map's edges. It then checks the sprite pool against a hand-built map and sprite table, and
 * loading a level and a map from their files.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.Effects;
import unnamed.MapRenderer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @Test
    public void a_newGameGoesThroughTheFilmAndLoadingToPlayWhereTheHeroWalksAndTheCameraFollows() throws Exception {
        Phone.toTitle();
        Phone.choose(1);
        assertEquals(4, GameVars.gameState);
        // newGame continues from state 4, the film, through loading to play, state 7.
        Phone.newGame();
        assertEquals(7, GameVars.gameState);
        assertEquals(GameData.startMap, GameVars.currentMap);
        assertTrue(Phone.hero() instanceof Hero);
        assertTrue("the map's title shows on arrival", GameCanvas.panelView.hintTimer > 0);
        assertEquals(80, GameData.maxHp(0));
        assertEquals(GameData.maxHp(0), GameData.hp(0));

        // Sprite coordinates are in 1/256 pixel units, which is why the test shifts them by 8
        // elsewhere; here only their direction of change matters.
        int x = Phone.hero().x, y = Phone.hero().y, cameraX = GameVars.cameraX;
        Phone.hold(Phone.RIGHT, 30);
        assertTrue(Phone.hero().x > x);
        assertEquals(y, Phone.hero().y);
        assertTrue(GameVars.cameraX > cameraX);

        Phone.hold(Phone.LEFT, 120);
        Phone.hold(Phone.UP, 120);
        Phone.frames(30);
        // The hero stops with the left edge of its bounds on pixel 0, so x in pixels equals
        // -bounds[0].
        assertEquals("the hero stops at the map's edge", -Phone.hero().bounds[0], Phone.hero().x >> 8);
        assertEquals(0, GameVars.cameraX);
        assertEquals(0, GameVars.cameraY);
        Phone.hold(Phone.RIGHT, 120);
        Phone.hold(Phone.DOWN, 120);
        Phone.frames(30);
        // The camera's largest x is the map's pixel width minus the 176-pixel screen; with
        // 16-pixel tiles, a map of 20 columns would give 320 - 176 = 144.
        assertEquals(Effects.getMapWidth() - 176, GameVars.cameraX);
        assertEquals(Effects.getMapHeight() - 208, GameVars.cameraY);
    }

    @Test
    public void b_spritesOffScreenGoBackToThePoolAndComeBackWhenNear() throws Exception {
        Phone.toTitle();
        // A map of 100 by 20 tiles is 1600 by 320 pixels, wide enough for one sprite at x 100 near
        // the camera and one at x 1500 far from it.
        MapRenderer.columns = 100;
        MapRenderer.rows = 20;
        MapRenderer.cells = new byte[100 * 20];
        GameVars.dataStride = Sprite.STRIDE;
        GameVars.spriteData = new int[]{
                88, 104, 80, 1, 1, 0, 0, 88, 104, 41, 0, 1, 0, 0,
                100, 104, 0, 4, 0, 5, 0, 100, 104, 50, 0, 1, 0, 0,
                1500, 104, 0, 4, 0, 5, 0, 1500, 104, 50, 0, 1, 0, 0};
        SpriteScene.initSprites(GameVars.spriteData.length);
        GameVars.cameraX = GameVars.cameraY = 0;
        GameCanvas.spriteManager.updateScene();
        assertNotNull(GameVars.sprites[1]);
        assertNull(GameVars.sprites[2]);

        // Three rounds check that the same pool slots keep being reused.
        for (int round = 0; round < 3; round++) {
            // maxCameraX is raised as well so that the camera is allowed to stand at 1400, where
            // only the far sprite is in range.
            GameVars.maxCameraX = GameVars.cameraX = 1400;
            // Moving the camera frees the near sprite and builds the far one at its recorded x,
            // and moving back does the reverse.
            GameCanvas.spriteManager.manageSprites();
            assertNull(GameVars.sprites[1]);
            assertNotNull(GameVars.sprites[2]);
            assertEquals(1500, GameVars.sprites[2].x >> 8);
            GameVars.cameraX = 0;
            GameCanvas.spriteManager.manageSprites();
            assertNotNull(GameVars.sprites[1]);
            assertNull(GameVars.sprites[2]);
        }
        SpriteScene.releaseInactive();
        assertNull(GameVars.sprites[1]);
        assertNotNull("the hero, built at level load, stays", GameVars.sprites[0]);
        // After releaseInactive, every pool slot has to be free again.
        for (int slot = 0; slot < GameVars.spriteCount; slot++) assertTrue("no pool slot is lost", !GameVars.slotUsed[slot]);
    }

    @Test
    public void c_aLevelFileGivesOneRecordASpriteAndTheAnimsItUses() throws Exception {
        Phone.toTitle();
        // Level 3 has 12 records of Sprite.STRIDE ints; the test checks fields 2, 7 and 9 of
        // record 0, whose type is the hero.
        StatusPanel.loadLevel(3);
        assertEquals(Sprite.STRIDE, GameVars.dataStride);
        assertEquals(12 * Sprite.STRIDE, GameVars.spriteData.length);
        assertEquals(80, GameVars.spriteData[2]);
        assertEquals(40, GameVars.spriteData[7]);
        assertEquals(Sprite.HERO, GameVars.spriteData[9]);
        assertEquals(3, GameVars.sceneAnims.length);
        assertEquals(12, GameCanvas.statusPanel.lastSprite);
        // Map 002 is expected to be 20 columns wide with one event.
        StatusPanel.loadMap("002");
        assertEquals(20, MapRenderer.columns);
        assertEquals(2, GameVars.currentMap);
        assertEquals(1, GameVars.eventTable.length);
    }
}
