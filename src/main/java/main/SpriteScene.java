/*
 * Runs the gameplay scene for a 176×208 view. It keeps a table of sprite records read from a flat
 * data array, binds pooled Sprite objects to records as the camera nears them and frees them as it
 * moves away, ticks and animates live sprites, moves the camera toward a followed sprite or a
 * fixed focus point, and draws the map, depth-sorted sprites and overlays. initSprites must run
 * first, because it sizes every per-sprite array that the other methods index by sprite number.
 * Positions are fixed point with 8 fraction bits, so the code shifts right by 8 before comparing
 * them with the pixel-based camera.
 */
package main;

import unnamed.Canvas2D;
import unnamed.Effects;
import unnamed.Font;
import unnamed.MapRenderer;
import unnamed.TextDraw;

// ------------------ Gameplay screen: sprite engine, camera and per-tick update, and render ------------------ 
public final class SpriteScene {

    /**
     * Scratch arrays sized in initSprites and refilled by sortAndDrawSprites on each draw; entries
     * at one index describe one candidate sprite during the sort.
     */
    private static int[] spriteDepths;
    private static int[] spriteYs;
    private static int[] spriteOrder;

    /**
     * Fixed camera target in pixels and the largest per-axis step moveToFocus may take toward it,
     * set by setFocus and read only while GameVars.focusLocked is true.
     */
    private static int focusX;
    private static int focusY;
    private static int focusRange;

    // Binds the first free pool sprite to the given sprite index and loads its data
    private static Sprite acquireSprite(int index) {
        // The pool has one slot per record, yet the scan still yields null when every slot is
        // marked used, so callers must accept a null sprite.
        int slot = 0;

        while(true) {
            Sprite sprite;
            if(slot < GameVars.spriteCount) {
                if(GameVars.slotUsed[slot]) {
                    ++slot;
                    continue;
                }

                // slotOwner links the slot back to the record index so manageSprites and
                // releaseInactive can find and free it by matching the index.
                GameVars.slotOwner[slot] = (short)index;
                GameVars.slotUsed[slot] = true;
                GameVars.pool[slot].reset();
                sprite = GameVars.pool[slot];
            } else {
                sprite = null;
            }

            GameVars.sprites[index] = sprite;
            // load fills the pooled object from the record that starts at spriteBase[index] in
            // spriteData.
            if(sprite != null) GameVars.sprites[index].load(GameVars.spriteData, GameVars.spriteBase[index], index);
            return GameVars.sprites[index];
        }
    }

    /**
     * Drops every live sprite except the focus sprite and persistent ones, and frees every pool
     * slot owned by a dropped index without resetting the pooled object (acquireSprite resets it
     * on reuse). It then clears flags[3] on the focus sprite; sortAndDrawSprites only draws
     * sprites with flags[3] set, so the focus sprite is hidden until that flag is set again.
     */
    static void releaseInactive() {
        for(int i = 0; i < GameVars.spriteCount; ++i) {
            if(GameVars.sprites[i] != null && !GameVars.sprites[i].equals(GameVars.focusSprite) && !GameVars.sprites[i].persistent) {
                GameVars.sprites[i] = null;
                // Unlike manageSprites, this inner loop does not stop at the first matching slot.
                for(int slot = 0; slot < GameVars.spriteCount; ++slot) if(GameVars.slotOwner[slot] == i) GameVars.slotUsed[slot] = false;
            }
        }

        if(GameVars.focusSprite != null) {
            GameVars.focusSprite.flags[3] = false;
        }
    }

    /**
     * Nulls every non-persistent live sprite, then marks all pool slots unowned (-1) and free.
     * Persistent sprites are built with new in initSprites rather than taken from the pool, so
     * they stay in the table. Only the sprite table is null-checked; the slot loop assumes
     * slotOwner and slotUsed hold spriteCount entries.
     */
    static void clearSprites() {
        int i;
        if(GameVars.sprites != null) {
            for(i = 0; i < GameVars.spriteCount; ++i) {
                if(GameVars.sprites[i] != null && !GameVars.sprites[i].persistent) {
                    GameVars.sprites[i] = null;
                }
            }
        }

        for(i = 0; i < GameVars.spriteCount; ++i) {
            GameVars.slotOwner[i] = -1;
            GameVars.slotUsed[i] = false;
        }
    }

    /**
     * Rebuilds sprite state and places the hero. It reloads each live sprite from its record. If a
     * sprite's triggerId equals GameVars.triggerId (outside autoplay), the hero is moved just past
     * that sprite's edge on the side given by dirState[1]. Otherwise a pending touch position from
     * GameData is applied once. The camera then snaps to the hero, and records near the new camera
     * get pool sprites.
     */
    final void updateScene() {
        GameVars.focusSprite.reset();
        int targetX = 0;
        int targetY = 0;
        int targetDir = 0;

        int i;
        Sprite sprite;
        for(i = 0; i < GameVars.spriteCount; ++i) {
            if((sprite = GameVars.sprites[i]) != null) {
                sprite.load(GameVars.spriteData, GameVars.spriteBase[i], i);
                // When several sprites match, the last one in index order wins, because each match
                // overwrites the target.
                if(GameVars.triggerId > 0 && !GameVars.autoPlay && sprite.triggered && GameVars.triggerId == sprite.triggerId) {
                    int offsetX = 0;
                    int offsetY = 0;
                    // Codes 0–3 pick the top, bottom, left or right edge, with getBounds(false)
                    // indices 0–3 read as left, top, right and bottom pixel offsets. Example for
                    // code 0: sprite y pixel 100 with top -16 gives offsetY -17 and targetY pixel
                    // 83.
                    switch(sprite.dirState[1]) {
                    case 0:
                        offsetY = sprite.getBounds(false)[1] - 1;
                        break;
                    case 1:
                        offsetY = sprite.getBounds(false)[3] + 1;
                        break;
                    case 2:
                        offsetX = sprite.getBounds(false)[0] - 1;
                        offsetY = 0;
                        break;
                    case 3:
                        offsetX = sprite.getBounds(false)[2] + 1;
                        offsetY = 0;
                    }

                    // The offsets are pixels, so they are shifted into fixed point before being
                    // added to the sprite's fixed-point position.
                    targetX = sprite.x + (offsetX << 8);
                    targetY = sprite.y + (offsetY << 8);
                    targetDir = sprite.dirState[1];
                }
            }
        }

        // A zero in either coordinate is taken to mean no trigger matched.
        if(targetX != 0 && targetY != 0) {
            // The hero's own bounds on the facing side are subtracted so its edge lands on the
            // target. Continuing the example, a hero bottom offset of 4 moves targetY to pixel 79,
            // and its bottom at 83 sits one pixel above the sprite top at 84.
            sprite = GameVars.sprites[GameVars.heroIndex];
            switch(targetDir) {
            case 0:
                targetY -= sprite.getBounds(false)[3] << 8;
                break;
            case 1:
                targetY -= sprite.getBounds(false)[1] << 8;
                break;
            case 2:
                targetX -= sprite.getBounds(false)[2] << 8;
                break;
            case 3:
                targetX -= sprite.getBounds(false)[0] << 8;
            }

            GameVars.sprites[GameVars.heroIndex].x = targetX;
            GameVars.sprites[GameVars.heroIndex].y = targetY;
            GameVars.sprites[GameVars.heroIndex].facing = GameData.facing;
            // A HERO-type sprite turns toward the trigger direction. Any other type faces
            // direction 0 and, for horizontal approaches, calls moveSide with true for code 2 and
            // false for code 3.
            if(GameVars.sprites[GameVars.heroIndex].typeId == Sprite.HERO) {
                sprite.turn(targetDir, true);
            } else {
                sprite.turn(0, true);
                switch(targetDir) {
                case 2:
                    sprite.moveSide(true);
                    break;
                case 3:
                    sprite.moveSide(false);
                }
            }
        } else if(GameData.touchX != 0 || GameData.touchY != 0) {
            GameVars.sprites[GameVars.heroIndex].x = GameData.touchX;
            GameVars.sprites[GameVars.heroIndex].y = GameData.touchY;
            GameVars.sprites[GameVars.heroIndex].facing = GameData.facing;
            GameVars.sprites[GameVars.heroIndex].turn(GameData.touchAction, true);
            // The touch position is cleared so it is applied only once.
            GameData.touchX = 0;
            GameData.touchY = 0;
        }

        // snap is true, so the camera jumps straight onto the hero instead of easing toward it.
        moveCamera(true, GameVars.sprites[GameVars.heroIndex]);

        for(i = 0; i < GameVars.spriteCount; ++i) {
            // This test reads spritePos from the data records, not live positions, so records that
            // have never been bound can still qualify.
            if(isOnScreen(GameVars.cameraX, GameVars.cameraY, i) && GameVars.sprites[i] == null) {
                GameVars.sprites[i] = acquireSprite(i);
            }
        }

    }

    /**
     * Splits spriteData into spriteCount records of dataStride ints each (a trailing partial
     * record is dropped by the integer division), sizes every per-sprite array to that count and
     * fills the pool with unowned Sprite objects. Each record whose third value has flag 16 gets a
     * permanent object marked persistent: a Hero when flag 64 is also set, an Npc when value 9
     * equals Sprite.NPC, otherwise a plain Sprite. Always returns 0.
     */
    static int initSprites(int dataLength) {
        GameVars.spriteCount = dataLength / GameVars.dataStride;
        GameVars.spriteBase = new int[GameVars.spriteCount];
        spriteYs = new int[GameVars.spriteCount];
        spriteDepths = new int[GameVars.spriteCount];
        spriteOrder = new int[GameVars.spriteCount];
        GameVars.spritePos = new int[GameVars.spriteCount][];
        GameVars.sprites = new Sprite[GameVars.spriteCount];
        GameVars.pool = new Sprite[GameVars.spriteCount];
        GameVars.slotOwner = new short[GameVars.spriteCount];
        GameVars.slotUsed = new boolean[GameVars.spriteCount];

        for(int slot = 0; slot < GameVars.spriteCount; ++slot) {
            GameVars.pool[slot] = new Sprite();
            GameVars.slotOwner[slot] = -1;
            GameVars.slotUsed[slot] = false;
        }

        int offset = 0;

        for(int index = 0; index < GameVars.spriteCount; ++index) {
            GameVars.spriteBase[index] = offset;
            if((GameVars.spriteData[offset + 2] & 16) != 0) {
                if((GameVars.spriteData[offset + 2] & 64) != 0) {
                    GameVars.sprites[index] = new Hero();
                    // The hero record also becomes the initial camera focus; if several records
                    // carry both flags, the last one wins.
                    GameVars.heroIndex = index;
                    GameVars.focusIndex = index;
                    // Outside autoplay, on any map but the start map, the hero record's first
                    // value is overwritten in spriteData itself, so later loads of that record
                    // read startX.
                    if(GameVars.currentMap != GameData.startMap && !GameVars.autoPlay) {
                        GameVars.spriteData[offset] = GameData.startX;
                    }
                } else if(GameVars.spriteData[offset + 9] == Sprite.NPC) {
                    GameVars.sprites[index] = new Npc();
                } else {
                    GameVars.sprites[index] = new Sprite();
                }

                GameVars.sprites[index].persistent = true;
            }

            GameVars.spritePos[index] = new int[2];
            // index * dataStride equals offset here; values 7 and 8 become the position that
            // isOnScreen tests.
            GameVars.spritePos[index][0] = GameVars.spriteData[index * GameVars.dataStride + 7];
            GameVars.spritePos[index][1] = GameVars.spriteData[index * GameVars.dataStride + 8];
            offset += GameVars.dataStride;
        }

        return 0;
    }

    static void clearState() {
        GameVars.lastSprite = null;
    }

    /**
     * Draws one frame. When the panel has a target, the screen is only filled with that colour.
     * Otherwise it draws the map at the camera, the sorted sprites, the hit counter, the map
     * title, markers over a sprite and an input prompt, then the HUD and banner. Several counters
     * advance here (hitFrame, hintTimer, markerBlink and the sprite animations in
     * sortAndDrawSprites), so every call changes state.
     */
    final void render() {
        MenuScreen panel = GameCanvas.panelView;
        if(panel.hasTarget) {
            Canvas2D.fillRect(GameVars.graphics, 0, 0, 176, 208, panel.target);
        }

        if(panel.hasTarget) {
            return;
        }

        MapRenderer.draw(GameVars.cameraX, GameVars.cameraY, GameVars.graphics);
        sortAndDrawSprites();
        int counterX = 84;
        int counterY = 90;
        if(panel.hitCount >= 1) {
            // The counter is cleared once two seconds pass after lastHitTime.
            if((int)(System.currentTimeMillis() - panel.lastHitTime) >= 2000) {
                panel.hitCount = 0;
            }

            if(panel.hitCount >= 1 && panel.hitFrame >= 0) {
                // Clamped to 9999 because only four digit images are laid out.
                if(panel.hitCount > 9999) {
                    panel.hitCount = 9999;
                }

                int[] digitValues = new int[4];
                // Example: 305 gives digitValues [5,0,3,0]. The leading-zero loop keeps three
                // digits, drawn right to left at x 84, 46 and 8.
                digitValues[3] = panel.hitCount / 1000 % 10;
                digitValues[2] = panel.hitCount / 100 % 10;
                digitValues[1] = panel.hitCount / 10 % 10;
                digitValues[0] = panel.hitCount % 10;
                // hitFrame 0–10 maps to image steps 0–7, holding step 5 for four frames. Each
                // digit has eight images, so its image is digit*8 plus the step. After eleven
                // frames hitFrame becomes -1 and the counter stops drawing until something resets
                // it.
                int[] frameOffsets = new int[]{0, 1, 2, 3, 4, 5, 5, 5, 5, 6, 7};

                // Skip leading zero digits, always keeping at least one
                int digitCount;
                for(digitCount = 4; digitCount > 1 && digitValues[digitCount - 1] <= 0; --digitCount) {
                    ;
                }

                for(int i = 0; i < digitCount; ++i) {
                    MenuScreen.drawFrameImage(counterX - i * 38, counterY, 13, (digitValues[i] << 3) + frameOffsets[panel.hitFrame]);
                }

                // Images 80 and up and 88 and up follow the ten digit groups (0–79) in image set
                // 13 and are drawn at the ones position.
                MenuScreen.drawFrameImage(counterX, counterY, 13, 80 + frameOffsets[panel.hitFrame]);
                if(panel.skipEnabled) {
                    MenuScreen.drawFrameImage(counterX, counterY, 13, 88 + frameOffsets[panel.hitFrame]);
                }

                ++panel.hitFrame;
                if(panel.hitFrame >= frameOffsets.length) {
                    panel.hitFrame = -1;
                }
            }
        }

        GameCanvas.panelView.updateShake();
        // The title is shown only in state 7 and only while hintTimer is positive, which counts
        // down once per drawn frame.
        if(GameVars.gameState == 7 && panel.hintTimer > 0 && !GameVars.autoPlay) {
            String title;
            if((title = TextTable.mapTitle(GameVars.currentMap)) != null) {
                int titleWidth = Font.stringWidth(title);
                // Subtraction binds before the shift, so this is (176 - width) / 2. Width 60 gives
                // x 58; the underline extends 8 pixels past each end, one pixel below the text
                // line.
                int titleX = 176 - titleWidth >> 1;
                int titleY = 208 - Font.lineHeight >> 1;
                TextDraw.drawOutlined(GameVars.graphics, TextTable.mapTitle(GameVars.currentMap), titleX, titleY, 0, 16777215, 20);
                Canvas2D.drawLine(GameVars.graphics, titleX - 8, titleY + 1 + Font.lineHeight, titleX + titleWidth + 8, titleY + 1 + Font.lineHeight, 16777215);
                --panel.hintTimer;
            }
        }

        SaveSlots.update();
        if(panel.digitsReady) {
            // Markers are placed in screen space relative to the digitBase sprite.
            int baseX = (GameVars.sprites[panel.digitBase].x >> 8) - GameVars.cameraX;
            int baseY = (GameVars.sprites[panel.digitBase].y >> 8) - GameVars.cameraY;
            int frameIndex = 0;
            int markY = 0;

            for(int i = 0; i < panel.digits.length; ++i) {
                int mark;
                if((mark = panel.digits[i]) > 0) {
                    int markX;
                    // For the hero, codes 3 and 4 put the marker at the left or right edge of the
                    // subIndex sprite, half-way to its top offset. Every other case puts it at the
                    // top offset.
                    if(panel.digitBase == GameVars.heroIndex) {
                        switch(panel.digits[i]) {
                        case 1:
                            markX = baseX;
                            markY = baseY + GameVars.sprites[panel.subIndex].bounds[1];
                            break;
                        case 3:
                            markX = baseX + GameVars.sprites[panel.subIndex].bounds[0];
                            markY = baseY + GameVars.sprites[panel.subIndex].bounds[1] / 2;
                            break;
                        case 4:
                            markX = baseX + GameVars.sprites[panel.subIndex].bounds[2];
                            markY = baseY + GameVars.sprites[panel.subIndex].bounds[1] / 2;
                            break;
                        default:
                            markX = baseX;
                            markY = baseY + GameVars.sprites[panel.subIndex].bounds[1];
                        }
                    } else {
                        markX = baseX;
                        markY = baseY + GameVars.sprites[panel.digitBase].bounds[1];
                    }

                    // The frame alternates every three draws: blink 0–2 picks frame (mark-1)*2,
                    // blink 3–5 the next one. Example: mark 2 at blink 4 gives frame 3.
                    if(panel.markerBlink % 6 < 3) {
                        frameIndex = mark - 1 << 1;
                    } else {
                        frameIndex = (mark - 1 << 1) + 1;
                    }

                    MenuScreen.drawFrameImage(markX, markY, 17, frameIndex);
                }
            }

            ++panel.markerBlink;
            eventPrompt: {
                // In autoplay, a pending prompt waits for the key coded in eventTable[event][2]:
                // 1–8 mean up, down, left, right, fire, 7, 9 and 0. Pressing it stores 99 in
                // column 7, clears the markers and the prompt, and leaves through the label.
                // Otherwise the key's label is looked up, and if messageFlag is set, label 82 plus
                // that name is queued and input is cleared. Other codes leave keyName empty.
                if(GameVars.autoPlay && panel.promptEvent != -1 && !panel.hasQueued) {
                    String keyName = "";
                    switch(GameVars.eventTable[panel.promptEvent][2]) {
                    case 1:
                        if(GameCanvas.isUpHeld(true)) {
                            GameVars.eventTable[panel.promptEvent][7] = 99;
                            panel.setDigits(-1, -1);
                            panel.promptEvent = -1;
                            break eventPrompt;
                        }

                        keyName = TextTable.keyNames()[3];
                        break;
                    case 2:
                        if(GameCanvas.isDownHeld(true)) {
                            GameVars.eventTable[panel.promptEvent][7] = 99;
                            panel.setDigits(-1, -1);
                            panel.promptEvent = -1;
                            break eventPrompt;
                        }

                        keyName = TextTable.keyNames()[4];
                        break;
                    case 3:
                        if(GameCanvas.isLeftHeld(true)) {
                            GameVars.eventTable[panel.promptEvent][7] = 99;
                            panel.setDigits(-1, -1);
                            panel.promptEvent = -1;
                            break eventPrompt;
                        }

                        keyName = TextTable.keyNames()[5];
                        break;
                    case 4:
                        if(GameCanvas.isRightHeld(true)) {
                            GameVars.eventTable[panel.promptEvent][7] = 99;
                            panel.setDigits(-1, -1);
                            panel.promptEvent = -1;
                            break eventPrompt;
                        }

                        keyName = TextTable.keyNames()[6];
                        break;
                    case 5:
                        if(GameCanvas.isFireHeld(true)) {
                            GameVars.eventTable[panel.promptEvent][7] = 99;
                            panel.setDigits(-1, -1);
                            panel.promptEvent = -1;
                            break eventPrompt;
                        }

                        keyName = TextTable.keyNames()[7];
                        break;
                    case 6:
                        if(GameCanvas.isKey7Held(true)) {
                            GameVars.eventTable[panel.promptEvent][7] = 99;
                            panel.setDigits(-1, -1);
                            panel.promptEvent = -1;
                            break eventPrompt;
                        }

                        keyName = TextTable.keyNames()[15];
                        break;
                    case 7:
                        if(GameCanvas.isKey9Held(true)) {
                            GameVars.eventTable[panel.promptEvent][7] = 99;
                            panel.setDigits(-1, -1);
                            panel.promptEvent = -1;
                            break eventPrompt;
                        }

                        keyName = TextTable.keyNames()[17];
                        break;
                    case 8:
                        if(GameCanvas.isKey0Held(true)) {
                            GameVars.eventTable[panel.promptEvent][7] = 99;
                            panel.setDigits(-1, -1);
                            panel.promptEvent = -1;
                            break eventPrompt;
                        }

                        keyName = TextTable.keyNames()[8];
                    }

                    if(GameVars.messageFlag != 0) {
                        panel.queueMessage((new StringBuffer(String.valueOf(TextTable.labels[82]))).append(keyName).toString());
                        GameCanvas.clearInputs(0);
                    }
                }
            }
        }

        GameCanvas.panelView.stepFlash();
        GameCanvas.panelView.drawHud();
        GameCanvas.panelView.drawBannerFrame(20);
        // Once the graphics report non-blank, a cols value of 1 sets target 0. Any nonzero cols is
        // then cleared, so this runs once per request.
        if(panel.cols != 0 && !Canvas2D.isBlank(GameVars.graphics)) {
            switch(panel.cols) {
            case 1:
                panel.setTarget(0);
            }

            panel.cols = 0;
        }

    }

    /**
     * Works in three passes. First it collects live sprites that have flags[3] set and pass
     * isInView, marking the rest -1. Then an exchange sort runs over the candidates only. Finally
     * it draws from the last position to the first. Example: depths 5,1,3 at positions 0–2 become
     * 5,3,1 and are drawn in the order 1, 3, 5, so higher depth is drawn on top.
     */
    final void sortAndDrawSprites() {
        for(int i = GameVars.spriteCount - 1; i >= 0; --i) {
            if(GameVars.sprites[i] != null && GameVars.sprites[i].flags[3] && isInView(GameVars.sprites[i])) {
                spriteDepths[i] = GameVars.sprites[i].depth;
                spriteYs[i] = GameVars.sprites[i].y;
                spriteOrder[i] = i;
            } else {
                spriteOrder[i] = -1;
            }
        }

        // Order visible sprites by depth
        for(int i = GameVars.spriteCount - 1; i >= 1; --i) {
            if(spriteOrder[i] >= 0) {
                for(int j = i - 1; j >= 0; --j) {
                    // After the inner loop, position i holds the smallest depth among candidates
                    // at 0..i. Positions marked -1 never swap, so the gaps stay where they are.
                    // Equal depths keep no set order.
                    if(spriteOrder[j] >= 0 && spriteDepths[i] > spriteDepths[j]) {
                        int depth = spriteDepths[i];
                        spriteDepths[i] = spriteDepths[j];
                        spriteDepths[j] = depth;
                        int y = spriteYs[i];
                        spriteYs[i] = spriteYs[j];
                        spriteYs[j] = y;
                        int order = spriteOrder[i];
                        spriteOrder[i] = spriteOrder[j];
                        spriteOrder[j] = order;
                    }
                }
            }
        }

        for(int i = GameVars.spriteCount - 1; i >= 0; --i) {
            if(spriteOrder[i] >= 0) {
                Sprite sprite = GameVars.sprites[spriteOrder[i]];
                // A sprite is skipped while Effects.paused and its pauseImmune are both true; in
                // the next test, also when pauseImmune is set while the panel is flashing.
                if((!Effects.paused || !sprite.pauseImmune) && sprite != null && sprite.flags[3]) {
                    if(!sprite.pauseImmune || !GameCanvas.panelView.isFlashing()) {
                        // Persistent or non-scrolling sprites are always drawn. Others are drawn
                        // only if their bounds overlap the screen widened by half a screen on each
                        // side (88 and 104 pixels). Non-scrolling sprites use their position as
                        // screen coordinates.
                        if(sprite.persistent || !sprite.scrolling || (sprite.x >> 8) + sprite.bounds[0] <= GameVars.cameraX + 176 + 88 && (sprite.x >> 8) + sprite.bounds[2] >= GameVars.cameraX - 88 && (sprite.y >> 8) + sprite.bounds[1] <= GameVars.cameraY + 208 + 104 && (sprite.y >> 8) + sprite.bounds[3] >= GameVars.cameraY - 104) {
                            int drawX;
                            int drawY;
                            if(sprite.scrolling) {
                                drawX = (sprite.x >> 8) - GameVars.cameraX;
                                drawY = (sprite.y >> 8) - GameVars.cameraY;
                            } else {
                                drawX = sprite.x >> 8;
                                drawY = sprite.y >> 8;
                            }

                            sprite.anim.draw(drawX, drawY, sprite.flags[0], sprite.flags[1], sprite.frame);
                            if(sprite.listener != null) {
                                sprite.listener.onDraw(sprite);
                            }
                        }

                        // Animation advances here, outside the cull test above, so culled sprites
                        // still animate. It runs only in state 7 with no queued message, item
                        // popup or other sprite's pending key, and only when frame is not -1 and
                        // elapsed is not negative.
                        if(GameVars.gameState == 7 && !GameCanvas.panelView.hasQueued && !GameCanvas.panelView.itemPopup && !GameCanvas.panelView.hasOtherPendingKey(sprite.id) && sprite.frame != -1 && sprite.elapsed >= 0) {
                            ++sprite.elapsed;
                            if(sprite.waitTicks > 0) {
                                --sprite.waitTicks;
                            }

                            // Example: duration 4 with offset 1 advances after three draws; when
                            // noOffset is set, the offset is not subtracted for that frame only,
                            // because noOffset is cleared on advance.
                            int duration = sprite.anim.getDuration(sprite.seq, sprite.frameIdx);
                            if(!sprite.noOffset) {
                                duration -= sprite.anim.getOffset(sprite.seq, sprite.frameIdx);
                            }

                            if(sprite.elapsed >= duration) {
                                ++sprite.frameIdx;
                                // At the end of a sequence, a loop sprite stays on its last frame
                                // and any other wraps to frame 0; both set finished.
                                if(sprite.frameIdx >= sprite.anim.frameCounts[sprite.seq]) {
                                    if(sprite.loop) {
                                        --sprite.frameIdx;
                                    } else {
                                        sprite.frameIdx = 0;
                                    }

                                    sprite.finished = true;
                                }

                                sprite.frame = sprite.anim.getFrame(sprite.seq, sprite.frameIdx);
                                sprite.elapsed = 0;
                                sprite.noOffset = false;
                                sprite.waitTicks = 0;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Compares the record's data position with the camera, widened by a full screen on every side.
     * Example: camera x 100 accepts record x from -76 to 452.
     */
    private static boolean isOnScreen(int cameraX, int cameraY, int index) {
        return cameraX <= GameVars.spritePos[index][0] + 176 && cameraY <= GameVars.spritePos[index][1] + 208 && cameraX + 176 >= GameVars.spritePos[index][0] - 176 && cameraY + 208 >= GameVars.spritePos[index][1] - 208;
    }

    /**
     * Persistent or non-scrolling sprites always pass. Others must overlap a window from two
     * screens before the camera to three screens after it. Example: camera x 100 needs x+bounds[0]
     * ≤ 628 and x+bounds[2] ≥ -252.
     */
    static boolean isInView(Sprite sprite) {
        if(!sprite.persistent && sprite.scrolling) {
            return (sprite.x >> 8) + sprite.bounds[0] <= GameVars.cameraX + 176 * 3 && (sprite.x >> 8) + sprite.bounds[2] >= GameVars.cameraX - 176 * 2 && (sprite.y >> 8) + sprite.bounds[1] <= GameVars.cameraY + 208 * 3 && (sprite.y >> 8) + sprite.bounds[3] >= GameVars.cameraY - 208 * 2;
        } else {
            return true;
        }
    }

    /**
     * Per-tick logic: manages bindings, ticks each sprite with flags[2], then moves the camera. In
     * state 7, outside autoplay or while lockMask is nonzero, key 65536 enters mode 0 while hp(0)
     * is positive, and key 32768 opens the pause menu and switches to track 6. The other two keys
     * are consumed with no effect.
     */
    final void update() {
        manageSprites();

        for(int i = GameVars.spriteCount - 1; i >= 0; --i) {
            Sprite sprite;
            if((sprite = GameVars.sprites[i]) != null && sprite.flags[2]) {
                sprite.tick();
            }
        }

        centerCamera();
        MenuScreen panel = GameCanvas.panelView;
        if(!GameVars.autoPlay || GameCanvas.lockMask != 0) {
            if(GameVars.gameState == 7) {
                if(GameCanvas.wasPressed(65536)) {
                    if(GameData.hp(0) > 0) {
                        TextDraw.setScrolling(false);
                        GameCanvas.enterMode(0);
                    }
                } else if(GameCanvas.wasPressed(32768)) {
                    GameCanvas.showPauseMenu();
                    MenuScreen.stopTrack(-1);
                    panel.playTrack(6);
                } else if(GameCanvas.wasPressed(262144)) {
                    ;
                } else if(GameCanvas.wasPressed(524288)) {
                    ;
                }

            }
        }
    }

    /**
     * Walking from the last record, binds a pool sprite to each record in isOnScreen range. It
     * frees out-of-range ones unless they are persistent, active (flags[2]) or the focus sprite,
     * resetting only the first slot owned by that index. Active bound sprites then animate. A
     * newly bound sprite is null when the pool is exhausted.
     */
    final void manageSprites() {
        for(int i = GameVars.spriteCount - 1; i >= 0; --i) {
            Sprite sprite = GameVars.sprites[i];
            if(isOnScreen(GameVars.cameraX, GameVars.cameraY, i)) {
                if(sprite == null) {
                    sprite = acquireSprite(i);
                }
            } else if(sprite != null && !sprite.persistent && !sprite.flags[2] && !sprite.equals(GameVars.focusSprite)) {
                GameVars.sprites[i] = null;

                for(int slot = 0; slot < GameVars.spriteCount; ++slot) {
                    if(GameVars.slotOwner[slot] == i) {
                        GameVars.slotUsed[slot] = false;
                        GameVars.pool[slot].reset();
                        break;
                    }
                }

                continue;
            }

            if(sprite != null && sprite.flags[2]) {
                sprite.animate();
            }
        }

    }

    /**
     * A locked focus point from setFocus takes priority; otherwise the camera eases toward the
     * sprite at focusIndex.
     */
    static void centerCamera() {
        if(GameVars.focusLocked) {
            moveToFocus(false);
        } else {
            moveCamera(false, GameVars.sprites[GameVars.focusIndex]);
        }

    }

    // Eases the camera towards the target: larger distances give larger steps, plus the target's own speed
    private static int computeStep(int delta, int speed) {
        int step = delta;
        // When delta is within the speed, it is returned as is, so the camera lands exactly.
        // Example: delta 50 with speed 2 gives 48, bucketed to 8, plus 2, making 10. When speed
        // has the opposite sign, delta/speed is negative, so delta itself is bucketed and speed is
        // not added.
        if(Math.abs(delta) > Math.abs(speed)) {
            if(speed != 0 && delta / speed > 0) {
                step = delta - speed;
            }

            if(step > 0) {
                if(step < 8) {
                    step = 1;
                } else if(step < 16) {
                    step = 2;
                } else if(step < 32) {
                    step = 4;
                } else if(step < 64) {
                    step = 8;
                } else if(step < 128) {
                    step = 16;
                } else {
                    step = 32;
                }

                if(speed > 0) {
                    step += speed;
                }
            } else {
                if(step > -8) {
                    step = -1;
                } else if(step > -16) {
                    step = -2;
                } else if(step > -32) {
                    step = -4;
                } else if(step > -64) {
                    step = -8;
                } else if(step > -128) {
                    step = -16;
                } else {
                    step = -32;
                }

                if(speed < 0) {
                    step += speed;
                }
            }
        }

        return step;
    }

    /**
     * Aims the camera's top-left so the target sits at screen centre (88, 104), plus
     * offsetX/offsetY when followTarget is set. syncCameraPosition first records the current
     * position, so the check at the end reports whether this call moved the camera. X is clamped
     * to [minCameraX, maxCameraX] and Y to [0, maxCameraY].
     */
    static void moveCamera(boolean snap, Sprite target) {
        int baseX = (target.x >> 8) - 88;
        int baseY = (target.y >> 8) - 104;
        int deltaX = target.followTarget ? baseX + (target.offsetX - GameVars.cameraX) : baseX - GameVars.cameraX;
        int deltaY = target.followTarget ? baseY + (target.offsetY - GameVars.cameraY) : baseY - GameVars.cameraY;
        syncCameraPosition();
        if(snap) {
            Effects.cameraMoved = true;
            GameVars.cameraX += deltaX;
            GameVars.cameraY += deltaY;
        } else {
            // Speeds are fixed point and shifted to pixels to match the pixel deltas.
            int stepX = computeStep(deltaX, target.speedX >> 8);
            int stepY = computeStep(deltaY, target.speedY >> 8);
            GameVars.cameraX += stepX;
            GameVars.cameraY += stepY;
            // Shake applies only when easing. Odd counts add shakeAmp and even counts subtract it,
            // so a count of 2 gives -amp then +amp and nets to zero, while 3 nets +amp.
            // shakeCountX moves Y and shakeCountY moves X.
            if(GameVars.shakeCountX > 0) {
                GameVars.cameraY += GameVars.shakeCountX % 2 == 1?GameVars.shakeAmp:-GameVars.shakeAmp;
                --GameVars.shakeCountX;
            }

            if(GameVars.shakeCountY > 0) {
                GameVars.cameraX += GameVars.shakeCountY % 2 == 1?GameVars.shakeAmp:-GameVars.shakeAmp;
                --GameVars.shakeCountY;
            }
        }

        if(GameVars.cameraX < GameVars.minCameraX) {
            GameVars.cameraX = GameVars.minCameraX;
        }

        if(GameVars.cameraX > GameVars.maxCameraX) {
            GameVars.cameraX = GameVars.maxCameraX;
        }

        if(GameVars.cameraY < 0) {
            GameVars.cameraY = 0;
        }

        if(GameVars.cameraY > GameVars.maxCameraY) {
            GameVars.cameraY = GameVars.maxCameraY;
        }

        if(GameVars.lastCameraX == GameVars.cameraX && GameVars.lastCameraY == GameVars.cameraY) {
            GameVars.cameraChanged = false;
        } else {
            GameVars.lastCameraX = GameVars.cameraX;
            GameVars.lastCameraY = GameVars.cameraY;
            GameVars.cameraChanged = true;
        }
    }

    /**
     * Same flow as moveCamera but aimed at the fixed focus point, with each axis step capped by
     * focusRange and no shake.
     */
    private static void moveToFocus(boolean snap) {
        int baseX = focusX - 88;
        int baseY = focusY - 104;
        int deltaX = baseX - GameVars.cameraX;
        int deltaY = baseY - GameVars.cameraY;
        syncCameraPosition();
        if(snap) {
            Effects.cameraMoved = true;
            GameVars.cameraX += deltaX;
            GameVars.cameraY += deltaY;
        } else {
            int stepX = clampStep(deltaX, focusRange);
            int stepY = clampStep(deltaY, focusRange);
            GameVars.cameraX += stepX;
            GameVars.cameraY += stepY;
        }

        if(GameVars.cameraX < GameVars.minCameraX) {
            GameVars.cameraX = GameVars.minCameraX;
        }

        if(GameVars.cameraX > GameVars.maxCameraX) {
            GameVars.cameraX = GameVars.maxCameraX;
        }

        if(GameVars.cameraY < 0) {
            GameVars.cameraY = 0;
        }

        if(GameVars.cameraY > GameVars.maxCameraY) {
            GameVars.cameraY = GameVars.maxCameraY;
        }

        if(GameVars.lastCameraX == GameVars.cameraX && GameVars.lastCameraY == GameVars.cameraY) {
            GameVars.cameraChanged = false;
        } else {
            GameVars.lastCameraX = GameVars.cameraX;
            GameVars.lastCameraY = GameVars.cameraY;
            GameVars.cameraChanged = true;
        }
    }

    /**
     * Caps the step's size at |limit| and keeps its sign. Example: delta -30 with limit 8 gives
     * -8, and delta 5 gives 5. A limit of 0 stops all gradual movement.
     */
    private static int clampStep(int delta, int limit) {
        if(Math.abs(delta) > Math.abs(limit)) {
            if(delta > 0) {
                delta = Math.abs(limit);
            } else {
                delta = -Math.abs(limit);
            }
        }

        return delta;
    }

    static void setCameraBounds(int minX, int maxX) {
        // (-1, -1) pins both horizontal limits to the current camera x, freezing horizontal
        // scrolling.
        if(minX == -1 && maxX == -1) {
            GameVars.minCameraX = GameVars.cameraX;
            GameVars.maxCameraX = GameVars.cameraX;
        } else {
            GameVars.minCameraX = minX;
            if(minX < 0) {
                GameVars.minCameraX = 0;
            }

            // maxX is a right edge in map pixels, so a screen width is subtracted to get the
            // largest left edge. Example: maxX 500 on a 400-wide map gives 324, capped to 224.
            GameVars.maxCameraX = maxX - 176;
            if(GameVars.maxCameraX > Effects.getMapWidth() - 176) {
                GameVars.maxCameraX = Effects.getMapWidth() - 176;
            }

        }
    }

    static void resetCameraBounds() {
        GameVars.minCameraX = 0;
        GameVars.maxCameraX = Effects.getMapWidth() - 176;
        GameVars.minCameraY = 0;
        GameVars.maxCameraY = Effects.getMapHeight() - 208;
    }

    /**
     * Switches camera follow to index and drops any focus lock. Returns true only when index was
     * already followed and the last camera move left the position unchanged, so callers can poll
     * until the camera settles.
     */
    static boolean selectSprite(int index) {
        GameVars.focusLocked = false;
        if(GameVars.focusIndex != index) {
            GameVars.focusIndex = index;
        } else if(!GameVars.cameraChanged) {
            return true;
        }

        return false;
    }

    static boolean reselectSprite() {
        if(GameVars.focusIndex != GameVars.heroIndex) {
            GameVars.focusIndex = GameVars.heroIndex;
        } else if(!GameVars.cameraChanged) {
            return true;
        }

        return false;
    }

    /**
     * cameraChanged is forced true so a following settle check cannot report done before the
     * camera has moved; when gradual is false the camera snaps at once.
     */
    static void setFocus(int x, int y, int range, boolean gradual) {
        GameVars.focusLocked = true;
        GameVars.cameraChanged = true;
        focusX = x;
        focusY = y;
        focusRange = range;
        if(!gradual) {
            moveToFocus(true);
        }

    }

    /**
     * From the next centerCamera call, the camera follows the focusIndex sprite again.
     */
    static void unlockFocus() {
        GameVars.focusLocked = false;
        GameVars.cameraChanged = true;
    }

    /**
     * Records the current position as the last one and reports whether it differed; moveCamera and
     * moveToFocus call this before moving so their final check covers only their own step.
     */
    private static void syncCameraPosition() {
        if(GameVars.lastCameraX == GameVars.cameraX && GameVars.lastCameraY == GameVars.cameraY) {
            GameVars.cameraChanged = false;
        } else {
            GameVars.lastCameraX = GameVars.cameraX;
            GameVars.lastCameraY = GameVars.cameraY;
            GameVars.cameraChanged = true;
        }

    }
}
