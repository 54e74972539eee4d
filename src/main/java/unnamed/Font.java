/*
 * Picks the device font from the first four bytes of the font resource, or keeps the default font,
 * then caches its metrics for text layout.
 */
package unnamed;

// The game font: the device's font, chosen and measured by /data/font.bin (face, style, size, padding)
public final class Font {
    public static int height;
    public static int lineHeight;
    public static int charWidth;
    public static int padding;
    static javax.microedition.lcdui.Font face = javax.microedition.lcdui.Font.getDefaultFont();

    public static void load(String path) {
        byte[] data = ResourceLoader.loadData(path);
        // A missing or short file keeps the previous face, but the metrics below are still
        // recomputed.
        if (data != null && data.length >= 4) {
            face = javax.microedition.lcdui.Font.getFont(data[0], data[1], data[2]);
            padding = data[3];
        }
        height = face.getHeight();
        lineHeight = height + 2;
        // Measured on a CJK ideograph.
        charWidth = face.charWidth('\u4e2d');
    }

    public static int stringWidth(String s) {
        return face.stringWidth(s);
    }
}
