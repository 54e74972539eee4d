package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Runs the MIDlet in a headless MicroEmulator and plays it frame by frame, as its loop would
final class Phone {
    /**
     * These are passed to keyPressed and keyReleased as they stand.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Image screen;
    private static Graphics g;

    // Starts the MIDlet and takes the frames over from its loop
    static void start() throws Exception {
        // The emulator starts once per JVM, and later calls reuse the running MIDlet.
        if (cMIDlet.canvas == null) {
            new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "main.cMIDlet"});
                }
            }).start();
            while (cMIDlet.canvas == null || GameVars.tick == 0) Thread.sleep(10);
        }
        // paused holds the MIDlet's own loop, so frames come only from frame() from here on.
        GameVars.paused = true;
        Thread.sleep(300);
        // This is the off-screen 176 by 208 image that frames are painted into and pixels() reads.
        screen = Image.createImage(176, 208);
        g = screen.getGraphics();
    }

    static void frame() {
        GameCanvas.menuManager.update();
        cMIDlet.canvas.paintFrame(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    // Frames until the game is in the state, at most n
    static void until(int state, int n) {
        for (int i = 0; i < n && GameVars.gameState != state; i++) frame();
    }

    static void tap(int key) {
        cMIDlet.canvas.keyPressed(key);
        cMIDlet.canvas.keyReleased(key);
        // Two frames give the game time to act on the tap before the caller checks the result.
        frame();
        frame();
    }

    // Taps a key, then lets a box that it opens grow to its size
    static void press(int key) {
        tap(key);
        frames(6);
    }

    // Confirms the message box that an action leaves; false if there was none
    static boolean read() {
        boolean shown = GameCanvas.panelView.hasQueued;
        frames(6);
        tap(FIRE);
        // This is true only if a message was queued before and the confirm cleared it.
        return shown && !GameCanvas.panelView.hasQueued;
    }

    static void hold(int key, int n) {
        cMIDlet.canvas.keyPressed(key);
        frames(n);
        cMIDlet.canvas.keyReleased(key);
        frame();
    }

    static int[] pixels() {
        int[] px = new int[176 * 208];
        screen.getRGB(px, 0, 176, 0, 0, 176, 208);
        return px;
    }

    // Slides the title menu to an entry and opens it
    static void choose(int entry) {
        while (GameVars.menuSelection != entry) {
            tap(DOWN);
            frames(5);
        }
        tap(FIRE);
    }

    // From the title menu through the opening film and the level loading to play
    static void newGame() {
        choose(1);
        for (int i = 0; i < 20 && GameVars.gameState == 4; i++) {
            tap(FIRE);
            frames(20);
        }
        until(7, 200);
    }

    // Walks across, then up or down, to the spot (an even one: the hero takes 2 pixels a frame)
    static void walkTo(int x, int y) {
        // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels.
        walk((hero().x >> 8) < x ? RIGHT : LEFT, x, true);
        walk((hero().y >> 8) < y ? DOWN : UP, y, false);
    }

    private static void walk(int key, int to, boolean across) {
        cMIDlet.canvas.keyPressed(key);
        // Walking stops within 2 pixels of the target, after 300 frames, or once play ends, for
        // example when a map exit starts loading.
        for (int i = 0; i < 300 && GameVars.gameState == 7 && Math.abs(to - ((across ? hero().x : hero().y) >> 8)) > 2; i++) frame();
        cMIDlet.canvas.keyReleased(key);
        frame();
        frame();
    }

    // Confirms until the dialog and its messages are over
    static void talkThrough() {
        for (int i = 0; i < 40 && (GameCanvas.panelView.dialogActive || GameCanvas.panelView.hasQueued); i++) {
            tap(FIRE);
            frames(6);
        }
    }

    // A new game from wherever the game is
    static void restart() {
        // State 5 is the title menu. From any other state the game is sent there first.
        if (GameVars.gameState != 5) cMIDlet.canvas.enterMainMenu();
        frame();
        newGame();
    }

    static Sprite hero() {
        return GameVars.sprites[GameVars.heroIndex];
    }

    // From the start to the title menu, with the sound off
    static void toTitle() throws Exception {
        start();
        // Waits for state 8, where the right soft key turns the sound off, then for the title
        // menu.
        until(8, 200);
        tap(SOFT_RIGHT);
        until(5, 200);
    }
}
