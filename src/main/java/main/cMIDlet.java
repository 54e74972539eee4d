package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the game canvas full screen and runs its loop; paused and started again, the game pauses and goes on
public class cMIDlet extends MIDlet {
    static cMIDlet midlet;
    static GameCanvas canvas;

    public cMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        // startApp runs again after pauseApp; only the first call makes the canvas and its thread.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            GameCanvas.resumeGame();
        }
    }

    // The phone interrupts the game: it pauses, as hideNotify does
    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        // Ends the MIDlet whether or not the exit is unconditional.
        notifyDestroyed();
    }
}
