/*
 * wrap breaks text into lines no wider than a pixel width, and drawLines splits each line at its
 * colour markers and draws the runs side by side. The paged drawWrapped records in page and pages
 * how many pages the last text had, and nextPage, hasNextPage and isLastPage step through them, so
 * they count right only after a paged draw. Outlines and shadows are offset copies drawn under the
 * main colour.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// Text layout in the game font: wrapping, pages, outlines and the soft key labels.
// Inside a text "0xRRGGBB" switches the colour and "^" restores it.
public final class TextDraw {
    private static int page;
    private static int pages = 1;

    public static void drawOutlined(Graphics g, String s, int x, int y, int rgb, int outlineRgb, int anchor) {
        if (s == null) return;
        if (x == -1) {
            // An x of -1 centres the text with a top-left anchor: a 60-pixel-wide string on the
            // 176-pixel screen starts at x = 58.
            x = 176 - Font.stringWidth(s) >> 1;
            anchor = 20;
        }
        // Four copies one pixel left, right, up and down make the outline; the main colour is
        // drawn last over the centre.
        Canvas2D.drawString(g, s, outlineRgb, x - 1, y, anchor);
        Canvas2D.drawString(g, s, outlineRgb, x + 1, y, anchor);
        Canvas2D.drawString(g, s, outlineRgb, x, y - 1, anchor);
        Canvas2D.drawString(g, s, outlineRgb, x, y + 1, anchor);
        Canvas2D.drawString(g, s, rgb, x, y, anchor);
    }

    public static void drawShadowed(Graphics g, String s, int x, int y, int rgb, int shadowRgb, int anchor) {
        Canvas2D.drawString(g, s, shadowRgb, x + 1, y + 1, anchor);
        Canvas2D.drawString(g, s, rgb, x, y, anchor);
    }

    public static void drawSoftKeys(Graphics g, String left, String right) {
        // Anchor 36 is bottom-left and 40 bottom-right, so the labels sit in the bottom corners,
        // white with a black outline.
        if (left != null) drawOutlined(g, left, 2, 206, 16777215, 0, 36);
        if (right != null) drawOutlined(g, right, 174, 206, 16777215, 0, 40);
    }

    // The page of the wrapped text that fits in h, one page at a time
    public static void drawWrapped(Graphics g, String s, int rgb, int x, int y, int w, int h) {
        if (s == null) return;
        String[] lines = wrap(s, w);
        // At least one line per page; with a font height of 14 and h of 64 that is 64 / 16 = 4
        // lines, so 10 lines make 3 pages.
        int perPage = Math.max(1, h / (Font.height + 2));
        pages = (lines.length + perPage - 1) / perPage;
        // Clamps a page left over from a longer text.
        if (page >= pages) page = pages - 1;
        drawLines(g, lines, page * perPage, Math.min(lines.length, (page + 1) * perPage), rgb, x, y);
    }

    // All the wrapped lines
    public static void drawWrapped(Graphics g, String s, int rgb, int x, int y, int w, boolean scroll) {
        if (s == null) return;
        String[] lines = wrap(s, w);
        drawLines(g, lines, 0, lines.length, rgb, x, y);
    }

    private static void drawLines(Graphics g, String[] lines, int from, int to, int rgb, int x, int y) {
        // The colour carries over to later lines, so a colour set on one line stays until a '^'.
        int colour = rgb;
        for (int i = from; i < to; i++) {
            String line = lines[i];
            int dx = x;
            int start = 0;
            // j runs one past the end so the last run is drawn too.
            for (int j = 0; j <= line.length(); j++) {
                int marker = j < line.length() ? markerLength(line, j) : 0;
                if (j == line.length() || marker > 0) {
                    String part = line.substring(start, j);
                    Canvas2D.drawString(g, part, colour, dx, y + (i - from) * (Font.height + 2), 20);
                    dx += Font.stringWidth(part);
                    if (j == line.length()) break;
                    // Reads the six hex digits after "0x", so 0xFF0000 turns the text red; j then
                    // skips the rest of the marker.
                    colour = marker == 1 ? rgb : Integer.parseInt(line.substring(j + 2, j + 8), 16);
                    j += marker - 1;
                    start = j + 1;
                }
            }
        }
    }

    // 8 for a colour marker, 1 for the restore marker, 0 for text
    private static int markerLength(String s, int i) {
        if (s.charAt(i) == '^') return 1;
        // All eight characters are needed; a shorter "0x" near the end is drawn as plain text.
        if (s.startsWith("0x", i) && i + 8 <= s.length()) return 8;
        return 0;
    }

    // Lines no wider than width, broken at any character and at '\n'
    public static String[] wrap(String s, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int marker = markerLength(s, i);
            // Markers are copied whole and add no width, so they never cause a break and are never
            // split.
            if (marker > 0) {
                line.append(s.substring(i, i + marker));
                i += marker - 1;
                continue;
            }
            int w = Font.face.charWidth(c);
            // A character wider than the width still goes on an empty line, since a break needs
            // something on the line already.
            if (lineWidth + w > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        // Empty text gives one empty line, so callers get at least one line; a trailing '\n' adds
        // no empty line.
        if (line.length() > 0 || lines.size() == 0) lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Separators at the ends or side by side give empty parts: "a,,b" split on "," gives "a", ""
     * and "b".
     */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // Off goes back to the first page
    public static void setScrolling(boolean on) {
        if (!on) page = 0;
    }

    public static boolean hasNextPage() {
        return page < pages - 1;
    }

    public static void nextPage() {
        if (hasNextPage()) page++;
    }

    // On confirm: turns the page and answers false while pages remain, true on the last one
    public static boolean isLastPage() {
        if (hasNextPage()) {
            page++;
            return false;
        }
        // Back to the first page for the next text.
        page = 0;
        return true;
    }
}
