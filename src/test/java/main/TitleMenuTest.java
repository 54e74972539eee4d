/*
 * Picks title entries by number and checks the state each screen opens in, and that each comes
 * back to state 5. It also covers the sound toggle, help scrolling and the exit confirmation.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import operator.MoreGames;
import org.junit.Test;
import unnamed.Music;

public class TitleMenuTest {

    @Test
    public void eachEntryOpensItsScreenAndComesBack() throws Exception {
        Phone.toTitle();

        Phone.choose(3);
        assertEquals(16, GameVars.gameState);
        Phone.frames(40);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.until(5, 60);
        assertEquals("skipping the help returns to the title", 5, GameVars.gameState);

        Phone.choose(4);
        assertEquals(16, GameVars.gameState);
        Phone.until(5, 1000);
        assertEquals("the about text ends by itself on the title", 5, GameVars.gameState);

        Phone.choose(5);
        // MoreGames.requested starts at -2 and keeps the id given to open, so -1 shows open was
        // called with -1. Because open returns false, the game stays on the title.
        assertEquals(-1, MoreGames.requested);
        assertEquals(5, GameVars.gameState);

        Phone.choose(6);
        assertEquals(11, GameVars.gameState);
        assertFalse("the sound question was answered no", GameVars.soundOn);
        Phone.tap(Phone.FIRE);
        assertTrue(GameVars.soundOn);
        assertTrue(Music.playing);
        Phone.tap(Phone.FIRE);
        assertFalse(GameVars.soundOn);
        assertFalse(Music.playing);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(5, GameVars.gameState);

        // Two visits check that the help pages draw and scroll again after being scrolled and
        // left.
        for (int visit = 0; visit < 2; visit++) {
            Phone.choose(7);
            assertEquals(11, GameVars.gameState);
            Phone.frame();
            int[] first = Phone.pixels();
            assertEquals("the help pages are drawn", 866139, first[100 * 176 + 1] & 0xFFFFFF);
            Phone.hold(Phone.DOWN, 6);
            // Any difference anywhere in the buffer after holding DOWN counts as a scroll.
            assertFalse("the help pages scroll down", Arrays.equals(first, Phone.pixels()));
            Phone.frames(2);
            Phone.tap(Phone.SOFT_RIGHT);
            assertEquals(5, GameVars.gameState);
        }

        Phone.choose(9);
        assertTrue(GameCanvas.menuManager.isShowing());
        Phone.tap(Phone.SOFT_RIGHT);
        assertFalse(GameCanvas.menuManager.isShowing());
        assertEquals(5, GameVars.gameState);
        Phone.choose(9);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(0, GameVars.gameState);
        // The sleep gives the game's loop time to end before Music.playing is checked.
        Thread.sleep(300);
        assertFalse("the loop has ended and stopped the music", Music.playing);
    }
}
