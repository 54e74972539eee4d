package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Drawing helpers on the 176x208 screen
public final class Canvas2D {
    private static final int FADE_STEPS = 8;
    private static int fadeStep = -1;
    private static boolean fadingIn;
    private static boolean blank;
    private static int[] alphaRow = new int[176];

    public static void clear(Graphics g, int rgb) {
        fillRect(g, 0, 0, 176, 208, rgb);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    // A translucent fill, argb with its alpha in the top byte
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) return;
        if (alphaRow.length < w) alphaRow = new int[w];
        for (int i = 0; i < w; i++) alphaRow[i] = argb;
        for (int row = 0; row < h; row++) g.drawRGB(alphaRow, 0, w, x, y + row, w, 1, true);
    }

    // Nested rectangles: colours[i] fills the rectangle inset by i, the last one the inside
    public static void drawBar(Graphics g, int x, int y, int w, int h, int[] colours) {
        if (w <= 0 || h <= 0) return;
        for (int i = 0; i < colours.length; i++) {
            if (w - 2 * i <= 0 || h - 2 * i <= 0) return;
            fillRect(g, x + i, y + i, w - 2 * i, h - 2 * i, colours[i]);
        }
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
        g.setColor(rgb);
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawString(Graphics g, String s, int rgb, int x, int y, int anchor) {
        if (s == null) return;
        g.setFont(Font.face);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor == 0 ? 20 : anchor);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) g.drawImage(img, x, y, anchor == 0 ? 20 : anchor);
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        drawImage(g, img, x, y, 20);
    }

    // 1 mirrors left to right, 2 turns the image upside down
    public static void drawImageTransformed(Graphics g, Image img, int x, int y, int transform) {
        if (img == null) return;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                transform == 2 ? Sprite.TRANS_MIRROR_ROT180 : transform == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, 20);
    }

    public static void drawClipped(Graphics g, Image img, int x, int y) {
        drawImage(g, img, x, y, 20);
    }

    public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        if (img == null || w <= 0 || h <= 0) return;
        g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, 20);
    }

    // Digits cut from a strip: align 0 puts the left edge at x, 1 the right edge, 2 the centre
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int digitW, int digitH, int align, int extra) {
        String text = String.valueOf(Math.abs(value));
        int width = text.length() * digitW;
        if (align == 1) x -= width;
        else if (align == 2) x -= width >> 1;
        for (int i = 0; i < text.length(); i++)
            drawRegion(g, digits, x + i * digitW, y, digitW, digitH, (text.charAt(i) - '0') * digitW, 0);
    }

    // A box of 3x3 tiles: corners, repeated edges and a filled middle, clipped to w x h
    public static void drawFrame(Graphics g, Image tiles, int x, int y, int w, int h, int tileW, int tileH) {
        if (tiles == null || w <= 0 || h <= 0) return;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += tileH) {
            int row = ty == y ? 0 : ty + tileH >= y + h ? 2 : 1;
            int top = row == 2 ? y + h - tileH : ty;
            for (int tx = x; tx < x + w; tx += tileW) {
                int col = tx == x ? 0 : tx + tileW >= x + w ? 2 : 1;
                int left = col == 2 ? x + w - tileW : tx;
                drawRegion(g, tiles, left, top, tileW, tileH, col * tileW, row * tileH);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    public static void startFadeOut() {
        fadeStep = 0;
        fadingIn = false;
    }

    public static void startFadeIn() {
        fadeStep = 0;
        fadingIn = true;
        blank = false;
    }

    // Draws this step's black overlay; true while the fade goes on, false once it is over
    public static boolean drawFade(Graphics g) {
        if (fadeStep < 0) return false;
        int alpha = 255 * fadeStep / FADE_STEPS;
        if (fadingIn) alpha = 255 - alpha;
        fillAlpha(g, 0, 0, 176, 208, alpha << 24);
        if (++fadeStep > FADE_STEPS) {
            fadeStep = -1;
            blank = !fadingIn;
            return false;
        }
        return true;
    }

    // Nothing can be seen: no target, or a fade-out covers the screen
    public static boolean isBlank(Graphics g) {
        return g == null || blank;
    }
}
