/*
 * Drives the player sprite each time animate is called: outside game state 7, in autoplay or while
 * a dialog is open, it stands facing its way. Fire with full energy starts an attack; otherwise a
 * held arrow sets facing, a speed of 512 on that axis and the walk sequence, and with no arrow it
 * stands.
 */
package main;

import unnamed.Keys;

// The player: walks with the arrows, attacks with fire. Sequences: 0-3 stand, 4-7 walk, 8-11 attack (up, down, left, right)
final class Hero extends Sprite {
    private static final int[] MASKS = {1028, 2304, 4112, 8256};
    private static final int REACH = 24;

    void animate() {
        speedX = speedY = 0;
        if (GameVars.gameState != 7 || GameVars.autoPlay || GameCanvas.panelView.dialogActive) {
            turn(facing, false);
            return;
        }
        if (GameCanvas.tryFire(true) && GameData.energy(0) == GameData.maxEnergy(0)) {
            attack();
            return;
        }
        int dir = -1;
        // Later entries win, so with two arrows held the last one in MASKS decides.
        for (int i = 0; i < MASKS.length; i++)
            if ((GameVars.keyState & MASKS[i]) != 0) dir = i;
        if (dir < 0) {
            turn(facing, false);
            return;
        }
        facing = dir;
        speedX = dir == 2 ? -512 : dir == 3 ? 512 : 0;
        speedY = dir == 0 ? -512 : dir == 1 ? 512 : 0;
        turn(4 + dir, false);
    }

    // The sequence's direction is the way the hero faces
    void turn(int action, boolean restart) {
        // action & 3 gives the direction: walk 6 and attack 10 both face 2.
        facing = action & 3;
        super.turn(action, restart);
    }

    // Hits every enemy on the hero or in reach in front of it
    private void attack() {
        // Energy goes to 0, so the next attack waits for a full refill.
        GameData.spendEnergy();
        turn(8 + facing, true);
        int[] box = front(REACH, true);
        MenuScreen panel = GameCanvas.panelView;
        boolean hit = false;
        for (int i = 0; i < GameVars.spriteCount; i++) {
            Sprite enemy = GameVars.sprites[i];
            // Only enemies whose flags[3] is set and whose bounds meet the reach box are hit.
            if (enemy == null || enemy.typeId != ENEMY || !enemy.flags[3] || !overlaps(box, enemy.getBounds(true))) continue;
            hit = true;
            enemy.hp -= GameData.damage(GameData.attack(0), enemy.field(D));
            if (enemy.hp <= 0) {
                enemy.remove();
                // The enemy's field B is added as exp.
                GameData.addExp(0, enemy.field(B));
                SaveSlots.kills++;
            }
        }
        if (hit) {
            panel.hitCount++;
            panel.lastHitTime = System.currentTimeMillis();
            panel.hitFrame = 0;
        }
        // A hit plays track 7 plus Keys.random(2), a miss track 9.
        panel.playTrack(hit ? 7 + Keys.random(2) : 9);
    }
}
