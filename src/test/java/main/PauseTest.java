/*
 * Plays the pause menu from play: the sound toggle, the help pages, the help, returning to play
 * with the level's music and the quit question. The mall is then used with Billing refusing
 * payment, and once, briefly, with payment accepted. The last test hides the game through the
 * MIDlet and resumes it with a key.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import operator.Billing;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.Music;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    // Moves the pause menu's (or the mall's) cursor to an entry and opens it
    private static void pick(int entry) {
        while (GameCanvas.panelView.getAbsoluteIndex() != entry) Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
    }

    /**
     * A status above 1 counts as open, so this counts the hero's open meridians.
     */
    private static int openMeridians() {
        int open = 0;
        for (int i = 0; i < GameData.meridianCount(0); i++) if (GameData.skillStatus(0, i) > 1) open++;
        return open;
    }

    @Test
    public void a_theLeftSoftKeyPausesAndEachEntryOfThePauseMenuWorks() throws Exception {
        Phone.toTitle();
        Phone.newGame();
        // Sound is forced on so that pausing can be seen to stop the music.
        GameVars.soundOn = true;
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(9, GameVars.gameState);
        assertFalse("the music stops in the pause menu", Music.playing);

        // Entry 4 toggles the sound, and after a frame its label reads text 131.
        pick(4);
        assertFalse(GameVars.soundOn);
        Phone.frame();
        assertEquals(TextTable.text[131], TextTable.pauseMenu[4]);

        pick(5);
        assertEquals(11, GameVars.gameState);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals("the help pages return to the pause menu", 9, GameVars.gameState);

        pick(3);
        assertEquals(16, GameVars.gameState);
        Phone.frames(40);
        Phone.tap(Phone.SOFT_RIGHT);
        // Up to 60 frames are allowed for the help to come back to the pause menu.
        Phone.until(9, 60);
        assertEquals("the help returns to the pause menu", 9, GameVars.gameState);

        // Toggling again turns the sound back on, so leaving the pause menu restarts the level's
        // track.
        pick(4);
        assertTrue(GameVars.soundOn);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(7, GameVars.gameState);
        assertEquals("back in play, the level's music", "gate.mid", GameCanvas.audio.track);
        assertTrue(Music.playing);

        Phone.tap(Phone.SOFT_LEFT);
        // Entry 6 asks before quitting: SOFT_RIGHT declines and SOFT_LEFT goes to the title menu,
        // state 5.
        pick(6);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals("no, and the pause menu stays", 9, GameVars.gameState);
        pick(6);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(5, GameVars.gameState);
    }

    @Test
    public void b_aPurchaseFromTheMallComesBackUnpaidAndChangesNothing() throws Exception {
        Phone.restart();
        Phone.tap(Phone.SOFT_LEFT);
        pick(0);
        assertEquals("the mall", 20, GameVars.gameState);
        pick(0);
        assertEquals(86, GameVars.gameState);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(87, GameVars.gameState);
        // Billing hasn't reported a payment, so after the purchase screen no meridian is open.
        assertEquals(0, openMeridians());
        Phone.tap(Phone.FIRE);
        assertEquals(20, GameVars.gameState);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(9, GameVars.gameState);

        pick(1);
        assertEquals(86, GameVars.gameState);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals("declined, back to the pause menu", 9, GameVars.gameState);

        // Payment is accepted only for the SOFT_LEFT and switched off again at once, so the FIRE
        // and any later test see it unpaid.
        Billing.setPaid(true);
        pick(1);
        Phone.tap(Phone.SOFT_LEFT);
        Billing.setPaid(false);
        Phone.tap(Phone.FIRE);
        // The paid purchase opens all 13 meridians.
        assertEquals(13, openMeridians());
        pick(1);
        // With nothing left to buy, entry 1 stays in the pause menu and queues a message instead.
        assertEquals("all open: nothing more to buy", 9, GameVars.gameState);
        assertTrue(GameCanvas.panelView.hasQueued);
    }

    @Test
    public void c_hidingTheGamePausesItAndAnyKeyResumesPlayAndMusic() throws Exception {
        Phone.restart();
        GameVars.soundOn = true;
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.SOFT_RIGHT);
        assertTrue(Music.playing);
        // Hiding the game sets both paused and interrupted and stops the music.
        cMIDlet.midlet.pauseApp();
        assertTrue(GameVars.paused);
        assertTrue(GameVars.interrupted);
        assertFalse(Music.playing);
        cMIDlet.midlet.startApp();
        assertFalse(GameVars.paused);
        // startApp cleared paused; setting it again hands the frames back to Phone, as start does.
        GameVars.paused = true;
        Thread.sleep(200);
        Phone.frame();
        // Index 104 * 176 + 88 = 18392 is the screen's centre, row 104 and column 88.
        int centre = Phone.pixels()[104 * 176 + 88] & 0xFFFFFF;
        assertEquals("the 游戏暂停 screen's rule", 0xFFFFFF, centre);
        // Any key clears interrupted and returns to play with the music.
        Phone.tap(Phone.DOWN);
        assertFalse(GameVars.interrupted);
        assertEquals(7, GameVars.gameState);
        assertTrue(Music.playing);
        int y = Phone.hero().y;
        // A second DOWN has to move the hero, showing that play really goes on.
        Phone.tap(Phone.DOWN);
        assertTrue("play goes on", Phone.hero().y > y);
    }
}
