package main;

// A sprite of the level, loaded from its record in GameVars.spriteData. Record columns:
//   0 x, 1 y (px, at the feet), 2 flags (16 built at level load, 64 the hero, 1 gone), 3 anim id, 4 depth,
//   5 A, 6 B, 7 spawn x, 8 spawn y, 9 type, 10 trigger id, 11 side (0 up, 1 down, 2 left, 3 right), 12 C, 13 D
// A, B, C, D by type: enemy hp, exp, attack, defense; item: item id; exit: target gate, arrival trigger;
// NPC: name id, dialog group (or task), dialog kind, action after the dialog.
class Sprite {
    /**
     * Fourteen ints per record in GameVars.spriteData.
     */
    static final int STRIDE = 14;
    static final int A = 5, B = 6, C = 12, D = 13;
    static final int GONE = 1;
    static final int NPC = 24, ENEMY = 30, HERO = 41, ITEM = 50, EXIT = 60;

    interface Listener {
        void onDraw(Sprite s);
    }

    boolean[] flags = new boolean[57];
    int id;
    int base;
    int x, y;
    int posX, posY;
    int facing;
    int depth;
    int[] bounds = new int[4];
    boolean persistent;
    boolean scrolling;
    Listener listener;
    AnimData anim;
    int seq;
    int frame = -1;
    int frameIdx;
    int elapsed;
    boolean loop;
    boolean finished;
    int waitTicks;
    boolean noOffset;
    int typeId;
    int npcId;
    int triggerId;
    boolean triggered;
    int[] dirState = new int[2];
    int speedX, speedY;
    boolean followTarget;
    int offsetX, offsetY;
    boolean pauseImmune;
    int imageId;
    int hp;

    void load(int[] data, int base, int index) {
        this.base = base;
        id = index;
        // Positions carry 8 fraction bits: a record x of 100 px becomes 25600.
        x = posX = data[base] << 8;
        y = posY = data[base + 1] << 8;
        imageId = data[base + 3];
        anim = GameVars.animations[imageId];
        depth = data[base + 4];
        typeId = data[base + 9];
        triggerId = data[base + 10];
        dirState[1] = data[base + 11];
        // Column A is read both ways; which one counts depends on the type.
        npcId = data[base + A];
        hp = data[base + A];
        // An exit starts out triggered.
        triggered = typeId == EXIT;
        scrolling = true;
        boolean present = (data[base + 2] & GONE) == 0;
        // flags[3] marks a present sprite that can be met; items and exits are also left out of
        // flags[2].
        flags[2] = present && typeId != ITEM && typeId != EXIT;
        flags[3] = present && typeId != EXIT;
        speedX = speedY = 0;
        // This sets the frame first, since the box below depends on it.
        turn(0, true);
        bounds = anim.getBox(frame);
    }

    int field(int column) {
        return GameVars.spriteData[base + column];
    }

    // Beaten or picked up: gone from the level until it is loaded again
    void remove() {
        // Marked in the shared record, so the next load of this sprite finds it gone.
        GameVars.spriteData[base + 2] |= GONE;
        flags[2] = false;
        flags[3] = false;
    }

    void reset() {
        // Position, type and record fields stay as they are.
        for (int i = 0; i < flags.length; i++) flags[i] = false;
        listener = null;
        anim = null;
        frame = -1;
        seq = frameIdx = elapsed = waitTicks = 0;
        finished = loop = noOffset = false;
        speedX = speedY = 0;
        persistent = false;
    }

    void tick() {
        // posX and posY keep the position from before this move.
        posX = x;
        posY = y;
        x += speedX;
        y += speedY;
        int width = unnamed.Effects.getMapWidth(), height = unnamed.Effects.getMapHeight();
        // Keeps the box on the map. The shifts bind after the minus: with a box from -8 to 8 on a
        // 320-pixel map, x stays between 8 and 312 px.
        x = Math.max(-bounds[0] << 8, Math.min(x, width - bounds[2] << 8));
        y = Math.max(-bounds[1] << 8, Math.min(y, height - bounds[3] << 8));
    }

    // An enemy walks at the hero when it is near and hurts it on contact
    void animate() {
        if (typeId != ENEMY) return;
        Sprite hero = GameVars.sprites[GameVars.heroIndex];
        // Whole pixels from this enemy to the hero.
        int dx = (hero.x - x) >> 8, dy = (hero.y - y) >> 8;
        // Zeroed first, so the enemy stands still whenever it does not chase.
        speedX = speedY = 0;
        if (GameVars.gameState != 7 || GameVars.autoPlay || GameCanvas.panelView.dialogActive) return;
        // Within 80 px on both axes it moves 1 px a tick on each axis (256), diagonally as well.
        if (Math.abs(dx) < 80 && Math.abs(dy) < 80) {
            speedX = dx > 0 ? 256 : dx < 0 ? -256 : 0;
            speedY = dy > 0 ? 256 : dy < 0 ? -256 : 0;
        }
        // Damage is dealt on every tick of contact: attack from column C against member 0's
        // defense.
        if (overlaps(getBounds(true), hero.getBounds(true)) && GameData.hurt(GameData.damage(field(C), GameData.defense(0))))
            GameCanvas.showGameOver();
    }

    void turn(int action, boolean restart) {
        if (anim == null) return;
        // An action past the last sequence plays the last one.
        action = Math.min(action, anim.frameCounts.length - 1);
        // The same action without restart keeps the running animation going.
        if (!restart && action == seq) return;
        seq = action;
        frameIdx = 0;
        elapsed = 0;
        finished = false;
        frame = anim.getFrame(seq, 0);
    }

    void moveSide(boolean left) {
        flags[0] = left;
    }

    // The box around the origin, or on the map when world is true
    int[] getBounds(boolean world) {
        // Returns the sprite's own array, so a caller that changes it changes the sprite's box.
        if (!world) return bounds;
        return new int[]{(x >> 8) + bounds[0], (y >> 8) + bounds[1], (x >> 8) + bounds[2], (y >> 8) + bounds[3]};
    }

    // The box reach pixels deep in front of the sprite, with the sprite's own box too when body is true
    int[] front(int reach, boolean body) {
        // A fresh array, so the edits below leave the sprite's box alone.
        int[] box = getBounds(true);
        switch (facing) {
            // Facing 0 without body and a box from y 10 to 30: reach 16 gives -6 to 10.
            case 0: if (!body) box[3] = box[1]; box[1] -= reach; break;
            case 1: if (!body) box[1] = box[3]; box[3] += reach; break;
            case 2: if (!body) box[2] = box[0]; box[0] -= reach; break;
            // Any facing past 2 counts as right.
            default: if (!body) box[0] = box[2]; box[2] += reach; break;
        }
        return box;
    }

    void setFlag(int n, boolean on) {
        flags[n] = on;
    }

    static boolean overlaps(int[] a, int[] b) {
        // Strict comparisons: boxes that only share an edge do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }
}
