/*
 * Both loaders answer null instead of throwing when a resource is absent or unreadable, so every
 * caller must test for null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

// Loads images and data from the MIDlet JAR
public final class ResourceLoader {

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] loadData(String path) {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 1024-byte chunks until read signals the end of the stream with -1.
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // A 4-byte big-endian number, or -1 when the resource is absent
    public static int readInt(String path) {
        byte[] data = loadData(path);
        // A resource of fewer than four bytes also gives -1; the bytes 00 00 01 2C give 300.
        if (data == null || data.length < 4) return -1;
        return (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
    }
}
