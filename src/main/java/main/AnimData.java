package main;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// An animation set read from /anim/N.anim, a text file of lines:
//   i <actor image ids>
//   f [k srcX srcY w h dx dy]...   one frame: clips of image imageIds[k], placed at (dx, dy) from the origin
//   s [frame duration offset]...   one sequence: its entries
final class AnimData {
    boolean loaded;
    short[] imageIds;
    int[] frameCounts;
    private int[][] frames;
    private int[][] sequences;

    void load(byte[] data) throws Exception {
        String[] lines = TextTable.lines(data);
        int frameCount = 0, sequenceCount = 0;
        // The first pass only counts frame and sequence lines, so the arrays can be sized before
        // the second pass fills them.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("f")) frameCount++;
            else if (lines[i].startsWith("s")) sequenceCount++;
        }
        frames = new int[frameCount][];
        sequences = new int[sequenceCount][];
        frameCounts = new int[sequenceCount];
        // The counters are reused as fill positions for the second pass.
        frameCount = sequenceCount = 0;
        for (int i = 0; i < lines.length; i++) {
            int[] values = TextTable.numbers(lines[i].substring(1));
            switch (lines[i].charAt(0)) {
                case 'i':
                    imageIds = new short[values.length];
                    for (int j = 0; j < values.length; j++) imageIds[j] = (short) values[j];
                    break;
                case 'f':
                    frames[frameCount++] = values;
                    break;
                case 's':
                    // Each entry takes three numbers (frame, duration, offset), so 9 numbers make
                    // 3 entries and a leftover 1 or 2 are ignored.
                    frameCounts[sequenceCount] = values.length / 3;
                    sequences[sequenceCount++] = values;
                    break;
            }
        }
        // Without an "i" line the set stays unloaded.
        loaded = imageIds != null;
    }

    // Draws frame at the origin (x, y) of the screen, mirrored as asked
    void draw(int x, int y, boolean flipH, boolean flipV, int frame) {
        if (frames == null || frame < 0 || frame >= frames.length) return;
        int[] clips = frames[frame];
        // A clip takes seven numbers; a short record at the end is skipped.
        for (int i = 0; i + 6 < clips.length; i += 7) {
            Image image = GameCanvas.actorImages[imageIds[clips[i]]];
            if (image == null) continue;
            int w = clips[i + 3], h = clips[i + 4];
            // Flipping mirrors the clip about the origin, e.g. dx 4 and w 10 span -14..-4.
            int dx = flipH ? -clips[i + 5] - w : clips[i + 5];
            int dy = flipV ? -clips[i + 6] - h : clips[i + 6];
            // Mirroring both ways is a half turn.
            int transform = flipH ? (flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                    : (flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            GameVars.graphics.drawRegion(image, clips[i + 1], clips[i + 2], w, h, transform, x + dx, y + dy, 20);
        }
    }

    int getDuration(int seq, int idx) {
        return sequences[seq][idx * 3 + 1];
    }

    int getOffset(int seq, int idx) {
        return sequences[seq][idx * 3 + 2];
    }

    int getFrame(int seq, int idx) {
        return sequences[seq][idx * 3];
    }

    // The box of a frame's clips around the origin: left, top, right, bottom
    int[] getBox(int frame) {
        // The box starts at zero, so it always holds the origin, and a missing frame gives all
        // zeros.
        int[] box = new int[4];
        if (frames == null || frame < 0 || frame >= frames.length) return box;
        int[] clips = frames[frame];
        for (int i = 0; i + 6 < clips.length; i += 7) {
            box[0] = Math.min(box[0], clips[i + 5]);
            box[1] = Math.min(box[1], clips[i + 6]);
            box[2] = Math.max(box[2], clips[i + 5] + clips[i + 3]);
            box[3] = Math.max(box[3], clips[i + 6] + clips[i + 4]);
        }
        return box;
    }
}
