/*
 * Parses map and level text files into MapRenderer and the GameVars tables. Each update handles at
 * most one interaction, in priority order, because every branch returns: a closed dialog's
 * follow-up action, an active event, coming near an event, touching an exit or item, then talking
 * to an NPC in front when fire is pressed. firstSprite and lastSprite, set by loadLevel, bound the
 * sprites that are scanned. The static talker carries a conversation across updates until its
 * dialog closes.
 */
package main;

import unnamed.MapRenderer;

// The level's script: loads maps and levels, and in play runs what the hero meets: exits to other maps,
// items to pick up, people to talk to, key prompts, emotes and hints.
final class StatusPanel {
    boolean mapChangePending;
    int nextMap;
    /**
     * Sprite indices scanned run from firstSprite up to, but not including, lastSprite.
     */
    int firstSprite;
    int lastSprite;
    /**
     * The NPC whose dialog is running; its column D action runs once the dialog closes.
     */
    private static Npc talker;
    private static final int EMOTE_ANIM = 14;
    private static final int REACH = 16;

    // A map file: "size columns rows", a "row" of tile digits per map row, and "event x y key marks range hint" lines
    static void loadMap(String name) {
        String[] lines = TextTable.read("/map/" + name + ".txt");
        // substring(4) skips the word "size"; "size 20 15" gives 20 columns, 15 rows and 300
        // cells.
        int[] size = TextTable.numbers(lines[0].substring(4));
        MapRenderer.columns = size[0];
        MapRenderer.rows = size[1];
        MapRenderer.cells = new byte[size[0] * size[1]];
        int events = 0;
        // A first pass counts the event lines so the table is sized before it is filled.
        for (int i = 1; i < lines.length; i++) if (lines[i].startsWith("event")) events++;
        GameVars.eventTable = new int[events][];
        int row = 0;
        events = 0;
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].startsWith("row")) {
                String tiles = lines[i].substring(3).trim();
                // Each character minus '0' is a tile, so '3' becomes 3; a row needs at least as
                // many characters as there are columns.
                for (int c = 0; c < size[0]; c++) MapRenderer.cells[row * size[0] + c] = (byte) (tiles.charAt(c) - '0');
                row++;
            } else if (lines[i].startsWith("event")) {
                // Eight slots, and any value missing from the line stays 0. The code reads [0] x,
                // [1] y, [3] the digits shown, [4] the range, [5] the hint and [7] the 99 mark.
                int[] event = new int[8];
                int[] values = TextTable.numbers(lines[i].substring(5));
                System.arraycopy(values, 0, event, 0, values.length);
                GameVars.eventTable[events++] = event;
            }
        }
        // The map name must be a number.
        GameVars.currentMap = Integer.parseInt(name);
    }

    // A new level starts with no talk, prompt or script running
    void prepareLevel(int level) {
        talker = null;
        GameCanvas.panelView.promptEvent = -1;
        GameData.activeEvent = -1;
        setMode(0);
    }

    // A level file: a sprite a line, "x y flags anim depth A B type trigger side C D" (see Sprite)
    static void loadLevel(int level) {
        String[] lines = TextTable.read("/level/" + level + ".txt");
        int[] data = new int[lines.length * Sprite.STRIDE];
        int[] anims = new int[lines.length];
        int animCount = 0;
        for (int i = 0; i < lines.length; i++) {
            int[] v = TextTable.numbers(lines[i]);
            int base = i * Sprite.STRIDE;
            // The seven values x y flags anim depth A B fill columns 0 to 6. The spawn columns 7
            // and 8 copy x and y. The last five values fill columns 9 to 13.
            System.arraycopy(v, 0, data, base, 7);
            data[base + 7] = v[0];
            data[base + 8] = v[1];
            System.arraycopy(v, 7, data, base + 9, 5);
            // Linear search that collects each distinct animation id once.
            int a = 0;
            while (a < animCount && anims[a] != v[3]) a++;
            if (a == animCount) anims[animCount++] = v[3];
        }
        GameVars.spriteData = data;
        GameVars.dataStride = Sprite.STRIDE;
        GameVars.sceneAnims = new int[animCount];
        System.arraycopy(anims, 0, GameVars.sceneAnims, 0, animCount);
        GameVars.sceneAnimStride = 1;
        GameCanvas.statusPanel.firstSprite = 0;
        GameCanvas.statusPanel.lastSprite = lines.length;
    }

    static void reset() {
        GameVars.triggerId = 0;
        talker = null;
        GameData.activeEvent = -1;
        setMode(0);
    }

    // 0 the player plays, anything else a script runs the scene
    static void setMode(int mode) {
        GameVars.autoPlay = mode != 0;
    }

    void update() {
        updateEmotes();
        MenuScreen panel = GameCanvas.panelView;
        // When the dialog has closed, D of 10 or more opens menu D-10 (12 opens menu 2), 1 to 9
        // enters that mode, and 0 does nothing. talker is cleared first so the action runs once.
        if (talker != null && !panel.dialogActive) {
            int action = talker.field(Sprite.D);
            talker = null;
            if (action >= 10) panel.openMenu(action - 10);
            else if (action > 0) GameCanvas.enterMode(action);
            return;
        }
        if (GameVars.gameState != 7 || GameVars.sprites == null) return;
        if (GameData.activeEvent >= 0) {
            int[] event = GameVars.eventTable[GameData.activeEvent];
            // An active event marked 99 ends here and shows its hint. Any other active event keeps
            // script mode and clears messageFlag.
            if (event[7] == 99) {
                GameData.activeEvent = -1;
                setMode(0);
                showHint(event[5]);
            } else {
                GameVars.messageFlag = 0;
            }
            return;
        }
        Sprite hero = GameVars.sprites[GameVars.heroIndex];
        int hx = hero.x >> 8, hy = hero.y >> 8;
        for (int i = 0; i < GameVars.eventTable.length; i++) {
            int[] event = GameVars.eventTable[i];
            // A square test against the range: with range 10 and an event at (100,55), a hero at
            // (105,50) triggers it.
            if (event[7] != 99 && Math.abs(hx - event[0]) <= event[4] && Math.abs(hy - event[1]) <= event[4]) {
                GameData.activeEvent = i;
                panel.promptEvent = i;
                panel.setDigits(event[3], -1);
                GameVars.messageFlag = 1;
                setMode(1);
                return;
            }
        }
        int[] box = hero.getBounds(true);
        for (int i = firstSprite; i < lastSprite; i++) {
            Sprite s = GameVars.sprites[i];
            if (s == null || i == GameVars.heroIndex || !Sprite.overlaps(box, s.getBounds(true))) continue;
            if (s.typeId == Sprite.EXIT) {
                Sound.start(s.field(Sprite.A), s.field(Sprite.B));
                return;
            }
            if (s.typeId == Sprite.ITEM && s.flags[3]) {
                s.remove();
                panel.popupItem = s.field(Sprite.A);
                panel.itemPopup = true;
                return;
            }
        }
        // With body false, the box is only the REACH-deep strip in front of the hero.
        box = hero.front(REACH, false);
        for (int i = firstSprite; i < lastSprite; i++) {
            Sprite s = GameVars.sprites[i];
            // tryFire is checked last, so fire is consumed only when a present NPC stands in
            // front.
            if (s instanceof Npc && s.flags[3] && Sprite.overlaps(box, s.getBounds(true)) && GameCanvas.tryFire(true)) {
                talker = (Npc) s;
                talker.talk();
                return;
            }
        }
    }

    // Counts the emotes down; one that ends no longer holds up the dialog
    void updateEmotes() {
        for (int i = firstSprite; i < lastSprite && GameVars.sprites != null; i++) {
            Sprite s = GameVars.sprites[i];
            // The countdown happens inside the test, so an emote lasts 20 updates.
            if (s != null && s.listener instanceof Emote && --((Emote) s.listener).time <= 0) {
                s.listener = null;
                GameCanvas.panelView.pendingCount--;
            }
        }
    }

    // Shows emote type over a sprite for a while; a dialog waits for it
    void showEmote(int spriteIndex, int type) {
        // An invalid index or type still lowers the count, so the dialog does not wait for an
        // emote that never starts.
        if (spriteIndex < 0 || type < 0) {
            GameCanvas.panelView.pendingCount--;
            return;
        }
        GameVars.sprites[spriteIndex].listener = new Emote(type);
    }

    void showHint(int id) {
        if (TextTable.labels[id] != null) GameCanvas.panelView.queueMessage(TextTable.labels[id]);
    }

    private static final class Emote implements Sprite.Listener {
        private final int type;
        int time = 20;

        Emote(int type) {
            this.type = type;
        }

        public void onDraw(Sprite s) {
            AnimData anim = GameVars.animations[EMOTE_ANIM];
            if (anim != null)
                anim.draw((s.x >> 8) - GameVars.cameraX, (s.y >> 8) - GameVars.cameraY + s.bounds[1], false, false, type);
        }
    }
}
