/*
 * Holds the static state that the canvas, menu and scene code read and write, and adapts the
 * platform's Canvas callbacks to it. Painting and the Runnable thread are handed to the abstract
 * paintFrame and runLoop; key presses and repeats OR a mask from GameCanvas.keyToMask into
 * keyState, a release only raises resetKeys, and losing or regaining the screen pauses or resumes
 * the game.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The canvas plumbing and the state that GameCanvas, MenuScreen and SpriteScene share
abstract class GameVars extends Canvas implements Runnable {
    // game flow
    static int gameState;
    static int previousState;
    static int nextState;
    static int tick;
    static boolean paused;
    static boolean interrupted;
    static boolean exitToMenu;
    static boolean autoPlay;
    static int menuSelection = 1;
    static int secondMenuState;
    static boolean soundOn;
    static long frameStart;
    static int sceneCounter;
    static int sceneTick;
    static boolean sceneLoading;
    static boolean sceneReady;
    static int levelId;
    static int currentMap;
    static short[] itemList;
    static Graphics graphics;

    // keys
    static int keyState;
    static int keyPressed;
    static int keyPrevious;
    static int keyReleased;
    static int resetKeys;
    static int inputDelay;

    // animations and sprites
    static AnimData[] animations;
    static AnimData dialogAnim;
    static int[] sceneAnims;
    static int sceneAnimStride;
    static int[] spriteData;
    static int dataStride;
    static int spriteCount;
    static int[] spriteBase;
    static int[][] spritePos;
    static Sprite[] sprites;
    static Sprite[] pool;
    static short[] slotOwner;
    static boolean[] slotUsed;
    static Sprite focusSprite = new Sprite();
    static Sprite lastSprite;
    static int heroIndex;
    static int focusIndex;
    static boolean focusLocked;
    static int triggerId;
    static int[][] eventTable;
    static int messageFlag;
    static boolean borderMode;

    // camera
    static int cameraX;
    static int cameraY;
    static int lastCameraX;
    static int lastCameraY;
    static int minCameraX;
    static int maxCameraX;
    static int minCameraY;
    static int maxCameraY;
    static boolean cameraChanged;
    static int shakeCountX;
    static int shakeCountY;
    static int shakeAmp;

    GameVars() {
        // Full-screen mode gives the game the whole display, without the platform's title and
        // softkey areas.
        setFullScreenMode(true);
    }

    public abstract void paintFrame(Graphics g);

    public abstract void runLoop();

    protected void paint(Graphics g) {
        paintFrame(g);
    }

    public void run() {
        runLoop();
    }

    protected void keyPressed(int keyCode) {
        // Bits accumulate, so holding two keys leaves both masks set.
        keyState |= GameCanvas.keyToMask(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        // A repeat ORs the same mask again, so a held key stays set.
        keyState |= GameCanvas.keyToMask(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // No bit of keyState is cleared here; only resetKeys is raised to 1.
        resetKeys = 1;
    }

    protected void hideNotify() {
        // The platform calls this when the canvas is hidden, such as by an incoming call.
        GameCanvas.pauseGame();
    }

    protected void showNotify() {
        GameCanvas.resumeGame();
    }
}
