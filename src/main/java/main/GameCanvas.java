/*
 * Drives the whole game on one canvas. runLoop paces frames at about 70 ms, lets menuManager
 * update and forces a synchronous repaint. paintFrame then turns raw key bits into this frame's
 * presses and dispatches on gameState to draw and handle one screen. Screens hand control to each
 * other only by writing gameState, and their inner steps live in subState, secondMenuState,
 * menuMode, loadPhase and filmStep, so a screen usually draws before its input changes the state
 * and the change shows on the next frame. Startup shows two logos, then a stepped loader fills
 * text, data, animations and persistent actor images, then a sound prompt and an opening film lead
 * to the main menu. Entering a level runs a second stepped loader that frees the old scene, loads
 * the map and level, and fetches only the actor images the level's animations use; the key helpers
 * share keyPressed, keyPrevious and lockMask throughout.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import unnamed.AudioPlayer;
import unnamed.Canvas2D;
import unnamed.Font;
import unnamed.Keys;
import unnamed.MapRenderer;
import unnamed.Music;
import unnamed.ResourceLoader;
import unnamed.TextDraw;

public final class GameCanvas extends GameVars 
{   
  /**
   * Static so that static helpers such as pauseGame and keyToMask can reach them; the constructor
   * sets these shared helpers, and a second GameCanvas would replace them.
   */
  static MenuManager menuManager;
  
  static AudioPlayer audio;
  
  static SpriteScene spriteManager;
  
  static StatusPanel statusPanel;
  
  static MenuScreen panelView;
  
  /**
   * Loaded in the constructor because updateStartupLoading draws it on its very first frame,
   * before any other asset is loaded.
   */
  private Image loadingImage;
  
  Image nameBackground;
  
  private Image menuBackground;
  
  Image iconImage;
  
  Image filmImage;
  
  /**
   * Indexed by actor image id and sized from GameData.imageCount when animations load. A null slot
   * means that image is not in memory: loadAnimActors and the loaders fill slots, and
   * unloadAnimActors clears them.
   */
  static Image[] actorImages;
  
  static Image moneyNumImage;
  
  static Image speedKeyImage;
  
  static Image labelImage;
  
  /**
   * Filled at startup from hitnum1.png through hitnum5.png, one file per element.
   */
  static Image[] hitNumImages = new Image[5];
  
  /**
   * Holds num1.png only; the startup loop runs over the array length.
   */
  static Image[] numImages = new Image[1];
  
  /**
   * Holds line1.png and line2.png, loaded at startup progress 25.
   */
  static Image[] lineImages = new Image[2];
  
  static Image pointImage;
  
  /**
   * Strip the main menu cuts its entries from: normal entries are 15-pixel rows at x 107, the
   * highlighted entry an 18-pixel row at x 0. enterMainMenu loads it and releaseResources drops
   * it.
   */
  private static Image splashImage;
  
  static Image dialogImage;
  
  static Image listIconImage;
  
  static Image npcIconImage;
  
  static Image bossBloodImage;
  
  /**
   * Inner step shared by two screens: the main menu (0 idle, 1 scrolling to the previous entry, 2
   * to the next) and the save menu (0 slot choice, 1 to 7 lists and confirmations). The logo
   * screen and openSaveMenu set it to 0 before handing over.
   */
  private static int subState;
  
  /**
   * Zero means no lock. When positive, isLocked rejects any key word that shares no bit with it,
   * and hitKey swaps it for 1048576, a bit no key maps to, after the first accepted key. So only
   * one key gets through until setLockMask runs again; masks of -1 still pass because they overlap
   * every bit.
   */
  static int lockMask = 0;
  
  /**
   * Frames per second of the last loop pass, drawn only in debug mode.
   */
  private long frameTime;
  
  /**
   * Ascending, duplicate-free actor image ids referenced by the current level's animations; built
   * by collectUsedActors and loaded in batches by loadActorBatch.
   */
  private static int[] usedActorIds;
  
  // 0 marks actor images that stay loaded between scenes
  private static int[] actorFlags = new int[] {
    -1, -1, 0, 0, -1, 0, -1, 0, -1, 0,
    -1, 0, -1, -1, 0, -1, 0, 0, -1, 0,
    -1, -1, 0, -1, -1, -1, -1, -1, -1, 0,
    -1, -1, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, -1, -1, -1, -1,
    -1, -1, 0, 0, -1, -1, 0, 0, -1, -1,
    -1, -1, -1, 0, -1, 0, 0, -1, -1, 0,
    -1, -1, 0, -1, -1, -1, 0, 0, 0, 0,
    0, 0, -1, -1, -1, -1, -1, -1, -1, 0,
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
  };
  
  /**
   * Step of updateLoading: 0 starts the fade-out, 1 waits for it, 2 runs the stepped loading with
   * a progress bar, 3 sets up the scene, 4 fades in. It returns to 0 when the level is shown.
   */
  private int loadPhase;
  
  /**
   * Advanced once per level load and wrapped by the tip count, so each load shows the next tip.
   */
  private int tipIndex = 0;
  
  /**
   * Makes the starting gate read from gate.bin apply only to the first level load of the session.
   */
  private boolean gateLoaded = false;
  
  /**
   * Step of the shop screen (gameState 14). drawSubMenu and handleSubMenu read the same values,
   * laid out as a ladder from 1-4 through 10-40 and 100-400 to 1000-3000.
   */
  int menuMode;
  
  int shopQuantity;
  
  static boolean pendingReset = false;
  
  /**
   * Dialog line the current film shows. drawWaitDialog draws it, and film steps swap in the next
   * line when the current one finishes.
   */
  private String pendingText;
  
  private static int filmId = 0;
  
  /**
   * Step within the current film; filmId picks the film, enterFilm sets it, and resetFilm clears
   * all film fields together.
   */
  static int filmStep = 0;
  
  /**
   * Frame counter for fades and frame cycles inside a film step; most steps set it back to 0 when
   * they advance.
   */
  private static int animTick = 0;
  
  /**
   * Pixels a film picture has slid so far; it grows by 2 a frame up to a limit set by each step.
   */
  private static int slideOffset = 0;
  
  /**
   * Save slot highlighted in the save menu, 0 to 2; it keeps its value between visits.
   */
  static int selectedSlot = 0;
  
  /**
   * True when the save menu was opened to load a game or start one on an empty slot, false when it
   * was opened to save.
   */
  private boolean loadMode = false;
  
  /**
   * Switches gameState 9 from the pause menu to the game-over prompt.
   */
  static boolean gameOver;
  
  /**
   * Set by the pause menu's last entry; gameState 9 then asks whether to leave for the main menu
   * instead of drawing the menu.
   */
  private boolean confirmPending = false;
  
  /**
   * Percent counter for both loaders: updateLoading steps it by 4 and updateStartupLoading by 5.
   * Each case of their switches therefore runs on exactly one frame.
   */
  private int loadProgress;
  
  /**
   * False after enterMainMenu and true after a level load. It tells the pages of gameState 11
   * whether back goes to the main menu or to the pause menu.
   */
  private boolean canReturn;
  
  /**
   * Page that gameState 11 shows: 2 the sound toggle, 3 help, 4 about.
   */
  private byte pendingMenuType;
  
  private int loadLimit = -5;
  
  private Image logoSmall;
  
  private Image logoColor;
  
  /**
   * Row offsets into the splash strip for the main menu's nine entries, indexed by menuSelection -
   * 1, all wrapping. Row 0 holds the next entry, row 1 the previous, row 2 the one two before and
   * row 3 the one two after. For selection 3, row 0 gives 3 (entry 4) and row 1 gives 1 (entry 2).
   */
  private byte[][] neighbours = 
  {
    {1, 2, 3, 4, 5, 6, 7, 8, 0},
    {8, 0, 1, 2, 3, 4, 5, 6, 7},
    {7, 8, 0, 1, 2, 3, 4, 5, 6},
    {2, 3, 4, 5, 6, 7, 8, 0, 1}
  };
  
  /**
   * Creates the shared screen helpers, loads the font and both logos, starts the first sound file
   * and puts the canvas in logo state 1. runLoop must then be called to produce frames.
   */
  public GameCanvas() 
  {
    menuManager = new MenuManager();
    audio = new AudioPlayer();
    spriteManager = new SpriteScene();
    statusPanel = new StatusPanel();
    panelView = new MenuScreen(this);
    // Must come before any text is measured, since the logo and loader screens call Font from
    // their first frames.
    Font.load("/data/font.bin");
    audio.play(panelView.soundFiles[0], true, 1);
    logoSmall = ResourceLoader.loadImage("/logo_s.png");
    logoColor = ResourceLoader.loadImage("/logo_c.png");
    loadingImage = ResourceLoader.loadImage("/UI/loading.png");
    gameState = 1;
  }
  
  /**
   * Clears input so no key stays down, stops sound and sets paused, which makes runLoop skip
   * updates and painting. interrupted is set only when menuManager allows it and the game is
   * running (gameState above 0), and it makes paintFrame show the resume screen.
   */
  public static void pauseGame() 
  {
    clearInputs(0);    
    MenuScreen.stopTrack(-1);
    if (Music.playing)        Music.pause(true);
    if (menuManager.canInterrupt() && gameState > 0)     interrupted = true;    
    paused = true;        
  }
  
  /**
   * Only clears paused. The interrupted screen stays up until keyToMask sees the next key.
   */
  public static void resumeGame() 
  {
    paused = false;
  }
  
  /**
   * Drops every key word so a press that closed one screen is not seen again by the next. It also
   * sets inputDelay, which runLoop counts down once per unpaused frame.
   */
  public static void clearInputs(int delay) 
  {
    inputDelay = delay;
    keyPrevious = 0;
    keyPressed = 0;
    keyState = 0;
    keyReleased = 0;
  }
    
  /**
   * A positive value limits input to keys that overlap it until one is accepted; 0 removes the
   * limit.
   */
  public static void setLockMask(int lockMask)
  {
    GameCanvas.lockMask = lockMask;
  }
    
  /**
   * Maps a device key code to this game's key bits. While the interrupted screen is up, the first
   * key only resumes sound and music and returns 0, so that press does nothing else. Number keys
   * 48 to 57 (MIDP KEY_NUM0 to KEY_NUM9) give bits 1 to 512, one per digit. Each direction code
   * gives its own high bit plus the bit of the number key in that position: 1028, the mask tryUp
   * tests, is 1024 plus key 2's bit 4, so key 2 alone also counts.
   */
  public static int keyToMask(int key) 
  {
    if (interrupted) 
    {
      interrupted = false;
      if (soundOn) audio.resume(audio.track, audio.looping, 1);      
      panelView.restoreMusic();
      return 0;
    } 
    switch (key) 
    {
      // 65536 and 32768 carry no number-key bit. Most screens treat 65536 as back and accept 32768
      // together with fire as confirm, as in 49184 = 32768 + 16384 + 32.
      case -22: case -7: case 22:   return 65536;
      case -21: case -6: case 21:   return 32768;
      // 16416 is 16384 plus key 5's bit 32; tryFire and isFireHeld test this mask.
      case -5: case 20:             return 16416;
      case -4: case 5:              return 8256;
      case -3: case 2:              return 4112;
      case -2: case 6:              return 2304;
      case -1: case 1:              return 1028;
      case 35: case 106:            return 524288;
      case 42: case 117:            return 262144;
      case 48: case 109:            return 1;
      case 49: case 114:            return 2;
      case 50: case 116:            return 4;
      case 51: case 121:            return 8;
      case 52: case 102:            return 16;
      case 53: case 103:            return 32;
      case 54: case 104:            return 64;
      case 55: case 118:            return 128;
      case 56: case 98:             return 256;
      case 57: case 110:            return 512;
      default: return 0;
    }
  }
    
  /**
   * Tests one mask against a key word and, on a hit, applies the side effects every accepted press
   * shares. A positive lockMask becomes 1048576 so no further key passes, and the click (track 5)
   * plays in the menu states listed. A mask of -1 matches any set bit.
   */
  private static boolean hitKey(int keyStatus, int keyCode) 
  {
    if ((keyStatus & keyCode) != 0) 
    {
      if (lockMask > 0) 
        lockMask = 1048576;
      // These are the menu-like screens. In play (7), while loading and during films an accepted
      // key plays no click.
      if (gameState == 5 || gameState == 8 || gameState == 9 ||
              gameState == 11 || gameState == 14 || gameState == 17 ||
              gameState == 18 || gameState == 20 || gameState == 21) 
      {
        panelView.playTrack(5);
      }
      
      return true;
    }
    return false;
  }
  
  /**
   * True on the frame a key in keyMask goes down, unless the lock filters it. Example: with
   * lockMask 16416, wasPressed(65536) is false and wasPressed(16416) is true once. After that the
   * lock is 1048576 and blocks both.
   */
  public static boolean wasPressed(int keyMask) 
  {
    if (isLocked(keyMask)) return false;
    return hitKey(keyPressed, keyMask);
  }
  
  /**
   * Reads keyPressed, so despite the name it is true only on the frame a key goes down. Unlike
   * wasPressed it ignores the lock and plays no click.
   */
  public static boolean isHeld(int keyMask) 
  {
    return (keyPressed & keyMask) != 0;
  }
    
  /**
   * Pattern of the try* family: no key counts while a dialog is open or autoPlay runs. justPressed
   * true reads keyPressed, the keys that went down this frame. False reads keyPrevious, which
   * paintFrame has already set to the full held state, so the test repeats every frame the key is
   * held. The lock is checked against the whole key word.
   */
  static boolean tryFire(boolean justPressed) 
  {
    if (panelView.dialogActive || autoPlay) return false;
    if (isLocked(justPressed ? keyPressed : keyPrevious)) return false;
    return hitKey(justPressed ? keyPressed : keyPrevious, 16416);
  }
  
  static boolean tryDown(boolean justPressed)
  {
    if (panelView.dialogActive || autoPlay) return false;
    if (isLocked(justPressed ? keyPressed : keyPrevious)) return false;
    return hitKey(justPressed ? keyPressed : keyPrevious, 2304);
  }
  
  static boolean tryUp(boolean justPressed)
  {
    if (panelView.dialogActive || autoPlay) return false;
    if (isLocked(justPressed ? keyPressed : keyPrevious)) return false;
    return hitKey(justPressed ? keyPressed : keyPrevious, 1028);
  }
    
  static boolean tryLeft(boolean justPressed)
  {
    if (panelView.dialogActive || autoPlay) return false;
    if (isLocked(justPressed ? keyPressed : keyPrevious)) return false;
    return hitKey(justPressed ? keyPressed : keyPrevious, 4112);
  }
    
  static boolean tryRight(boolean justPressed)
  {
    if (panelView.dialogActive || autoPlay) return false;
    if (isLocked(justPressed ? keyPressed : keyPrevious)) return false;
    return hitKey(justPressed ? keyPressed : keyPrevious, 8256);
  }
    
  /**
   * Reads only keys that went down this frame; 2 is key 1's bit from keyToMask.
   */
  static boolean tryKey1(boolean justPressed) 
  {
    if (panelView.dialogActive || autoPlay) return false;
    if (isLocked(keyPressed)) return false;
    return hitKey(keyPressed, 2);
  }
    
  /**
   * 8 is key 3's bit from keyToMask, tested on new presses only.
   */
  static boolean tryKey3(boolean justPressed) 
  {
    if (panelView.dialogActive || autoPlay) return false;
    if (isLocked(keyPressed)) return false;
    return hitKey(keyPressed, 8);
  }
  
  /**
   * 128 is key 7's bit from keyToMask, tested on new presses only.
   */
  static boolean tryKey7(boolean justPressed)
  {
    if (panelView.dialogActive || autoPlay) return false;
    if (isLocked(keyPressed)) return false;
    return hitKey(keyPressed, 128);
  }
    
  /**
   * 512 is key 9's bit from keyToMask, tested on new presses only.
   */
  static boolean tryKey9(boolean justPressed)
  {
    if (panelView.dialogActive || autoPlay) return false;
    if (isLocked(keyPressed)) return false;
    return hitKey(keyPressed, 512);
  }
    
  /**
   * Mask -1 overlaps every bit, so any new key press counts. The lock check fails only when no
   * pressed key overlaps lockMask.
   */
  static boolean tryAny(boolean justPressed)
  {
    if (panelView.dialogActive || autoPlay) return false;
    if (isLocked(keyPressed)) return false;
    return hitKey(keyPressed, -1);
  }
    
  /**
   * Plain bit test on keys that went down this frame: unlike tryFire there is no dialog, autoPlay,
   * lock or click handling.
   */
  static boolean isFireHeld(boolean justPressed) 
  {
    return (keyPressed & 0x4020) != 0;
  }
  
  /**
   * With justPressed false this reads the held state, so it stays true for as long as a down key
   * is held.
   */
  static boolean isDownHeld(boolean justPressed) 
  {
    return ((justPressed ? keyPressed : keyPrevious) & 0x900) != 0;
  }
    
  static boolean isUpHeld(boolean justPressed)
  {
    return ((justPressed ? keyPressed : keyPrevious) & 0x404) != 0;
  }
    
  static boolean isLeftHeld(boolean justPressed) 
  {
    return (keyPressed & 0x1010) != 0;
  }
    
  static boolean isRightHeld(boolean justPressed) 
  {
    return (keyPressed & 0x2040) != 0;
  }
    
  static boolean isKey7Held(boolean justPressed) 
  {
    return (keyPressed & 0x80) != 0;
  }
    
  static boolean isKey9Held(boolean justPressed) 
  {
    return (keyPressed & 0x200) != 0;
  }
  
  static boolean isKey0Held(boolean justPressed) 
  {
    return (keyPressed & 1) != 0;
  }
  
  /**
   * True when a lock is active and the given key word shares no bit with it; a lockMask of 0 or
   * below locks nothing.
   */
  private static boolean isLocked(int keyCode)
  {
    return lockMask > 0 && (lockMask & keyCode) == 0;
  }
  
  /**
   * Body of the game thread. It runs until gameState drops to 0 or below, then stops sound and
   * destroys the MIDlet. Each pass paints synchronously through serviceRepaints, so the game logic
   * in paintFrame finishes before the wait starts.
   */
  public final void runLoop()
  {   
    while (gameState > 0)
    {
      Thread.yield();
      frameStart = System.currentTimeMillis();
      // While paused, neither update nor paint runs, but the loop keeps pacing frames.
      if (!paused)
      {
        if (inputDelay > 0) --inputDelay;    
        menuManager.update();
        cMIDlet.canvas.repaint();
        cMIDlet.canvas.serviceRepaints();
      }  
      
      long elapsed;
      // Yields until 70 ms have passed since the frame began, capping the rate near 14 frames per
      // second. The elapsed >= 0 test ends the wait if the clock steps backwards.
      do
      {
        Thread.yield();
      } while ((elapsed = System.currentTimeMillis() - frameStart) < 70L && elapsed >= 0L);  
      
      // Frames per second from the whole frame length: a 70 ms frame gives 1000 / 70 = 14.
      frameTime = 1000L / (System.currentTimeMillis() - frameStart);
    }
    MenuScreen.stopTrack(-1);
    cMIDlet.midlet.destroyApp(true);       
  }
  
  /**
   * Paints one frame and runs that frame's game logic. The interrupted screen and an open
   * menuManager screen take priority over gameState; otherwise one state case draws and handles
   * input. Exceptions are printed and swallowed so painting continues on the next frame. graphics
   * holds g only while the frame is drawn.
   */
  public final void paintFrame(Graphics g)
  {          
    // Edge detection finds the bits set now but not at the last paint. With keyPrevious 0x20 and
    // keyState 0x4020, keyPressed becomes 0x4000. keyPrevious is overwritten next, so code later
    // in the frame that reads keyPrevious sees the keys held now.
    keyPressed = ~keyPrevious & keyState;
    keyPrevious = keyState;
    graphics = g;
    Canvas2D.resetClip(g);
    
    try
    {
      if (interrupted)
      {
        Canvas2D.clear(graphics, 0);
        // Centres a rule 20 pixels wider than the resume text on each side. Text 60 wide gives
        // lineWidth 100 and lineX (176 - 100) / 2 = 38, since the shift binds looser than the
        // minus.
        int lineWidth = Font.stringWidth(TextTable.text[51]) + 40;
        int lineX = 176 - lineWidth >> 1;
        graphics.setColor(16777215);
        graphics.drawLine(lineX, 104, lineX + lineWidth, 104);
        TextDraw.drawOutlined(graphics, TextTable.text[52], -1, 104 - Font.height - 2, 16777215, 12189714, 20);
        TextDraw.drawOutlined(graphics, TextTable.text[51], -1, 106, 16777215, 12189714, 20);
        // Each of the three branches ends this way, so a resetKeys request is served whichever
        // screen is up.
        if (resetKeys != 0)
          keyState = 0;
        resetKeys = 0;
        graphics = null;
      }
      else if (menuManager.isShowing())
      {
        menuManager.draw();
        if (resetKeys != 0)
          keyState = 0;
        resetKeys = 0;
        graphics = null;
      }
      else
      {
        switch (gameState)
        {
          case 1: //显示slogo和logo的状态
          {
            // 20 frames of the first logo, 20 of the second, then both logos are released and the
            // startup loader (state 6) begins at subState 0.
            if (++tick < 20)
            {
              Canvas2D.fillRect(graphics, 0, 0, 176, 208, 16748544);
              Canvas2D.drawImage(graphics, logoSmall, 88, 104, 3);
            }
            else if (tick < 40)
            {
              Canvas2D.fillRect(graphics, 0, 0, 176, 208, 16777215);
              Canvas2D.drawImage(graphics, logoColor, 88, 104, 3);
            }
            else
            {
              logoSmall = null;
              logoColor = null;
              System.gc();
              tick = 0;
              subState = 0;
              gameState = 6;
            }
          }
          break;
          case 2:
          {
            updateLoading();            
          }
          break;
          case 4:  // 过场动画场景
          {
            GameData.log(new StringBuffer("FilmID = ").append(filmId).toString());
            switch (filmId)
            {
              // Opening film played after the sound prompt. Every 8 frames an effect spawns at a
              // horizontal offset in steps of 35. Once Keys.afterFrames(50) is true, the film
              // frees its actors and sets exitToMenu, which gameState 7 turns into the main menu.
              case 1:
              {
                Canvas2D.clear(graphics, 0);
                switch (filmStep)
                {
                  case 0:
                  {
                    panelView.effectTimer++;
                    if (panelView.effectTimer == 8)
                    {
                      panelView.addEffect(1, Keys.random(5) * 35 - 88, 0);
                      panelView.effectTimer = 0;
                    }
                    panelView.updateEffects();
                    panelView.drawEffects();
                    if (Keys.afterFrames(50))
                    {
                      unloadAnimActors(animations[54]);
                      panelView.clearEffects();
                      gameState = 7;
                      exitToMenu = true;
                      System.gc();
                    }
                  }
                  break;
                }
              }
              break;
              // New-game film. The picture sits in the band from y 35 to 104, the black fills
              // above and below cover anything drawn outside it, and dialog text goes below y 108.
              // Each step advances on a timer or when drawWaitDialog reports the current text
              // done.
              case 2:
              {
                Canvas2D.clear(graphics, 0);
                switch (filmStep)
                {
                  case 0:
                  {
                    panelView.drawUiImage(0, 0, 55, 0);
                    // Fades the picture in over 16 frames: alpha (255 - animTick * 16) << 24 runs
                    // from 255 down to 15; animTick 4 gives 191.
                    Canvas2D.fillAlpha(graphics, 0, 35, 176, 69, 255 - (animTick << 4) << 24);
                    Canvas2D.resetClip(graphics);
                    Canvas2D.fillRect(graphics, 0, 0, 176, 35, 0);
                    Canvas2D.fillRect(graphics, 0, 104, 176, 104, 0);
                    // The return value is ignored here; the next step waits on the same call to
                    // advance.
                    MenuScreen.drawWaitDialog(pendingText, -1, 108, 176, 208, 16777215, false);
                    if (++animTick >= 16)
                    {
                      animTick = 0;
                      filmStep++;
                    }
                  }
                  break;
                  case 1:
                  {
                    panelView.drawUiImage(0, 0, 55, 0);
                    Canvas2D.resetClip(graphics);
                    Canvas2D.fillRect(graphics, 0, 0, 176, 35, 0);
                    Canvas2D.fillRect(graphics, 0, 104, 176, 104, 0);
                    if (MenuScreen.drawWaitDialog(pendingText, -1, 108, 176, 208, 16777215, true))
                    {
                      pendingText = null;
                      filmStep++;
                    }
                  }
                  break;
                  case 2:
                  {
                    panelView.drawUiImage(0, 0, 55, animTick);
                    Canvas2D.resetClip(graphics);
                    Canvas2D.fillRect(graphics, 0, 0, 176, 35, 0);
                    Canvas2D.fillRect(graphics, 0, 104, 176, 104, 0);
                    // The && means animTick only grows when Keys.everyFrames(5) is true, cycling
                    // picture frames 0 to 4. When animTick passes 4, the next dialog line is
                    // queued.
                    if (Keys.everyFrames(5) && ++animTick > 4)
                    {
                      animTick = 0;
                      filmStep++;
                      pendingText = TextTable.dialog(50)[0];
                    }
                  }
                  break;
                  case 3:
                  {
                    panelView.drawUiImage(0, slideOffset, 55, 4);
                    Canvas2D.resetClip(graphics);
                    Canvas2D.fillRect(graphics, 0, 0, 176, 35, 0);
                    Canvas2D.fillRect(graphics, 0, 104, 176, 104, 0);
                    boolean done = MenuScreen.drawWaitDialog(pendingText, -1, 108, 176, 208, 16777215, true);
                    // The picture slides down 2 pixels a frame until 80 while the dialog plays.
                    // The step ends when the dialog does, even if the slide has not finished.
                    if (slideOffset < 80)
                      slideOffset += 2;
                    if (done)
                    {
                      slideOffset = 0;
                      pendingText = null;
                      filmStep++;
                      pendingText = TextTable.dialog(51)[0];
                    }
                  }
                  break;
                  case 4:
                  {
                    panelView.drawUiImage(0, 0, 55, 5);
                    // Fades to black over 16 frames, the reverse of the first step: alpha runs
                    // from 0 up to 240.
                    Canvas2D.fillAlpha(graphics, 0, 35, 176, 69, (animTick << 4) << 24);
                    Canvas2D.resetClip(graphics);
                    Canvas2D.fillRect(graphics, 0, 0, 176, 35, 0);
                    Canvas2D.fillRect(graphics, 0, 104, 176, 104, 0);
                    MenuScreen.drawWaitDialog(pendingText, -1, 108, 176, 208, 16777215, false);
                    if (++animTick >= 16)
                    {
                      animTick = 0;
                      filmStep++;
                    }
                  }
                  break;
                  case 5:
                  {
                    // When the last line closes, the film fields and film actors are released,
                    // game data is reset and level loading (state 2) begins.
                    if (MenuScreen.drawWaitDialog(pendingText, -1, 108, 176, 208, 16777215, true))
                    {
                      slideOffset = 0;
                      pendingText = null;
                      filmStep++;
                      resetFilm();
                      unloadAnimActors(animations[55]);
                      resetGameState();
                      gameState = 2;
                      System.gc();
                    }
                  }
                  break;
                  case 6:
                  {
                    panelView.drawUiImage(0, 0, 55, 6);
                    Canvas2D.fillAlpha(graphics, 0, 35, 176, 69, 255 - (animTick << 4) << 24);
                    Canvas2D.resetClip(graphics);
                    Canvas2D.fillRect(graphics, 0, 0, 176, 35, 0);
                    Canvas2D.fillRect(graphics, 0, 104, 176, 104, 0);
                    if (++animTick >= 16)
                    {
                      animTick = 0;
                      filmStep++;
                    }
                  }
                  break;
                  case 7:
                  {
                    panelView.drawUiImage(0, 0, 55, 6);
                    Canvas2D.fillAlpha(graphics, 0, 35, 176, 69, (animTick << 4) << 24);
                    Canvas2D.resetClip(graphics);
                    Canvas2D.fillRect(graphics, 0, 0, 176, 35, 0);
                    Canvas2D.fillRect(graphics, 0, 104, 176, 104, 0);
                    if (++animTick >= 16)
                    {
                      animTick = 0;
                      filmStep++;
                    }
                  }
                  break;
                  case 8:
                  {
                    panelView.drawUiImage(0, 0, 55, 7);
                    Canvas2D.fillAlpha(graphics, 0, 35, 176, 69, 255 - (animTick << 4) << 24);
                    Canvas2D.resetClip(graphics);
                    Canvas2D.fillRect(graphics, 0, 0, 176, 35, 0);
                    Canvas2D.fillRect(graphics, 0, 104, 176, 104, 0);
                    if (++animTick >= 16)
                    {
                      animTick = 0;
                      filmStep++;
                      pendingText = TextTable.dialog(52)[0];
                    }
                  }
                  break;
                  case 9:
                  {
                    panelView.drawUiImage(0, 0, 55, 7);
                    Canvas2D.resetClip(graphics);
                    Canvas2D.fillRect(graphics, 0, 0, 176, 35, 0);
                    Canvas2D.fillRect(graphics, 0, 104, 176, 104, 0);
                    if (MenuScreen.drawWaitDialog(pendingText, -1, 108, 176, 208, 16777215, true))
                    {
                      slideOffset = 0;
                      pendingText = null;
                      filmStep++;
                      pendingText = TextTable.dialog(53)[0];
                    }
                  }
                  break;
                  case 10:
                  {
                    panelView.drawUiImage(0, -slideOffset, 55, 7);
                    Canvas2D.resetClip(graphics);
                    Canvas2D.fillRect(graphics, 0, 0, 176, 35, 0);
                    Canvas2D.fillRect(graphics, 0, 104, 176, 104, 0);
                    boolean done = MenuScreen.drawWaitDialog(pendingText, -1, 108, 176, 208, 16777215, true);
                    if (slideOffset < 96)
                      slideOffset += 2;
                    if (done)
                    {
                      slideOffset = 0;
                      pendingText = null;
                      filmStep++;
                    }
                  }
                  break;
                  case 11:
                  {
                    panelView.drawUiImage(0, 0, 55, 8 + animTick);
                    Canvas2D.resetClip(graphics);
                    Canvas2D.fillRect(graphics, 0, 0, 176, 35, 0);
                    Canvas2D.fillRect(graphics, 0, 104, 176, 104, 0);
                    if (Keys.everyFrames(2) && ++animTick > 6)
                    {
                      animTick = 0;
                      filmStep++;
                    }
                  }
                  break;
                  // Alternates white and red every frame and moves on after five frames.
                  case 12:
                  {
                    if (animTick % 2 == 0)
                      Canvas2D.clear(graphics, 16777215);
                    else
                      Canvas2D.clear(graphics, 16711680);
                    if (++animTick > 4)
                      filmStep++;
                  }
                  break;
                  case 13:
                  {
                    resetFilm();
                    unloadAnimActors(animations[55]);
                    resetGameState();
                    gameState = 2;
                  }
                  break;
                }
              }
              break;
              // The picture slides down to 20 pixels while its dialog plays; when the dialog ends,
              // the film's actors are freed and play resumes in state 7.
              case 3:
              {
                Canvas2D.clear(graphics, 0);
                switch (filmStep)
                {
                  case 0:
                  {
                    panelView.drawUiImage(0, slideOffset, 59, 0);
                    Canvas2D.resetClip(graphics);
                    Canvas2D.fillRect(graphics, 0, 0, 176, 35, 0);
                    Canvas2D.fillRect(graphics, 0, 104, 176, 104, 0);
                    boolean done = MenuScreen.drawWaitDialog(pendingText, -1, 108, 176, 208, 16777215, true);
                    if (slideOffset < 20)
                      slideOffset += 2;
                    if (done)
                    {
                      resetFilm();
                      unloadAnimActors(animations[59]);
                      gameState = 7;
                      System.gc();
                    }
                  }
                  break;
                }
              }
              break;
            }
          }
          break;
          case 5: //主菜单
          {
            // Main menu. subState 0 draws three entries (previous, highlighted current, next) and
            // takes confirm. subStates 1 and 2 animate a scroll of 4 pixels a frame for 5 frames,
            // then change menuSelection.
            Canvas2D.drawImage(graphics, menuBackground, 0, 0);
            Canvas2D.fillAlpha(graphics, 0, 148, 176, 21, 2130706432);
            int length = TextTable.mainMenu.length;
            switch (subState)
            {
              case 0:
              {
                // Normal entries are 15-pixel rows at x 107 of the strip; neighbours[1] picks the
                // row of the entry before the selection.
                Canvas2D.drawRegion(graphics, splashImage, 51, 130, 74, 15, 107, neighbours[1][menuSelection - 1] * 15);
                // The highlighted entry comes from the strip's left column, in 18-pixel rows
                // indexed by menuSelection - 1.
                Canvas2D.drawRegion(graphics, splashImage, 34, 150, 107, 18, 0, (menuSelection - 1) * 18);
                Canvas2D.drawRegion(graphics, splashImage, 51, 170, 74, 15, 107, neighbours[0][menuSelection - 1] * 15);
                // 49184 accepts either fire or the 32768 key.
                if (wasPressed(49184))
                {
                  switch (menuSelection)
                  {
                    case 1:
                      enterFilm(2);
                      break;
                    case 2:
                      openSaveMenu(true);
                      break;
                    case 3:
                      menuManager.showHelp();
                      break;
                    case 4:
                      menuManager.showAbout();
                      break;
                    case 5:
                      MenuManager.showMoreGames(-1);
                      break;
                    // Entries 6 to 8 become pendingMenuType 2 to 4, the sound, help and about
                    // pages of gameState 11.
                    case 6:
                    case 7:
                    case 8:
                    {
                      tick = 0;
                      pendingMenuType = (byte) (menuSelection - 4);
                      gameState = 11;
                    }
                    break;
                    case 9:
                      menuManager.showExit();
                      break;
                  }
                  tick = 0;
                  subState = 0;
                }
              }
              break;
              case 1:
              {
                // Scroll to the previous entry: each visible row moves down by tick while clips
                // hide the bottom row and reveal the entry two before. At tick 20 the selection
                // drops by one, wrapping from 1 to the last entry.
                Canvas2D.drawRegion(graphics, splashImage, 51, 130 + tick, 74, 15, 107, neighbours[1][menuSelection - 1] * 15);
                Canvas2D.drawRegion(graphics, splashImage, 51, 150 + tick, 74, 15, 107, (menuSelection - 1) * 15);
                Canvas2D.setClip(graphics, 51, 170 + tick, 74, 15 - tick);
                Canvas2D.drawClipped(graphics, splashImage, -56, 170 + tick - neighbours[0][menuSelection - 1] * 15);
                Canvas2D.setClip(graphics, 51, 130, 74, tick - 4 < 0 ? 0 : tick - 4);
                Canvas2D.drawClipped(graphics, splashImage, -56, 110 + tick - neighbours[2][menuSelection - 1] * 15);
                if ((tick += 4) >= 20)
                {
                  tick = 0;
                  subState = 0;
                  if (--menuSelection < 1)
                    menuSelection = length;
                }
              }
              break;
              case 2:
              {
                // Mirror of the scroll above: rows move up, the top row is clipped away and the
                // entry two after slides in. At tick 20 the selection rises by one, wrapping from
                // the last entry to 1.
                Canvas2D.setClip(graphics, 51, 130, 74, 15 - tick);
                Canvas2D.drawClipped(graphics, splashImage, -56, 130 - tick - neighbours[1][menuSelection - 1] * 15);
                Canvas2D.drawRegion(graphics, splashImage, 51, 150 - tick, 74, 15, 107, (menuSelection - 1) * 15);
                Canvas2D.drawRegion(graphics, splashImage, 51, 170 - tick, 74, 15, 107, neighbours[0][menuSelection - 1] * 15);
                Canvas2D.setClip(graphics, 51, 190 - tick, 74, tick > 15 ? 15 : tick);
                Canvas2D.drawClipped(graphics, splashImage, -56, 190 - tick - neighbours[3][menuSelection - 1] * 15);
                if ((tick += 4) >= 20)
                {
                  tick = 0;
                  subState = 0;
                  if (++menuSelection > length)
                    menuSelection = 1;
                }
              }
              break;
            }
            // Checked on every frame of this state. 5140 joins the up and left masks and 10560 the
            // down and right masks, so either axis scrolls. A press during a scroll switches
            // direction while tick keeps counting.
            if (wasPressed(5140))
              subState = 1;
            else if (wasPressed(10560))
              subState = 2;
          }
          break;
          case 6:
          {
            updateStartupLoading();
          }
          break;
          case 7:
          {
            // In play, only one branch runs per frame, in this order: leaving for the menu, an
            // open dialog, queued messages, a list, a menu choice, an item popup, a flash, then
            // normal play.
            GameData.updateTimers();
            if (exitToMenu)
            {
              StatusPanel.setMode(0);
              previousState = 5;
              enterMainMenu();
            } 
            else if (panelView.dialogActive)
            {
              panelView.drawDialog();
            }
            else if (panelView.hasQueued)
            {
              spriteManager.render();
              panelView.showQueued();
            }
            else if (panelView.listOpen)
            {
              spriteManager.render();
              panelView.handleListInput();
            }
            else if (panelView.choiceActive)
            {
              spriteManager.render();
              panelView.applyMenuChoice();
            }
            else if (panelView.itemPopup)
            {
              spriteManager.render();
              // The popup grows 44 pixels wide per frame from 0, reaching 176 on the fourth frame,
              // and a quarter of its final height per frame. Only then is it clamped and its text
              // drawn.
              String itemInfo = GameData.describeItem(panelView.popupItem, 1, true, false, true);
              // Height is 32 pixels plus one text row per wrapped line and one row more. With
              // Font.height 12 and three lines that is 32 + 13 * 4 = 84, placed at y (208 - 84) /
              // 2 = 62.
              int dialogHeight = 32 + (Font.height + 1) * (TextDraw.wrap(itemInfo, 176 - Font.charWidth).length + 1);
              int dialogY = 208 - dialogHeight >> 1;
              
              Canvas2D.fillAlpha(graphics, 0, 0, 176, 208, 2130706432);
              Canvas2D.drawFrame(graphics, actorImages[36], 176 - panelView.boxWidth >> 1, dialogY, 
                            panelView.boxWidth, panelView.boxHeight, 16, 16);
              
              if (panelView.boxWidth >= 176)
              {
                panelView.boxWidth = 176;
                panelView.boxHeight = dialogHeight;
                int textWidth = 168 - Font.charWidth;
                int itemInfoX = 176 - textWidth >> 1;
                // Drawn in 10027008 instead of 0 when canUseItem reports the hero cannot use the
                // item.
                int itemInfoColor = GameData.canUseItem(0, panelView.popupItem) ? 0 : 10027008;
                
                TextDraw.drawWrapped(graphics, itemInfo, itemInfoColor, itemInfoX, dialogY + 5 + (20 - Font.height >> 1), 
                                  textWidth, true);
                TextDraw.drawOutlined(graphics, TextTable.text[158], -1, dialogY + dialogHeight - ((Font.height << 1) + 4), 
                                  15597476, 6362880, 20);
                TextDraw.drawOutlined(graphics, TextTable.text[90], itemInfoX, dialogY + dialogHeight - (Font.height + 4), 
                                  15597476, 6362880, 20);
                TextDraw.drawOutlined(graphics, TextTable.text[87], itemInfoX + textWidth, dialogY + dialogHeight - (Font.height + 4), 
                                  15597476, 6362880, 24);
                
                // Both exits zero the box size so the next popup grows again, and clear inputs so
                // the key is not also read by play. The confirm path uses isHeld, a new-press test
                // that ignores the lock.
                if (isHeld(49184))
                {
                  GameData.useItem(0, panelView.popupItem, true);
                  panelView.boxWidth = 0;
                  panelView.boxHeight = 0;
                  TextDraw.setScrolling(false);
                  panelView.itemPopup = false;
                  clearInputs(0);
                } 
                else if (wasPressed(65536))
                {
                  // The 65536 key stores the item instead of using it.
                  GameData.storeItem(panelView.popupItem, 1);
                  panelView.boxWidth = 0;
                  panelView.boxHeight = 0;
                  TextDraw.setScrolling(false);
                  panelView.itemPopup = false;
                  clearInputs(0);
                }
              } 
              else
              {
                panelView.boxWidth += 44;
                panelView.boxHeight += dialogHeight / 4;
              }
            }
            else if (panelView.drawFlash())
            {
              // While a flash draws, sprites keep updating but the status panel is not updated.
              spriteManager.update();
              spriteManager.sortAndDrawSprites();
            }
            else 
            {
              statusPanel.update();
              spriteManager.update();
              spriteManager.render();
              // Status or sprite updates can change gameState; when they have, onLeaveGame runs
              // and any pending map change waits.
              if (gameState != 7)
              {
                GameData.onLeaveGame();
              }
              else if (statusPanel.mapChangePending) 
              {
                // A map change requested during the frame is applied after rendering, so this
                // frame is drawn entirely on the old map.
                StatusPanel.loadMap(String.valueOf(statusPanel.nextMap));
                statusPanel.mapChangePending = false;
              }
            }
          }
          break;
          case 8:
          {
            // Sound prompt shown once after startup loading. It reads raw keyPressed bits,
            // bypassing the lock and the click. Both answers start the opening film (gameState 4),
            // whose filmId 1 the startup loader already set.
            Canvas2D.clear(graphics, 0);
            TextDraw.drawOutlined(graphics, TextTable.text[163], -1, 104 - Font.height - 4, 16711680, 0, 20);
            TextDraw.drawOutlined(graphics, new StringBuffer().append(TextTable.text[64]).append(TextTable.symbols[6]).toString(), -1, 108, 16770143, 0, 20);
            TextDraw.drawSoftKeys(graphics, "\u662f", "\u5426");
            if ((keyPressed & 0x8000) != 0)  
            {
              soundOn = true;
              gameState = 4;
              panelView.playTrack(3);
            } 
            else if ((keyPressed & 0x10000) != 0) 
            {
              soundOn = false;
              gameState = 4;
            }
          }
          break;
          case 9:
          {
            // Pause screen over the frozen scene: the pause menu, its leave-game confirmation, or
            // the game-over prompt when gameOver is set.
            MapRenderer.draw(cameraX, cameraY, graphics);
            spriteManager.render();
            if (!gameOver)
            {
              if (confirmPending)
              {
                // The confirmation clears the whole screen, hiding the map drawn just above.
                Canvas2D.clear(graphics, 0);
                TextDraw.drawOutlined(graphics, new StringBuffer().append(TextTable.text[66]).append(TextTable.symbols[6]).toString(), -1, 
                                  208 - Font.height >> 1, 16711680, 16777215, 20);
                TextDraw.drawSoftKeys(graphics, "\u662f", "\u5426");
                if (wasPressed(32768))
                {
                  confirmPending = false;
                  enterMainMenu();
                }
                else if (wasPressed(65536))
                {
                  confirmPending = false;
                  // Back cancels the confirmation; tick is reset as when the pause menu opens.
                  tick = 0;
                }
              } 
              else  
              {
                updatePauseMenu();
                panelView.drawBannerFrame(20);
              }
            }
            else 
            {
              TextDraw.drawOutlined(graphics, TextTable.text[65], -1, 104, 0, 16777215, 20);
              TextDraw.drawSoftKeys(graphics, "\u9000\u51fa", "\u7ee7\u7eed");
              // On game over, 65536 opens the save menu in load mode and 32768 goes to the main
              // menu.
              if (wasPressed(65536))
              {
                openSaveMenu(true);
              } 
              else if (wasPressed(32768))
              {
                enterMainMenu();
              }
            }
          }
          break;
          case 11:
          {
            // Back leaves to the main menu, or to the pause menu with tick reset when a level has
            // loaded (canReturn). Music and text state are restored either way.
            if (wasPressed(65536))        
            {
              if (!canReturn) gameState = 5;
              else            
              {
                tick = 0;
                gameState = 9;
              }
              panelView.restoreMusic();
              panelView.clearTextState();
            } 
            else if (pendingMenuType == 2)  
            {
              // Plain page: colored bands at the top and bottom with two-line rules, and the
              // on/off line centred at y 104.
              Canvas2D.clear(graphics, 866139);
              Canvas2D.fillRect(graphics, 0, 0, 176, 7, 2440273);
              Canvas2D.fillRect(graphics, 0, 7, 176, 7, 70433);
              Canvas2D.drawLine(graphics, 0, 14, 176, 14, 0);
              Canvas2D.drawLine(graphics, 0, 15, 176, 15, 3568808);
              Canvas2D.drawLine(graphics, 0, 184, 176, 184, 0);
              Canvas2D.drawLine(graphics, 0, 185, 176, 185, 3568808);
              Canvas2D.fillRect(graphics, 0, 186, 176, 11, 2440273);
              Canvas2D.fillRect(graphics, 0, 197, 176, 11, 70433);
              
              String s = soundOn ? new StringBuffer().append(TextTable.text[70]).append(TextTable.symbols[0]).append("\u5f00").toString() :
                             new StringBuffer().append(TextTable.text[70]).append(TextTable.symbols[0]).append("\u5173").toString();
              TextDraw.drawOutlined(graphics, s, 176 - Font.stringWidth(s) >> 1, 104, 0, 16777215, 20);
              TextDraw.drawSoftKeys(graphics, "\u66f4\u6539", "\u8fd4\u56de");
              
              // Flips soundOn and plays track 1; nothing else is restarted here.
              if (wasPressed(49184)) 
              {
                soundOn = !soundOn;              
                panelView.playTrack(1);
              }            
            } 
            else if (pendingMenuType == 3)
            {
              panelView.drawPages(graphics, TextTable.helpPages());
              TextDraw.drawSoftKeys(graphics, null, "\u8fd4\u56de");                     
              // tryDown(false) reads held keys, so the text keeps scrolling while the key is held.
              if (tryDown(false))       panelView.scrollTextDown();
              else if (tryUp(false))  panelView.scrollTextUp();
            }
            else if (pendingMenuType == 4)
            {                  
              panelView.drawPages(graphics, TextTable.aboutPages());
              TextDraw.drawSoftKeys(graphics, null, "\u8fd4\u56de");                     
              if (tryDown(false))       panelView.scrollTextDown();
              else if (tryUp(false))  panelView.scrollTextUp();
            }
          }
          break;
          case 14:
          {
            // Shop, craft and upgrade screens: draw by menuMode first, then either show a queued
            // message or run the handler for the same menuMode.
            drawSubMenu();
            if (panelView.hasQueued)
              panelView.showQueued();
            else
            {
              statusPanel.update();
              handleSubMenu();
            }              
          }
          break;
          case 16:
          {
            panelView.drawScrollText(graphics);
          }
          break;
          case 17:
          {
            // Character menu over the frozen scene. secondMenuState is a ladder: 0 is the top
            // menu, a section opens as its number, multiplying by 10 goes one level deeper and
            // dividing goes back, e.g. 2 to 20 to 200. The view drawn here uses the state from
            // before this frame's input, which updateSecondMenu handles afterwards.
            MapRenderer.draw(cameraX, cameraY, graphics);
            spriteManager.sortAndDrawSprites();
            switch (secondMenuState)
            {
              case 0:
              {
                // Top menu: frame 102 + menuIndex plus the highlight 108 + menuIndex * 3 + blink,
                // with blink cycling 0 to 2.
                MenuScreen.drawFrameImage(88, 104, 12, 102 + panelView.menuIndex);
                MenuScreen.drawFrameImage(88, 104, 12, 108 + panelView.menuIndex * 3 + panelView.blink);
                if (Keys.everyFrames(3))
                {
                  panelView.blink++;
                  panelView.blink %= 3;
                }
              }
              break;
              case 1:
              case 10:
              {
                panelView.drawStatusPanel(-32, -56);
              }
              break;
              case 2:
              case 20:
              case 200:
              case 2000:
              case 20000:
              case 200000:
              case 2000000:
              {
                panelView.drawUiImage(0, 0, 12, 100);
                panelView.drawUiImage(0, 0, 12, 39);
                panelView.drawUiImage(0, 0, 12, 40);
                panelView.drawUiImage(0, 0, 12, 41);
                panelView.drawUiImage(0, 0, 12, 42);
                // The tab image shifts by 5 while blink is nonzero, making the selected category
                // tab (0 to 3) blink.
                panelView.drawUiImage(0, 0, 12, 43 + (panelView.blink == 0 ? 0 : 5) + panelView.category);
                Canvas2D.drawNumber(graphics, moneyNumImage, GameData.money, 68, 196, 7, 7, 0, -1);
                
                // The last argument turns true from level 20 up, once the grid has focus.
                panelView.drawItemGrid(graphics, panelView.category, 16, 55, 5, 3, secondMenuState >= 20);
                if (secondMenuState >= 20)        
                {
                  panelView.drawMessageBox(GameData.describeItem(GameData.itemId(panelView.category, panelView.getAbsoluteIndex()), 
                                          panelView.category == 0 ? GameData.itemValue(0, panelView.getAbsoluteIndex()) : 0, 
                                          true, true, false), 16, 138, 145, 49, 0);
                }
                
                if (secondMenuState == 200)
                {
                  switch (panelView.category)
                  {
                    case 0:
                      // Categories 0 and 1 get three choices, 2 and 3 two. updateSecondMenu reads
                      // the choice with placeholder labels of the same counts, so the two must
                      // stay in step.
                      panelView.drawChoiceBox(graphics, new String[] {TextTable.text[90], TextTable.text[91], "\u53d6\u6d88"}, 176, false);
                      break;
                    case 1:
                      panelView.drawChoiceBox(graphics, new String[] {TextTable.text[92], TextTable.text[91], "\u53d6\u6d88"}, 176, false);
                      break;
                    case 2:
                    case 3:
                      panelView.drawChoiceBox(graphics, new String[] {TextTable.text[91], "\u53d6\u6d88"}, 176, false);
                      break;
                  }
                }            
                else if (secondMenuState == 2000)
                {
                  switch (panelView.category)
                  {
                    case 1: 
                      panelView.drawStatBars(graphics, 132, false);
                      break;
                  }  
                }
                else if (secondMenuState == 20000)
                {
                  switch (panelView.category)
                  {
                    case 0: 
                    {
                      String itemName = GameData.itemName(GameData.itemId(panelView.category, panelView.getAbsoluteIndex()));
                      // The confirmation text is rebuilt from the item name every frame; its
                      // result is not used here.
                      panelView.handleConfirm(new StringBuffer("\u662f\u5426").append(TextTable.text[91]).append(itemName).append(TextTable.symbols[6]).toString(), 0);     
                    }
                    break;
                    case 1:
                    case 2:
                    case 3:
                      panelView.drawQuantityBox(false, false, false);
                      break;
                  }
                }
                else if (secondMenuState == 200000)
                {
                  switch (panelView.category)
                  {
                    case 1:
                    case 2:
                    case 3:
                    {
                      String itemName = GameData.itemName(GameData.itemId(panelView.category, panelView.getAbsoluteIndex()));
                      panelView.handleConfirm(new StringBuffer("\u662f\u5426").append(TextTable.text[91]).append(itemName).append("x").append(panelView.dropQuantity).append(TextTable.symbols[6]).toString(), 0);     
                    }
                    break;
                  }
                }
                else if (secondMenuState == 2000000)
                {
                  switch (panelView.category)
                  {
                    case 0:
                      panelView.drawStatChanges(-32, -56);
                      break;
                  }
                }
              }
              break;
              case 3:
              {
                panelView.drawEquipPanel(-32, -56);
              }
              break;
              case 4:
              {
                panelView.drawUiImage(0, 0, 12, 100);
                panelView.drawUiImage(0, 0, 12, 66);
                panelView.drawUiImage(0, 0, 12, 67);
                panelView.drawUiImage(0, 0, 12, 68);
                Canvas2D.drawNumber(graphics, moneyNumImage, GameData.money, 68, 196, 7, 7, 0, -1);
                Canvas2D.drawNumber(graphics, moneyNumImage, GameData.getCurrency(0), 60, 162, 7, 7, 2, -1);
                TextDraw.drawShadowed(graphics, GameData.rankName(GameData.rank), 2 + (85 - Font.stringWidth(GameData.rankName(GameData.rank)) >> 1), 
                                  26 + (26 - Font.height >> 1), 13428728, 1382466, 20);
                
                // The rank list and next-rank info show only while a higher rank exists; at the
                // top rank only the current name remains.
                if (GameData.rank + 1 < TextTable.rankNames().length)
                {
                  panelView.drawRankList(graphics, TextTable.rankNames(), 93, 32, 75, 79);
                  StringBuffer info = new StringBuffer()
                          .append(TextTable.text[103]).append(GameData.rankName(GameData.rank + 1 + panelView.getAbsoluteIndex()))
                          .append(TextTable.text[104]).append(GameData.rankName(GameData.rank + panelView.getAbsoluteIndex())) 
                          .append(TextTable.text[105]).append(0);
                  if (GameData.rank + panelView.getAbsoluteIndex() == 9)
                  {
                    info.append(TextTable.text[106]);
                  }
                  info.append(TextTable.symbols[4]);
                  
                  panelView.drawMessageBox(info.toString(), 92, 128, 77, 49, 13428728);
                }
              }
              break;
              case 5:
              case 50:
              {
                panelView.drawMeridianPanel(-32, -56);
              }
              break;    
              case 6:
              {
                panelView.drawUiImage(0, 0, 12, 100);
                panelView.drawUiImage(0, 0, 12, 61);
                panelView.drawUiImage(0, 0, 12, 62 + panelView.secondary);
                panelView.drawUiImage(0, 0, 12, 64 + panelView.secondary);
                Canvas2D.drawNumber(graphics, moneyNumImage, GameData.money, 68, 196, 7, 7, 0, -1);
                
                if (panelView.secondary == 0)
                {
                  String s = GameData.equippedSkill >= 0 ? GameData.skillName(GameData.equippedSkill) : TextTable.text[57];
                  panelView.drawMessageBox(new StringBuffer()
                          .append(TextTable.text[123]).append(TextTable.symbols[0])
                          .append(s).toString(), 8, 54, 160, 124, 0);
                } 
                else if (panelView.secondary == 1)
                {
                  panelView.drawTaskList(8, 54, 160, 76);
                  panelView.drawUiImage(0, 0, 12, 42);
                  if (itemList != null && itemList.length > 0)
                  {
                    panelView.drawMessageBox(new StringBuffer().append(TextTable.text[123]).append(TextTable.symbols[0])
                            .append(Scenario.taskText(itemList[panelView.getAbsoluteIndex()])).toString(), 17, 138, 142, 50, 0);
                  }
                } 
              }
              break;
              case 7:
              {
                panelView.drawStatPage(-32, -56);
              }
              break;
              case 30:
              {
                panelView.drawUiImage(0, 0, 12, 100);
                panelView.drawUiImage(0, 0, 12, 60);
                Canvas2D.drawNumber(graphics, moneyNumImage, GameData.money, 68, 196, 7, 7, 0, -1);
                
                Canvas2D.drawBar(graphics, 0, 0, 176, 190, new int[] {2072249, 2312811, 2072249, 2312811});
                StringBuffer buffer = new StringBuffer();
                short gearLevel = GameData.equipLevel(panelView.subIndex, panelView.getAbsoluteIndex());
                short gearId = GameData.equipId(panelView.subIndex, panelView.getAbsoluteIndex());
                // A maxed item shows its name with text 99. Otherwise the box lists the next
                // level's cost, the required material with how many are held out of 1 when one is
                // needed, and a question.
                if (gearLevel >= GameData.maxItemLevel)
                {
                  buffer.append(new StringBuffer().append(GameData.itemName(gearId)).append(TextTable.text[99]).append(TextTable.symbols[4]).toString());
                }
                else
                {
                  buffer.append(new StringBuffer().append("<").append(GameData.itemName(gearId)).append(">\n").append(TextTable.text[100]).append(TextTable.symbols[0]).append("\n").toString());
                  buffer.append(new StringBuffer().append("\u91d1\u5e01 ").append(GameData.upgradeCost(gearLevel + 1, gearId)).toString());
                  int material;
                  if ((material = GameData.upgradeMaterial(gearLevel + 1, gearId)) >= 0)
                  {
                    buffer.append(new StringBuffer().append("\n").append(TextTable.text[101]).append(" ").append(GameData.itemName(material)).append("(").append(GameData.countOf(material)).append("/1)").toString());
                  }
                  buffer.append(new StringBuffer().append("\n").append(TextTable.text[102]).append(TextTable.symbols[6]).toString());
                }
                panelView.drawMessageBox(buffer.toString(), 5, 5, 166, 180, 13428728);      
              }
              break;
              case 40:
              {
                panelView.drawUiImage(0, 0, 12, 60);
                Canvas2D.drawNumber(graphics, moneyNumImage, GameData.money, 68, 196, 7, 7, 0, -1);
                
                Canvas2D.drawBar(graphics, 0, 0, 176, 190, new int[] {2072249, 2312811, 2072249, 2312811});
                StringBuffer buffer = new StringBuffer();
                buffer.append(new StringBuffer().append(TextTable.text[111]).append("<").append(GameData.rankName(GameData.rank)).append(">").append(TextTable.text[112]).toString());
                buffer.append(new StringBuffer().append("\n").append(TextTable.text[26]).append(TextTable.text[34]).append(TextTable.symbols[5]).append(0).toString());
                buffer.append(new StringBuffer().append("\n").append(TextTable.text[27]).append(TextTable.text[34]).append(TextTable.symbols[5]).append(0).toString());
                buffer.append(new StringBuffer().append("\n").append(TextTable.text[28]).append(TextTable.symbols[5]).append(0).toString());
                buffer.append(new StringBuffer().append("\n").append(TextTable.text[30]).append(TextTable.symbols[5]).append(0).toString());
                buffer.append(new StringBuffer().append("\n").append(TextTable.text[113]).append("<").append(GameData.rankName(GameData.rank + 1 + panelView.getAbsoluteIndex())).append(">").append(TextTable.text[112]).toString());
                buffer.append(new StringBuffer().append("\n").append(TextTable.text[26]).append(TextTable.text[34]).append(TextTable.symbols[5]).append(0).toString());
                buffer.append(new StringBuffer().append("\n").append(TextTable.text[27]).append(TextTable.text[34]).append(TextTable.symbols[5]).append(0).toString());
                buffer.append(new StringBuffer().append("\n").append(TextTable.text[28]).append(TextTable.symbols[5]).append(0).toString());
                buffer.append(new StringBuffer().append("\n").append(TextTable.text[30]).append(TextTable.symbols[5]).append(0).toString());
                buffer.append(new StringBuffer().append("\n").append(TextTable.text[114]).append("<").append(GameData.rankName(GameData.rank + panelView.getAbsoluteIndex())).append(">").append(TextTable.text[108]).toString());
                buffer.append(new StringBuffer().append("\n").append(TextTable.text[115]).append(0).append(TextTable.text[116]).append("(").append(GameData.countOf(GameData.rankItem)).append("/").append(0).append(")").toString());
                if (GameData.rank + panelView.getAbsoluteIndex() == 9)
                {
                  buffer.append(new StringBuffer().append("\n").append(TextTable.text[117]).toString());
                }
                buffer.append(new StringBuffer().append("\n").append(TextTable.text[102]).toString());
                panelView.drawMessageBox(buffer.toString(), 5, 5, 166, 180, 13428728);                      
              }
              break;
              case 100:
              {
                panelView.drawUiImage(0, 0, 12, 100);
                panelView.drawUiImage(0, 0, 12, 22);
                Canvas2D.drawFrame(graphics, actorImages[37], 8, 31, 160, 82, 16, 16);
                panelView.drawUiImage(0, 0, 12, 37);
                Canvas2D.drawFrame(graphics, actorImages[36], 8, 114, 160, 74, 16, 16);
                Canvas2D.drawNumber(graphics, moneyNumImage, GameData.money, 68, 196, 7, 7, 0, -1);
                
                panelView.drawGearGrid(graphics, 16, 39, 5, 3);
                String itemInfo = TextTable.text[24];
                // Without a gear list the box shows text 24 instead.
                if (itemList != null)   
                {
                  itemInfo = GameData.describeItem(GameData.itemId(0, itemList[panelView.getAbsoluteIndex()]), 
                        GameData.itemValue(0, itemList[panelView.getAbsoluteIndex()]), true, true, false);
                }
                panelView.drawMessageBox(itemInfo, 17, 118, 144, 66, 0);
              }
              break;
              case 10000:
              {
                panelView.drawStatusPanel(-32, -56);
                panelView.drawStatChanges(-32, -56);
              }
              break;
            }
            
            // A queued message takes the frame's input; otherwise the banner, the status panel and
            // the state's handler run.
            if (panelView.hasQueued)
              panelView.showQueued();              
            else 
            {
              panelView.drawBannerFrame(20);
              statusPanel.update();
              updateSecondMenu();
            }
          }
          break;
          case 18:
          {
            updateSaveMenu();
          }
          break;
          case 20:
          {
            updateOptionsMenu();
          }
          break;
          case 21:
          {
            // Value list. 114720 joins back, 32768 and fire, so any of them returns to
            // previousState. A left or right press is consumed without moving the list.
            panelView.drawValueList();
            if (panelView.hasQueued)
              panelView.showQueued();
            else
            {
              statusPanel.update();
              
              if (wasPressed(114720))
              {
                panelView.resetScroll();
                gameState = previousState;
              } 
              else if (!wasPressed(4112) && !wasPressed(8256))
              {
                if (wasPressed(1028))
                {
                  panelView.pressUp();
                }
                else if (wasPressed(2304))
                {
                  panelView.pressDown();
                }
              }
            }
          }
          break;
          case 86:
          {
            menuManager.drawPurchase();
          }
          break;
          case 87:
          {
            menuManager.drawPurchaseResult();
          }
          break;
        }
        
        if (resetKeys != 0)
          keyState = 0;
        resetKeys = 0;
        graphics = null;
      }
    } 
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    // Uses g because every branch has already set graphics to null.
    if (GameData.debug)
    {
      Canvas2D.drawString(g, new StringBuffer("FPS:").append(frameTime).toString(), 16711680, 176, 0, 24);
    }     
  }
  
  /**
   * Loads every animation from /anim/0.anim up to animCount - 1 at startup and sizes actorImages.
   * Slots whose file failed stay null, so later lookups must allow null, as loadAnimActors does.
   */
  private static void loadAllAnimations() 
  {
    int count = GameData.animCount;
    GameVars.animations = new AnimData[count];
    actorImages = new Image[GameData.imageCount];
    
    for (int i = 0; i < count; ++i) 
    {
      AnimData anim = new AnimData();
      loadAnimation(i, anim);
      GameVars.animations[i] = anim.loaded ? anim : null;
    }
  }
  
  /**
   * A missing or broken file is only logged; callers then check anim.loaded.
   */
  static void loadAnimation(int i, AnimData animData) 
  {
    try 
    {            
      animData.load(ResourceLoader.loadData("/anim/" + i + ".anim"));
    } 
    catch (Exception e) 
    {
      GameData.log("LoadAnim:err-ID=" + i);
    } 
  }
 
  /**
   * Loads one of 19 batches of usedActorIds, skipping ids already in memory. Batches 0 to 17 take
   * length / 18 ids each and batch 18 takes the rest. With 40 ids, c is 2: batch 0 loads entries 0
   * and 1 and batch 18 loads entries 36 to 39. With fewer than 18 ids c is 0 and batch 18 loads
   * them all.
   */
  private static void loadActorBatch(int i) //载入Actor
  {
    int length = usedActorIds.length;
    int c = length / 18;
    
    if (i == 18) 
    {
      for (int j = i * c; j < length; ++j)
        if (actorImages[usedActorIds[j]] == null)
          actorImages[usedActorIds[j]] = ResourceLoader.loadImage("/actor/" + usedActorIds[j] + ".png");
    } 
    else 
    {
      for (int j = i * c; j < (i + 1) * c; ++j)
        if (actorImages[usedActorIds[j]] == null)
          actorImages[usedActorIds[j]] = ResourceLoader.loadImage("/actor/" + usedActorIds[j] + ".png");
    }
  }
  
  /**
   * Builds usedActorIds from the image ids of every loaded animation the scene lists. sceneAnims
   * is read as records of sceneAnimStride values whose first value is an animation index. Marking
   * with -1 counts each id once: image ids {3, 5, 3} give usedCount 2 and usedActorIds {3, 5}, in
   * ascending order.
   */
  private static void collectUsedActors() 
  {
    // Zero-filled and as long as actorImages, so every image id must be below GameData.imageCount.
    int actorIds[] = new int[actorImages.length];
    
    int usedCount = 0;
    int animCount = GameVars.sceneAnims.length / GameVars.sceneAnimStride;
    
    for (int i = 0; i < animCount; ++i) 
    {
      AnimData anim = GameVars.animations[GameVars.sceneAnims[i * GameVars.sceneAnimStride]];
      
      if ((anim != null) && anim.loaded)
        for (int j = 0; j < anim.imageIds.length; ++j) 
        {
          short actorID = anim.imageIds[j];
          
          if (actorIds[actorID] != -1) 
          {
            actorIds[actorID] = -1;
            ++usedCount;
          }
        }
    }
    usedActorIds = new int[usedCount];
    
    int index = 0;
    
    for (int k = 0; k < actorIds.length; ++k) 
    {
      if (actorIds[k] == -1) 
      {
        usedActorIds[index] = k;
        ++index;
      }
    }
  }
  
  /**
   * Loads at once every actor image the scene's animations use. enterFilm(1) relies on it, while
   * level loading spreads the same work over batches.
   */
  private static void loadSceneActors() //载入当前场景的Actor，在转场时
  {
    int animCount = GameVars.sceneAnims.length / GameVars.sceneAnimStride;
    
    for (int i = 0; i < animCount; ++i) 
      loadAnimActors(GameVars.animations[GameVars.sceneAnims[i * GameVars.sceneAnimStride]]);   
  }
  
  /**
   * Loads the images of one animation that are not already in memory; null or unloaded animations
   * are ignored.
   */
  static void loadAnimActors(AnimData anim) 
  {
    if (anim != null && anim.loaded) 
    {
      for (int i = 0; i < anim.imageIds.length; ++i) 
      {
        short actorID = anim.imageIds[i];
        
        if (actorImages[actorID] == null) 
          actorImages[actorID] = ResourceLoader.loadImage("/actor/" + actorID + ".png");
      }
    }
  }
	  
  /**
   * Frees an animation's images except those flagged 0 in actorFlags, which the startup loader
   * loads and nothing here frees. Images shared with other animations are freed too, so whatever
   * the next scene needs must be loaded again.
   */
  static void unloadAnimActors(AnimData anim) 
  {
    if ((anim != null) && (anim.loaded)) 
    {
      for (int i = 0; i < anim.imageIds.length; i++) 
      {
        short j = anim.imageIds[i];

        if (actorFlags[j] != 0) 
          actorImages[j] = null;
      }
    }
  }
  
  /**
   * Drops the menu images, every animation's non-persistent actor images, sprites and map data,
   * then requests garbage collection. Used before a level loads and before the main menu opens.
   */
  private void releaseResources(boolean releaseNPC) 
  {
    splashImage = null;
    menuBackground = null;
    
    for (int i = 0; i < GameVars.animations.length; ++i) 
      unloadAnimActors(GameVars.animations[i]);

    SpriteScene.clearSprites();
    MapRenderer.release();
    SpriteScene.releaseInactive();
    System.gc();
  }
  
  /**
   * Level loader run by gameState 2, one step per frame: fade out, then show a tip and progress
   * bar while loadProgress climbs by 4 and each multiple of 4 runs one step, then set up the scene
   * and fade in to gameState 7. Order matters: old resources are freed at 8 before the level is
   * prepared at 12 and loaded at 16, and actor ids are collected at 16 before batches 20 to 92
   * load them.
   */
  private void updateLoading() //加载中文字
  {
    switch (loadPhase)
    {
      case 0:
      {
        Canvas2D.startFadeOut();     
        loadPhase = 1;
      }
      return;
      case 1:
      {
        // The next tip is chosen and the progress counter reset once drawFade returns false.
        if (!Canvas2D.drawFade(graphics))
        {
          ++tipIndex;
          tipIndex %= TextTable.tips.length;
          loadProgress = 0;
          loadPhase = 2;
        }
      } 
      return;
      case 2:
      {
        Canvas2D.clear(graphics, 0);
        TextDraw.drawOutlined(graphics, TextTable.text[49], -1, 41, 15597476, 6362880, 20);      
        String[] tipText = TextDraw.wrap(TextTable.tips[tipIndex], 176);            
        for (int i = 0; i < tipText.length; ++i)
        {
          // Each line is placed using the width of the first line, so all lines share one left
          // edge.
          TextDraw.drawOutlined(graphics, tipText[i], 176 - Font.stringWidth(tipText[0]) >> 1, 
                                      61 + i * (Font.height + 4), 15259487, 0, 20);               
        }
                    
        TextDraw.drawOutlined(graphics, new StringBuffer().append(TextTable.text[50]).append(loadProgress).append(TextTable.symbols[2]).toString(), -1, 168, 15597476, 6362880, 20);      
        // Bar width in pixels: 150 at 100 percent; 52 percent gives 78.
        int barWidth = 150 * loadProgress / 100;      
        Canvas2D.fillRect(graphics, 13, 159, barWidth, 4, 11927584);              
        Canvas2D.drawImage(graphics, loadingImage, 88, 173, 33);
           
        switch (loadProgress)
        {
          // Progress 0 clears the last scene's state and panel flags before anything loads.
          case 0:
          {
            SpriteScene.clearState();
            sceneTick = 0;
            canReturn = true;
            gameOver = false;
            sceneReady = true;
            sceneLoading = true;
            GameData.activeEvent = -1;
            panelView.hintTimer = 0;
            panelView.hasTarget = false;
            panelView.clearEffects();
            panelView.setDigits(-1, -1);
            panelView.reset();
            panelView.resetScroll();
            panelView.resetTextScroll();
          }
          break;
          case 4:
          {            
            // gate.bin overrides the first gate only on the first load after startup; a negative
            // value keeps firstGate. levelId takes the last three digits, so gate 2005 gives level
            // 5.
            GameData.gate = GameData.firstGate();
            if (!gateLoaded)
            {
              int startGate;
              if ((startGate = ResourceLoader.readInt("/gate.bin")) >= 0)
              {
                GameData.gate = startGate;
                levelId = startGate % 1000;
              }
              gateLoaded = true;
            }
                        
            GameData.log("\u5173\u5361\u53f7\uff1a " + GameData.gate);
            String chapterNoText = String.valueOf(GameData.gate);
            // Map names are padded to three digits, e.g. gate 7 gives 007 and gate 42 gives 042;
            // gates of 100 and up are used as they are.
            if (GameData.gate < 100) 
              for (; chapterNoText.length() < 3;) 
                chapterNoText = new StringBuffer().append("0").append(chapterNoText).toString();
            
            StatusPanel.loadMap(chapterNoText);
          } 
          break;
          case 8:
          {
            releaseResources(true);           
          }
          break;
          case 12:
          {
            statusPanel.prepareLevel(levelId);
          }
          break;
          case 16:
          {
            StatusPanel.loadLevel(levelId);
            collectUsedActors();            
          }
          break;
          case 96:
          {
            SpriteScene.initSprites(GameVars.spriteData.length);
          }
          break;
          case 100:
          {
            // At 100 the level music starts. With autoPlay the status panel runs one update,
            // otherwise hintTimer is set to 30.
            panelView.playTrack(2);            
            if (autoPlay)   statusPanel.update();
            else        panelView.hintTimer = 30;
            loadPhase = 3;  
          }
          break;
          default:
          {
            // Progress 20 to 92 maps to batches (20 - 20) / 4 = 0 up to (92 - 20) / 4 = 18, the 19
            // batches loadActorBatch expects.
            loadActorBatch((loadProgress - 20) / 4);
          }
          break;
        }  
        loadProgress += 4;
      } 
      return;
      case 3:
      {
        // A dialog opened during loading must close before the scene is set up.
        if (panelView.dialogActive)
        {
          panelView.drawDialog();
          return;
        } 
        spriteManager.updateScene();
        SpriteScene.resetCameraBounds();
        Canvas2D.startFadeIn();
        loadPhase = 4;
      } 
      return;
      case 4:
      {
        // The scene is drawn under the fade-in; when it ends, both loader counters return to 0 for
        // the next load.
        MapRenderer.draw(cameraX, cameraY, graphics);    
        spriteManager.render();      
        if (!Canvas2D.drawFade(graphics))
        {
          loadPhase = 0;
          loadProgress = 0;
          gameState = 7;          
        }
      } 
      break;
    }
  }
  
  /**
   * Copies the hero sprite's position and facing and the level id into GameData's saved fields;
   * heroIndex must point at a valid sprite.
   */
  static void captureSceneState() 
  {
    GameData.savedX = GameVars.sprites[heroIndex].x;
    GameData.savedY = GameVars.sprites[heroIndex].y;
    GameData.savedFacing = GameVars.sprites[heroIndex].facing;
    GameData.savedLevel = levelId;    
  }
  
  /**
   * Options list (gameState 20) over the frozen scene. Up and down move; confirm opens menuManager
   * screen 3, 1, 4, 5, 6 or 7 for rows 0 to 5; back returns to the pause menu.
   */
  private void updateOptionsMenu() 
  {
    MapRenderer.draw(cameraX, cameraY, graphics);    
    spriteManager.render();
    panelView.drawUiImage(0, 0, 12, 100);
    panelView.drawUiImage(-32, -56, 12, 9);
    panelView.drawColorList(graphics, TextTable.optionsMenu, new int[][]  
    {
      {16777215, 16777215, 16777215, 16777215, 16777215, 16777215},
      new int[6]
    }, 0, 34, 166, 164, 7, 122, 8);   
    // tryUp(true) fires once per press, so holding a key moves only one row.
    if (tryUp(true))  panelView.pressUp();    
    if (tryDown(true))  panelView.pressDown();            
    if (wasPressed(49184)) 
    {     
      switch (panelView.getAbsoluteIndex())
      {
        case 0:
          menuManager.open(3);
          return;
        case 1:
          menuManager.open(1);
          return;
        case 2:
          menuManager.open(4);
          return;
        case 3:
          menuManager.open(5);
          return;
        case 4:
          menuManager.open(6);         
          return;
        case 5:
          menuManager.open(7);
          break;
      }      
      return;
    }
    
    if (wasPressed(65536))
    {
      panelView.resetScroll();
      showPauseMenu();
    }      
  }
  
  /**
   * Opens the shop screen (gameState 14) for a request code. Codes 1, 2, 4 and 5 build a filtered
   * item list (filters 1, 0, 2, 3) and use menuMode 1; 3 and 6 show craft categories; 7 lists
   * upgradable gear with menuMode 4. Quantity and scroll reset for every code, and an unknown code
   * still switches to gameState 14 with menuMode unchanged.
   */
  public final void setMenuMode(int menuMode) 
  {
    switch (menuMode) 
    {
      case 1:
      {
        MenuScreen.buildFilteredList(1);
        panelView.category = 1;
        this.menuMode = menuMode;
      } 
      break;
      case 2:
      {
        MenuScreen.buildFilteredList(0);
        panelView.category = 0;
        this.menuMode = 1;
      } 
      break;
      case 3:
      case 6:
      {
        this.menuMode = 3;
        panelView.category = -1;
        panelView.setTradeTab(0);
      }
      break;
      case 4:
      {
        MenuScreen.buildFilteredList(2);
        panelView.category = 0;
        this.menuMode = 1;
      } 
      break;
      case 5:
      {
        MenuScreen.buildFilteredList(3);
        panelView.category = 0;
        this.menuMode = 1;
      } 
      break;
      case 7:
      {
        // Two passes over the bag: count the matches, then store their bag indexes, so itemList
        // has no spare slots. An entry matches when its flags have any bit of 0x780 set and it is
        // gear. The array is built only when at least one entry matches.
        int count = 0;
        for (int i = 0; i < GameData.inventorySize(); i++) 
        {
          if ((GameData.itemFlags(GameData.itemId(0, i)) & 0x780) != 0 && GameData.isGear(GameData.itemId(0, i))) 
            count++;
        }
           
        if (count != 0) 
        {
          itemList = new short[count];
          int index = 0;
          for (short i = 0; i < GameData.inventorySize(); i++) 
          {
            if ((GameData.itemFlags(GameData.itemId(0, i)) & 0x780) != 0 && GameData.isGear(GameData.itemId(0, i))) 
            {
              itemList[index] = i;
              index++;
            }
          }
        }
        
        this.menuMode = 4;
      } 
      break;
    }
    
    shopQuantity = 0;
    panelView.resetScroll();
    gameState = 14;
  }
  
  /**
   * Returns from the shop to play, clearing the gear list, category and scroll state so the next
   * setMenuMode starts clean.
   */
  public final void closeShop() 
  {      
    itemList = null;
    menuMode = 0;
    panelView.category = 0;
    pendingReset = false;
    panelView.resetScroll();
    panelView.resetTextScroll();
    gameState = 7;
  }
  
  /**
   * Draws the shop screen for menuMode over the map; handleSubMenu reads the same menuMode values
   * for input.
   */
  private void drawSubMenu() 
  {
    MapRenderer.draw(cameraX, cameraY, graphics);    
    spriteManager.sortAndDrawSprites();     
    switch (menuMode) 
    {
      case 1:
      {
        panelView.drawShopHeader(-32, -56, true);
        panelView.drawShopList(-32, -56, true, false);
      } 
      return;
      case 2:
      {
        panelView.drawShopHeader(-32, -56, false);
        panelView.drawShopList(-32, -56, false, false);
      }
      return;
      case 3:          
      {
        panelView.drawUiImage(0, 0, 12, 100);
        panelView.drawUiImage(0, 0, 12, 74);
        Canvas2D.drawNumber(graphics, moneyNumImage, GameData.money, 68, 196, 7, 7, 0, -1);
        panelView.drawChoiceBox(graphics, TextTable.craftCategories(), 128, false);        
      } 
      return;
      case 4: 
      {
        panelView.drawUiImage(0, 0, 12, 100);
        panelView.drawUiImage(0, 0, 12, 2);
        panelView.drawUiImage(0, 0, 12, 42);
        panelView.drawUiImage(0, 0, 12, 75);
        panelView.drawUiImage(0, 0, 12, 76);
        Canvas2D.drawNumber(graphics, moneyNumImage, GameData.money, 68, 196, 7, 7, 0, -1);
        panelView.drawUpgradeList(graphics, 34, 39, 134, 86);
        if (itemList != null) 
        {
          panelView.drawMessageBox(GameData.describeItem(GameData.itemId(0, itemList[panelView.getAbsoluteIndex()]),
                    GameData.itemValue(0, itemList[panelView.getAbsoluteIndex()]), true, true, false), 17, 138, 142, 50, 0); 
        }
      }
      return;
      case 10:
      {
        panelView.drawShopHeader(-32, -56, true);
        panelView.drawShopList(-32, -56, true, true);
      }
      return;
      case 20:
      {
        panelView.drawShopHeader(-32, -56, false);
        panelView.drawShopList(-32, -56, false, true);
      }
      return;
      case 30:
      {
        panelView.drawUiImage(0, 0, 12, 100);
        panelView.drawUiImage(0, 0, 12, 74);
        panelView.drawUiImage(0, 0, 12, 42);
        panelView.drawUiImage(0, 0, 12, 75);
        panelView.drawUiImage(0, 0, 12, 76);
        Canvas2D.drawNumber(graphics, moneyNumImage, GameData.money, 68, 196, 7, 7, 0, -1);
        if (itemList != null) 
        {
          panelView.drawRecipeList(graphics, 32, 40, 136, 86);
          panelView.drawMessageBox(GameData.describeItem(GameData.recipeResult(itemList[panelView.getAbsoluteIndex()]), 0, true, true, false), 16, 138, 144, 50, 0); 
        }
      }
      return;
      case 40: 
      {
        panelView.drawUpgradePanel(-32, -56);
      }
      return;
      case 100:
      {
        panelView.drawShopHeader(-32, -56, true);
        panelView.drawShopList(-32, -56, true, false);
        panelView.drawQuantityBox(false, true, true);
      } 
      return;
      case 200:
      {
        panelView.drawShopHeader(-32, -56, false);
        panelView.drawShopList(-32, -56, false, false);        
        panelView.drawQuantityBox(false, true, false);
      }
      return;
      case 300: 
      {
        panelView.drawRecipePanel(-32, -56);
      }
      return;
      case 400:        
      {
        panelView.drawUpgradePanel(-32, -56);
        // The upgrade price comes from the bag entry's item value, and the confirmation is rebuilt
        // every frame while it waits.
        int price = GameData.upgradeCost(GameData.itemValue(0, itemList[panelView.getAbsoluteIndex()]));      
        panelView.handleConfirm(new StringBuffer().append(TextTable.text[47]).append(price).append("\u662f").append("\u5426").append(TextTable.text[84]).append(TextTable.symbols[6]).toString(), 0);
      }
      break;
      case 1000:
      {
        panelView.drawTradeConfirm(-32, -56, true);
      }
      return;
      case 2000:
      {
        panelView.drawTradeConfirm(-32, -56, false);
      }
      return;
      case 3000:
      {
        panelView.drawRecipePanel(-32, -56);
        panelView.handleConfirm(TextTable.text[125], 0);
      }
      return;
    }
  }
  
  /**
   * Input half of the shop screen: each menuMode value hands input to one panelView handler, and
   * values not listed take no input.
   */
  private void handleSubMenu() 
  {
    switch (menuMode) 
    {
      case 1:
        panelView.handleShopTabs(true);
        return;
      case 2:
        panelView.handleShopTabs(false);
        return;
      case 3:
        panelView.handleCraftCategory();
        return;
      case 4:
        panelView.handleUpgradeList(); 
        return;
      case 10:
        panelView.handleShopList(true);
        return;
      case 20:
        panelView.handleShopList(false);
        return;
      case 30:
        panelView.handleRecipeList();
        return;
      case 40:
        panelView.handleUpgrade();
        return;
      case 100:
        panelView.handleShopQuantity(true);
        return;
      case 200:
        panelView.handleShopQuantity(false);
        return;
      case 300:
        panelView.handleRecipe();
        return;
      case 400:
        panelView.confirmUpgrade();
        break;
      case 1000:
        panelView.confirmTrade(true);
        return;
      case 2000:
        panelView.confirmTrade(false);
        return;
      case 3000:
        panelView.confirmCraft();
        return;
    }
  }
  
  /**
   * Prepares a film and switches to gameState 4. Film 1 loads the first gate's map and level with
   * all scene actors at once; film 2 loads its pictures, first line and music; film 3 loads its
   * pictures and first line.
   */
  public final void enterFilm(int filmID) 
  {
    switch (filmID) 
    {
      case 1:
      {
        loadAnimActors(GameVars.animations[54]);
        levelId = 2;
        // The assignment inside valueOf sets gate to the first gate and turns its digits into the
        // map name, padded to three digits below 100.
        String chapterNoText = String.valueOf(GameData.gate = GameData.firstGate());
        if (GameData.gate < 100)     
          for (; chapterNoText.length() < 3;) 
            chapterNoText = new StringBuffer().append("0").append(chapterNoText).toString();        
        StatusPanel.loadMap(chapterNoText);
        statusPanel.prepareLevel(levelId);
        StatusPanel.loadLevel(levelId);
        loadSceneActors();
        SpriteScene.initSprites(GameVars.spriteData.length);
      } 
      break;
      case 2:
      {
        loadAnimActors(GameVars.animations[55]);
        pendingText = TextTable.dialog(49)[0];
        panelView.playTrack(0);
      }
      break;
      case 3:
      {
        loadAnimActors(GameVars.animations[59]);
        pendingText = TextTable.dialog(63)[0];
      }
      break;
    }
    
    filmId = filmID;
    gameState = 4;
  }
  
  /**
   * Clears the film's text, counters and id together so the next film starts at step 0.
   */
  private void resetFilm() 
  {
    pendingText = null;
    animTick = 0;
    slideOffset = 0;
    filmStep = 0;
    filmId = 0;
  }
  
  /**
   * Opens the character menu (gameState 17) directly at section modeID with the first category. In
   * tutorial step 2, opening the top menu also shows banner text 160.
   */
  public static void enterMode(int modeID) 
  {
    panelView.playTrack(6);
    panelView.category = 0;
    secondMenuState = modeID;
    gameState = 17;
    if (GameData.tutorial && modeID == 0 && Scenario.getStep(0) == 2) 
    {
      panelView.resetBanner();
      panelView.startBanner(TextTable.text[160], -1);
    }
  }
  
  /**
   * Opens the character menu at section 5. Its tutorial banner is text 161, the same one that
   * cancelling level 50 restores.
   */
  static void enterDefaultMode() 
  {
    panelView.category = 0;
    secondMenuState = 5;
    gameState = 17;
    if (GameData.tutorial && Scenario.getStep(0) == 2) 
    {
      panelView.resetBanner();
      panelView.startBanner(TextTable.text[161], -1);
    }
  }
  
  /**
   * Returns from the character menu to play, clearing selection, blink, lists and scrolling.
   * Tutorial step 2 gets a banner and hint 24, and step 3 advances to 4 with hint 23. At most one
   * of the two applies, since the first leaves the step at 2.
   */
  public static void closeCharacterMenu() 
  {
    itemList = null;
    panelView.menuIndex = 0;
    panelView.blink = 0;
    panelView.category = 0;
    panelView.resetScroll();
    panelView.resetTextScroll();    
    TextDraw.setScrolling(false);
    secondMenuState = 0;
    Keys.everyFrames(0);
    if (GameData.tutorial && Scenario.getStep(0) == 2) 
    {
      panelView.resetBanner();
      panelView.startBanner(TextTable.text[159], -1);
      GameCanvas.statusPanel.showHint(24);
    }
    if (GameData.tutorial && Scenario.getStep(0) == 3)
    {
      Scenario.setStep(0, 4);
      GameCanvas.statusPanel.showHint(23);
    }      
    gameState = 7;
  }
  
  /**
   * Input for the character menu, one secondMenuState case per frame. Levels not listed fall to
   * the default, where any key closes the menu.
   */
  private void updateSecondMenu() 
  {
    GameData.log("SecondMenu-State = " + secondMenuState);
    switch (secondMenuState) 
    {
      case 0:
      {
        panelView.handleMenuInput();
      }
      return;
      case 1:
      {
        panelView.handleOptionInput();
      }
      return;
      case 2:
      {
        // Category tabs: left and right move between 0 and 3 without wrapping and reset scrolling.
        // 51488 joins 32768, fire and down, so any of them enters the grid at level 20.
        MenuScreen screen = panelView;
        if (Keys.everyFrames(3))   
        {
          screen.blink++;
          screen.blink %= 2;
        }
        if (wasPressed(65536))  
        {            
          Keys.everyFrames(0);
          screen.blink = 0;
          secondMenuState = 0;
          screen.resetTextScroll();
        }
        else if (wasPressed(51488)) 
        {
          Keys.everyFrames(0);
          screen.blink = 0;
          secondMenuState *= 10;
        }
        else if (wasPressed(4112)) 
        {
          if (screen.category > 0)    
            screen.category--;
          screen.resetScroll();
          screen.resetTextScroll();
        } 
        else if (wasPressed(8256)) 
        {
          if (screen.category < 3) 
            screen.category++;
          screen.resetScroll();
          screen.resetTextScroll();
        }
      } 
      return;
      case 3: 
      {
        // Equipment view: left and right cycle subIndex through the party with wrap, up and down
        // move the row, and confirm opens the upgrade view at 30.
        MenuScreen screen = panelView;
        if (wasPressed(65536)) 
        {
          screen.resetScroll();
          screen.resetTextScroll();
          secondMenuState = 0;
          screen.subIndex = 0;
          screen.scrollOffset = 0;
        } 
        else if (wasPressed(49184)) 
        {
          screen.resetTextScroll();
          secondMenuState *= 10;
        } 
        else if (wasPressed(4112)) 
        {
          screen.resetScroll();
          screen.resetTextScroll();
          screen.subIndex--;
          if (screen.subIndex < 0)
            screen.subIndex = GameData.partySize - 1;
        } 
        else if (wasPressed(8256)) 
        {
          screen.resetScroll();
          screen.resetTextScroll();
          screen.subIndex++;
          if (screen.subIndex >= GameData.partySize)
            screen.subIndex = 0;
        } 
        else if (wasPressed(1028)) 
        {
          screen.resetTextScroll();
          screen.pressUp();
        } 
        else if (wasPressed(2304)) 
        {
          screen.resetTextScroll();
          screen.pressDown();
        }
      } 
      return;
      case 4: 
      {
        MenuScreen screen = panelView;
        // Rank view: confirm opens level 40 only while a higher rank exists, otherwise it shows
        // text 141.
        if (wasPressed(65536)) 
        {
          closeCharacterMenu();
        }
        else if (wasPressed(49184)) 
        {
          if (GameData.rank + 1 < TextTable.rankNames().length) 
            secondMenuState *= 10;
          else
            screen.queueMessage(TextTable.text[141]);
        }
        else if (wasPressed(1028)) 
        {
          screen.resetTextScroll();
          screen.pressUp();
        } 
        else if (wasPressed(2304)) 
        {
          screen.resetTextScroll();
          screen.pressDown();
        }
      } 
      return;
      case 5:
      {
        panelView.handleCellInput();
      }
      return;
      case 6:
      {
        // Two pages switched by left and right, wrapping between 0 and 1; only page 1, the task
        // list, scrolls.
        MenuScreen screen = panelView;
        if (wasPressed(65536)) 
        {
          closeCharacterMenu();
        } 
        else if (wasPressed(4112)) 
        {
          screen.secondary--;
          if (screen.secondary < 0)
            screen.secondary = 1;
          screen.resetScroll();
          screen.resetTextScroll();
        } 
        else if (wasPressed(8256)) 
        {
          screen.secondary++;
          if (screen.secondary > 1)
            screen.secondary = 0;
          screen.resetScroll();
          screen.resetTextScroll();
        }
        if (screen.secondary == 1)
        {
          if (wasPressed(1028)) 
          {
            screen.resetTextScroll();
            screen.pressUp();
          } 
          else if (wasPressed(2304)) 
          {
            screen.resetTextScroll();
            screen.pressDown();
          }
        }
      }
      return;
      case 10:
      {
        panelView.handleSelect();
      }
      return;
      case 20:
      {
        // Grid focus: confirm opens the choice box at 200 only when the category holds items; back
        // returns to 2.
        MenuScreen screen = panelView;
        if (wasPressed(65536)) 
        {
          screen.resetScroll();
          secondMenuState /= 10;
        } 
        else if (wasPressed(49184)) 
        {
          if (GameData.itemCount(screen.category) > 0)
            secondMenuState *= 10;
        } 
        else if (wasPressed(1028)) 
        {
          screen.resetTextScroll();
          screen.pressUp();
        } 
        else if (wasPressed(2304)) 
        {
          screen.resetTextScroll();
          screen.pressDown();
        } 
        else if (wasPressed(4112)) 
        {
          screen.resetTextScroll();
          screen.pressLeft();
        } 
        else if (wasPressed(8256)) 
        {
          screen.resetTextScroll();
          screen.pressRight();
        }
      } 
      return;
      case 30:
      {
        MenuScreen screen = panelView;
        // Upgrade confirmation. Keys other than back and confirm leave the view open; both of
        // those return to 3 afterwards. An upgrade needs the next level's cost in money and, when
        // that level names a material, at least one of it. The material test reduces to: a
        // material is named and none is held. On success money and material are taken and the
        // equipment level rises.
        if (!wasPressed(65536)) 
        {
          if (!wasPressed(49184))
            return;
          short gearLevel = GameData.equipLevel(screen.subIndex, screen.getAbsoluteIndex());
          short gearId = GameData.equipId(screen.subIndex, screen.getAbsoluteIndex());
          if (gearLevel < GameData.maxItemLevel) 
          {
            if (GameData.hasMoney(GameData.upgradeCost(gearLevel + 1, gearId))) 
            {
              int material;
              if ((material = GameData.upgradeMaterial(gearLevel + 1, gearId)) >= 0 && (material < 0 || GameData.countOf(material) < 1)) 
              {
                screen.queueMessage(TextTable.text[97]);
              } 
              else 
              {
                GameData.spendMoney(GameData.upgradeCost(gearLevel + 1, gearId));
                GameData.changeItem(material, 1, -1);
                GameData.upgradeEquip(screen.subIndex, screen.getAbsoluteIndex());
                screen.queueMessage(TextTable.text[96]);
              }
            } 
            else
              screen.queueMessage(TextTable.text[98]);
          } 
          else
            screen.queueMessage(new StringBuffer().append(GameData.itemName(gearId)).append(TextTable.text[99]).toString());
        }
        screen.resetTextScroll();
        secondMenuState /= 10;
      } 
      return;
      case 40:
      {
        // Rank-up needs at least one rankItem and a selected index of 0 or less. It raises rank by
        // one and calls changeItem on rankItem with -1. At rank plus index 6 the menu closes and
        // rankMaxed is set; when no higher rank is left afterwards, the view drops back to 4.
        MenuScreen screen = panelView;
        if (wasPressed(65536)) 
        {
          secondMenuState /= 10;
        } 
        else if (wasPressed(49184)) 
        {
          if (GameData.countOf(GameData.rankItem) > 0) 
          {
            // Holds only when getAbsoluteIndex() is 0 or less.
            if (GameData.rank >= GameData.rank + screen.getAbsoluteIndex()) 
            {
              if (GameData.rank + screen.getAbsoluteIndex() == 6)
              {
                closeCharacterMenu();
                GameData.rankMaxed = true;
                GameData.rank++;
                GameData.changeItem(GameData.rankItem, 0, -1);
                return;
              } 
              GameData.rank++;
              GameData.changeItem(GameData.rankItem, 0, -1);
              screen.queueMessage(new StringBuffer().append(TextTable.text[107]).append(GameData.rankName(GameData.rank)).append(TextTable.text[108]).toString());
              if (GameData.rank + 1 >= TextTable.rankNames().length)
                secondMenuState /= 10;
            } 
            else
              screen.queueMessage(TextTable.text[109]);
          } 
          else
            screen.queueMessage(TextTable.text[110]);
          screen.resetTextScroll();
        }
      } 
      return;
      case 50:
      {
        // Meridian confirmation. Result 1 buys the cell's meridian when money covers meridianCost
        // and its status is below 2, then plays track 10, sets hero flag 56 and closes the menu.
        // Otherwise it queues a message built with text 153 and returns to 5. Result 2 cancels
        // back to 5.
        MenuScreen screen = panelView;
        switch (screen.handleConfirm("?", 1)) 
        {
          case 1: 
          {
            // cellOrder maps the cursor to a cell position and cellIds that to a cell id; the same
            // id yields both the skill and its cost.
            int meridian = GameData.skillForCell(0, screen.cellIds[screen.cellOrder[screen.cursor]]);
            short cost;
            if (GameData.hasMoney(cost = GameData.meridianCost(screen.cellIds[screen.cellOrder[screen.cursor]]))
              && GameData.skillStatus(0, meridian) < 2) 
            {
              GameData.spendMoney(cost);
              GameData.openMeridian(0, meridian);
              if (GameData.tutorial && Scenario.getStep(0) == 2) 
              {
                screen.resetBanner();
                Scenario.setStep(0, 3);
              }
              screen.playTrack(10);
              GameVars.sprites[heroIndex].setFlag(56, true);
              closeCharacterMenu();
            } 
            else
            {
              screen.queueMessage(new StringBuffer("\u91d1\u5e01").append(TextTable.text[153]).toString());        
              secondMenuState /= 10;
            }
          } 
          return;
          case 2: 
          {
            screen.stage = 0;
            screen.resetScroll();
            screen.resetTextScroll();
            secondMenuState /= 10;
            if (GameData.tutorial && Scenario.getStep(0) == 2) 
            {
              screen.resetBanner();
              screen.startBanner(TextTable.text[161], -1);
            }
          } 
          break;
        }
      } 
      return;
      case 100:
      {
        panelView.handleGearGrid();
      }
      return;
      case 200:
      {
        MenuScreen screen = panelView;
        // Choice box for the selected item. It is drawn here with placeholder labels only to read
        // the choice; the visible labels come from paintFrame's call with the same count. -2 goes
        // back to 20.
        switch (screen.category) 
        {
          case 0:
          case 1: 
          {          
            switch (screen.drawChoiceBox(graphics, new String[] {"1", "2", "3"}, 176, true)) 
            {
              case -2: 
                secondMenuState /= 10;
                break;
              case 0:
              {
                short item;
                // First choice: gear is equipped and the box stays. A consumable of type 4 jumps
                // to 400. Type 9 needs currency 0 at least equal to its price, then applies its
                // effect, calls changeItem with -1 and returns to 20. Other consumables and
                // readable items go to 2000.
                if (GameData.isGear(item = GameData.itemId(screen.category, screen.getAbsoluteIndex()))) 
                {
                  GameData.equip(0, screen.getAbsoluteIndex());
                  break;
                } 
                if (GameData.isConsumable(item)) 
                {
                  int itemType;
                  if ((itemType = GameData.itemType(item)) == 4) 
                  {
                    secondMenuState = 400;
                    break;
                  } 
                  if (itemType == 9)
                  {
                    if (GameData.getCurrency(0) < GameData.itemPrice(item))
                    {
                      panelView.queueMessage(new StringBuffer().append(TextTable.text[44]).append(GameData.itemPrice(item)).append(TextTable.text[45]).append(TextTable.symbols[4]).toString());            
                      break;
                    } 
                    GameData.applyEffect(GameData.itemEffect(item));
                    GameData.changeItem(item, 1, -1);
                    secondMenuState /= 10;
                    return;
                  } 
                  secondMenuState *= 10;
                  break;
                } 
                if (GameData.isReadable(item))
                {
                  secondMenuState *= 10;
                  break;
                }
              }
              return;
              case 1:
                // The second choice jumps two levels at once, from 200 to the 20000 confirmation.
                secondMenuState *= 100;
                break;
              case 2:
                secondMenuState /= 10;
                break;
            }
          }
          break;
          case 2:
          case 3:
          { 
            switch (screen.drawChoiceBox(graphics, new String[] {"1", "2"}, 176, true)) 
            {
              case -2: 
                secondMenuState /= 10;
                break;
              case 0:
                // For categories 2 and 3 it is the first choice that jumps to 20000.
                secondMenuState *= 100;
                break;
              case 1:
                secondMenuState /= 10;
                return;
              default:
                return;
            }
          }
          break;
        }
      }
      return;
      case 2000:
      {
        panelView.handleItemUse();
      }
      return;
      case 10000:
      {
        panelView.closeStatChanges();
      }
      return;
      case 20000:
      case 200000:
      case 2000000:
      {
        panelView.handleItemAction();
      }
      return;
      default: 
      {
        // Unlisted levels, such as 7 and 400, close the menu on any key, since -1 matches every
        // bit.
        if (wasPressed(-1)) 
        {
          closeCharacterMenu();
        }
      }
      break;
    }
  }
  
  /**
   * Opens the pause menu (gameState 9) with selection and tick reset and music stopped; backing
   * out of it restarts track 2.
   */
  public static void showPauseMenu() 
  {
    gameState = 9;
    menuSelection = 0;
    tick = 0;
    MenuScreen.stopTrack(-1);
  }
  
  /**
   * Reuses gameState 9, with gameOver switching it to the game-over prompt; tick resets and track
   * 4 plays.
   */
  public static void showGameOver() //退出游戏
  {
    tick = 0;
    gameOver = true;
    gameState = 9;
    panelView.playTrack(4);
  }
  
  /**
   * Refreshes every slot's summary from storage, remembers the caller's gameState for the return,
   * and opens the save menu (gameState 18). loadMode true loads or starts games; false saves.
   */
  final void openSaveMenu(boolean loadMode) 
  {
    for (int i = 0; i < GameData.slotUsed.length; ++i) 
    {
      GameData.loadSlotInfo(i);
    }
    this.loadMode = loadMode;  
    previousState = gameState;
    subState = 0; 
    gameState = 18;
  }
  
  /**
   * Save menu. It draws three slot panels 54 pixels apart over the menu background when opened
   * from the main menu, else over the frozen scene. Then subState runs: 0 picks a slot, 1 and 5
   * are action lists for a used slot when saving and loading, 2 loads, 3 deletes, 4 saves over a
   * slot, 6 starts a new game on an empty slot, 7 saves into an empty slot.
   */
  private void updateSaveMenu() //存档、读取档
  {    
    if (previousState == 5)    Canvas2D.drawImage(graphics, menuBackground, 0, 0);
    else
    {
      MapRenderer.draw(cameraX, cameraY, graphics);    
      spriteManager.render();
    }
    panelView.drawUiImage(0, 0, 12, 100);
    panelView.drawUiImage(0, 0, 12, 127);
    // One buffer serves every line and is emptied after each draw.
    StringBuffer info = new StringBuffer();
    for (int i = 0; i < 3; ++i)
    {
      if (i != selectedSlot)      panelView.drawUiImage(0, i * 54, 12, 128);      
      else                        panelView.drawUiImage(0, i * 54, 12, 129);
      if (GameData.slotUsed[i])
      {
        info.append(TextTable.text[53]);
        info.append(TextTable.symbols[13]);
        info.append(GameData.slotMonth[i]);
        info.append(TextTable.text[54]);
        info.append(GameData.slotDay[i]);
        info.append(TextTable.text[55]);
        info.append(GameData.slotHour[i]);
        info.append(TextTable.symbols[13]);
        // Pads minutes to two digits, so 7 prints as 07.
        info.append(GameData.slotMinute[i] < 10 ? "0" : "");
        info.append(GameData.slotMinute[i]);
        // The two lines are centred as a block in the 48-pixel panel. With Font.height 12, y = 32
        // + (48 - 24) / 2 = 44 for slot 0 and 98 for slot 1.
        TextDraw.drawOutlined(graphics, info.toString(), 17, 32 + (48 - (Font.height << 1) >> 1) + i * 54, 
                                  0, 12369084, 20);        
        info.delete(0, info.length());     
        info.append(TextTable.text[154]);
        info.append(TextTable.symbols[13]);
        info.append(GameData.slotLevel[i]);
        info.append(TextTable.text[155]);
        info.append(GameData.slotRank[i]);
        info.append(TextTable.text[156]);
        info.append(GameData.slotStage[i]);
        info.append(TextTable.text[157]);        
        TextDraw.drawOutlined(graphics, info.toString(), 17, 32 + (48 - (Font.height << 1) >> 1) + Font.height + i * 54, 
                                  0, 12369084, 20);
        info.delete(0, info.length()); 
      }
      else
      {    
        info.append(TextTable.text[57]);
        info.append(TextTable.text[56]);
        TextDraw.drawOutlined(graphics, info.toString(), -1, 32 + (48 - Font.height >> 1) + i * 54, 
                                      0, 12369084, 20);
        info.delete(0, info.length());  
      }
    }    
   
    switch (subState)
    {
      case 0:
      {
        if (wasPressed(49184)) 
        {          
          // A used slot opens an action list; an empty slot goes straight to a confirmation, new
          // game when loading and save when saving. clearInputs keeps the confirm key from also
          // answering the next screen.
          if (GameData.slotUsed[selectedSlot])
          {
            TextDraw.setScrolling(false);
            if (loadMode)
            {
              panelView.openList(3);            
              subState = 5;
            }
            else
            {
              panelView.openList(2);
              subState = 1;
            }                        
          } 
          else if (loadMode) 
            subState = 6; //新游戏
          else
            subState = 7;
          
          clearInputs(0);
        } 
        else if (wasPressed(65536)) 
        {
          gameState = previousState;          
        }
        
        // 5140 and 10560 cover both axes, so left or up moves back and right or down moves
        // forward, wrapping over slots 0 to 2.
        if (wasPressed(5140))  
        {
          if (--selectedSlot < 0)   selectedSlot = 2;
        } 
        else if (wasPressed(10560) && ++selectedSlot > 2) 
        {
          selectedSlot = 0;
        }
      } 
      break;
      case 1:
      {
        panelView.handleListInput();      
        // choice stays 0 while result is -1, the value written back after each use. In save mode,
        // 1 overwrites the slot (subState 4) and 2 loads it (subState 2).
        int choice = panelView.result + 1;
        if (choice == 2)
        {
          panelView.result = -1;
          subState = 2;          
        }
        else if (choice == 1)
        {
          panelView.result = -1;
          subState = 4;     
        }
        
        if (wasPressed(65536)) 
          subState = 0;
      }
      break;
      case 2: //读档
      {
        // Load: confirm resets all run data before reading the slot, then starts level loading in
        // gameState 2.
        int choice = panelView.handleConfirm(new StringBuffer().append(TextTable.text[59]).append(TextTable.text[56]).append(TextTable.symbols[6]).toString(), -1);
        
        if (choice == 1) 
        {
          if (gameState == 17) 
          {
            secondMenuState = 0;
            panelView.resetScroll();
          }
          resetGameState();
          GameData.loadSlot(selectedSlot);
          TextDraw.setScrolling(false);
          gameState = 2;
          subState = 0;              
        }
        else if (choice == 2) 
        {
          subState = 0;
          TextDraw.setScrolling(false);          
        }
        
        if (wasPressed(65536)) 
        {
          TextDraw.setScrolling(false);
          subState = 0;
        }
      }
      break;
      case 3: //删档
      {
        // Delete: removes both record stores of the slot, named from GameData.storeName with -ID=
        // or -Bag-ID= and the slot number. Any RecordStoreException is ignored, and the slot is
        // marked empty either way.
        int choice = panelView.handleConfirm(new StringBuffer().append(TextTable.text[61]).append(TextTable.text[56]).append(TextTable.symbols[6]).toString(), -1);
        
        if (choice == 1) 
        {
          try 
          {
            RecordStore.deleteRecordStore(new StringBuffer().append(GameData.storeName).append("-ID=").append(selectedSlot).toString());
            RecordStore.deleteRecordStore(new StringBuffer().append(GameData.storeName).append("-Bag-ID=").append(selectedSlot).toString());
          } 
          catch (RecordStoreException e)
          {
          }
          
          GameData.slotUsed[selectedSlot] = false;
          TextDraw.setScrolling(false);
          subState = 0;              
        }
        else if (choice == 2) 
        {
          subState = 0;
          TextDraw.setScrolling(false);          
        }
        
        if (wasPressed(65536)) 
        {
          TextDraw.setScrolling(false);
          subState = 0;
        }
      }
      break;
      case 4: //存档
      {
        // Save: writes the slot, returns to the screen that opened the menu and shows banner text
        // 42.
        int choice = panelView.handleConfirm(new StringBuffer().append(TextTable.text[60]).append(TextTable.text[56]).append(TextTable.symbols[6]).toString(), -1);
        
        if (choice == 1) 
        {
          TextDraw.setScrolling(false);
          GameData.saveSlot(selectedSlot);
          subState = 0;     
          gameState = previousState;
          panelView.startBanner(TextTable.text[42], 1);
        }
        else if (choice == 2) 
        {
          subState = 0;
          TextDraw.setScrolling(false);          
        }
        
        if (wasPressed(65536)) 
        {
          TextDraw.setScrolling(false);
          subState = 0;
        }
      }
      break;
      case 5:
      {
        panelView.handleListInput();      
        // In load mode, 1 loads the slot (subState 2) and 2 deletes it (subState 3).
        int choice = panelView.result + 1;
        if (choice == 1)
        {
          panelView.result = -1;
          subState = 2;          
        }
        else if (choice == 2) 
        {
          panelView.result = -1;
          subState = 3;     
        }
        
        if (wasPressed(65536)) 
          subState = 0;        
      }
      break;
      case 6:
      {
        // New game: confirm plays film 2, which ends in level loading.
        int choice = panelView.handleConfirm(new StringBuffer().append(TextTable.text[62]).append(TextTable.symbols[6]).toString(), -1);        
        if (choice == 1) 
        {
          if (gameState == 17) 
          {
            secondMenuState = 0;
            panelView.resetScroll();
          }
          subState = 0;
          TextDraw.setScrolling(false);          
          enterFilm(2);
        }
        else if (choice == 2) 
        {
          subState = 0;
          TextDraw.setScrolling(false);          
        }
        
        if (wasPressed(65536)) 
        {
          TextDraw.setScrolling(false);
          subState = 0;
        }
      }
      break;
      case 7:
      {
        int choice = panelView.handleConfirm(new StringBuffer().append(TextTable.text[63]).append(TextTable.symbols[6]).toString(), -1);        
        if (choice == 1) 
        {          
          TextDraw.setScrolling(false);
          GameData.saveSlot(selectedSlot);
          subState = 0;     
          gameState = previousState;
          panelView.startBanner(TextTable.text[42], 1);
        }
        else if (choice == 2) 
        {
          subState = 0;
          TextDraw.setScrolling(false);          
        }
        
        if (wasPressed(65536)) 
        {
          TextDraw.setScrolling(false);
          subState = 0;
        }
      }
      break;
    }
  }
  
  /**
   * Startup loader (gameState 6), one step per frame at multiples of 5: scenario, text, game data,
   * animations, UI images, film 1 set-up, then persistent actor images in ten batches. At 100 it
   * resets the counter and shows the sound prompt (gameState 8). Steps depend on earlier ones,
   * e.g. animations (15) must exist before film 1 (40) loads their actors.
   */
  private void updateStartupLoading() //主菜单加载
  {      
    Canvas2D.clear(graphics, 0);
    TextDraw.drawOutlined(graphics, new StringBuffer().append(TextTable.text[50]).append(loadProgress).append(TextTable.symbols[2]).toString(), -1, 168, 15597476, 6362880, 20);      
    int barWidth = 150 * loadProgress / 100;      
    Canvas2D.fillRect(graphics, 13, 159, barWidth, 4, 11927584);            
    Canvas2D.drawImage(graphics, loadingImage, 88, 173, 33);
           
    switch (loadProgress)
    {
      case 0:
      {
        Scenario.init();
      }
      break;  
      case 5:
      {
        TextTable.load();
      }
      break;
      case 10:
      {
        GameData.init();
      }
      break;
      case 15:
      {
        loadAllAnimations();
      }
      break;
      case 20:
      {         
        if (GameData.debug)       ResourceLoader.loadImage("/check.png");       
        filmImage = ResourceLoader.loadImage("/UI/film.png");
        iconImage = ResourceLoader.loadImage("/UI/ppIcon.png");
        nameBackground = ResourceLoader.loadImage("/UI/namebk.png");     
        listIconImage = ResourceLoader.loadImage("/UI/listIcon.png");        
        moneyNumImage = ResourceLoader.loadImage("/UI/moneynum.png");   
        npcIconImage = ResourceLoader.loadImage("/UI/NpcIcon.png");   
      }
      break;
      case 25:
      {
        pointImage = ResourceLoader.loadImage("/UI/point.png");
        speedKeyImage = ResourceLoader.loadImage("/UI/speedkey.png");
        lineImages[0] = ResourceLoader.loadImage("/UI/line1.png");
        lineImages[1] = ResourceLoader.loadImage("/UI/line2.png");
      }
      break;
      case 30:
      {
        for (int i = 0; i < hitNumImages.length; i++) 
          hitNumImages[i] = ResourceLoader.loadImage("/UI/hitnum" + (i + 1) + ".png");
        for (int i = 0; i < numImages.length; i++)    
          numImages[i] = ResourceLoader.loadImage("/UI/num" + (i + 1) + ".png");    
      }
      break;
      case 35:
      {
        dialogImage = ResourceLoader.loadImage("/UI/dalog.png");        
        labelImage = ResourceLoader.loadImage("/UI/label.png");
        bossBloodImage = ResourceLoader.loadImage("/UI/bossBlood.png");        
      }
      break;
      case 40:
      {
        // enterFilm sets gameState 4, so it is set back to 6 here to keep loading; filmId 1 stays
        // set for after the sound prompt.
        enterFilm(1);
        gameState = 6;
      }
      break;
      case 45:
      {
        loadAnimActors(GameVars.animations[12]);
      }
      break;
      case 50:
      case 55:
      case 60:
      case 65:
      case 70:
      case 75:
      case 80:
      case 85:
      case 90:
      case 95:
      {
        // Loads the images flagged 0 in actorFlags in ten batches of length / 10. With 110 flags,
        // c is 11, and batch (95 - 50) / 5 = 9 loads ids 99 to 109 along with any remainder.
        int length = actorFlags.length;
        int c = length / 10;
        int batch;
        if ((batch = (loadProgress - 50) / 5) == 9) 
        {
          for (int i = batch * c; i < length; ++i) 
            if (actorFlags[i] == 0) 
              actorImages[i] = ResourceLoader.loadImage("/actor/" + i + ".png");
        } 
        else 
        {
          for (int i = batch * c; i < (batch + 1) * c; ++i)
            if (actorFlags[i] == 0) 
              actorImages[i] = ResourceLoader.loadImage("/actor/" + i + ".png");
        }
      } 
      break;  
      case 100:
      {
        // Returns before the increment so loadProgress stays 0 for the level loader.
        loadProgress = 0;
        gameState = 8;
        return;
      } 
    }
    loadProgress += 5;
  }
   
  /**
   * Frees scene resources, loads the menu images and opens the main menu (gameState 5). Selection
   * starts at entry 1, or entry 2 when any save slot holds data. canReturn false makes the help
   * and sound pages return here.
   */
  public final void enterMainMenu() //载入的主菜单界面
  {
    releaseResources(true);
    splashImage = ResourceLoader.loadImage("/UI/splash.png");
    menuBackground = ResourceLoader.loadImage("/UI/menu.png");
    tick = 0;
    menuSelection = 1;
    for (int i = 0; i < GameData.slotUsed.length; ++i) 
    {
      if (GameData.loadSlotInfo(i))
      {
        menuSelection = 2;
      }
    }
    canReturn = false;
    panelView.playTrack(1);
    gameState = 5;
  }
  
  /**
   * Resets run state before a new game or a load: clears exitToMenu, closes dialogs, and empties
   * the message queue by replacing it with a new array of the same length. It then resets the
   * panels, scenario and data and sets levelId to the start level.
   */
  private void resetGameState()
  {
    exitToMenu = false;
    panelView.dialogActive = false;
    panelView.hasQueued = false;
    panelView.queue = new String[panelView.queue.length];
    StatusPanel.reset();
    Scenario.reset();
    GameData.reset();
    sceneCounter = 0;    
    levelId = GameData.startLevel;
  }
    
  /**
   * Pause menu body. It draws seven entries, relabelling entry 4 each frame to match soundOn, then
   * takes input unless a queued message is showing. Confirm runs the row's action; back resumes
   * play (gameState 7) and restarts track 2.
   */
  private void updatePauseMenu()
  {
    if (TextTable.pauseMenu == null)   return;
    
    MenuScreen.drawFrameImage(88, 104, 12, 100);
    MenuScreen.drawFrameImage(88, 104, 12, 1);
    TextTable.pauseMenu[4] = soundOn ? TextTable.text[130] : TextTable.text[131];    
    // Rows 0 to 2 take the first color of each set and rows 3 to 6 the later ones.
    panelView.drawColorList(graphics, TextTable.pauseMenu, new int[][] 
    {
      {16711680, 16711680, 16711680, 16777215, 16777215, 16777215, 16777215}, 
      {255, 255, 255, 0, 0, 0, 0, 0}
    }, 18, 36, 140, 154, 7, 138, 8);
        
    if (panelView.hasQueued) 
    {
      panelView.showQueued();
      tick = 0;
      return;
    }
    if (tryUp(true)) panelView.pressUp();
    if (tryDown(true)) panelView.pressDown();

    if (wasPressed(49184)) 
    {
      switch (panelView.getAbsoluteIndex()) 
      {
        case 0:
          menuManager.open(2);
          break;
        case 1:
        { 
          int openedCount = 0;
          // Counts meridians with status above 1; when every one is open, a message is queued
          // instead of opening menuManager screen 3.
          for (int i = 0; i < GameData.meridianCount(0); i++) 
          {
            if (GameData.skillStatus(0, i) > 1) 
            {
              openedCount++;
            }
          }

          if (openedCount < GameData.meridianCount(0)) 
            menuManager.open(3);
          else 
            panelView.queueMessage("\u7ecf\u8109\u5df2\u5168\u90e8\u5f00\u542f\u3002");
        } 
        break;
        case 2: 
          menuManager.open(4);
          break;
        case 3:
          menuManager.showHelp();
          break;
        case 4:
          // Flips only the flag; the relabelled entry appears on the next frame.
          soundOn = !soundOn;
          break;
        case 5:
          gameState = 11;
          pendingMenuType = 3;
          break;
        case 6: 
          // From the next frame gameState 9 shows the leave-game confirmation instead of this
          // menu.
          confirmPending = true;
          break;
      }
      tick = 0;
      return;
    } 
    if (wasPressed(65536)) 
    {
      panelView.resetScroll();
      gameState = 7;
      tick = 0;
      panelView.playTrack(2);
    }
  }
}
