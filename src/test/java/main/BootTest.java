/*
 * Boots the MIDlet through Phone and walks the start sequence: states 1, 6 and 8 in turn, with the
 * animations, images and menu text loaded by state 8. The left soft key at the sound question then
 * turns sound on and leads through state 4 to the title menu in state 5, with menu.mid playing,
 * and a DOWN tap moves the title cursor.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import unnamed.Music;

public class BootTest {

    @Test
    public void startsWithLogosLoadsAsksForSoundAndShowsTheTitleMenu() throws Exception {
        Phone.start();
        assertEquals(1, GameVars.gameState);
        // until stops as soon as the state is reached or after at most 100 frames, so the
        // assertion that follows is what catches a timeout.
        Phone.until(6, 100);
        assertEquals(6, GameVars.gameState);
        Phone.until(8, 100);
        assertEquals(8, GameVars.gameState);
        assertTrue(GameVars.animations[12].loaded);
        assertNotNull(GameCanvas.actorImages[36]);
        assertNotNull(GameCanvas.dialogImage);
        assertEquals(9, TextTable.mainMenu.length);

        Phone.tap(Phone.SOFT_LEFT);
        assertTrue(GameVars.soundOn);
        assertEquals(4, GameVars.gameState);
        Phone.until(5, 200);
        assertEquals(5, GameVars.gameState);
        assertEquals("menu.mid", GameCanvas.audio.track);
        assertTrue(Music.playing);

        int entry = GameVars.menuSelection;
        Phone.tap(Phone.DOWN);
        Phone.frames(5);
        // The nine title entries wrap round: from entry 3 the cursor goes to 3 % 9 + 1 = 4, and
        // from entry 9 to 9 % 9 + 1 = 1.
        assertEquals(entry % 9 + 1, GameVars.menuSelection);
    }
}
