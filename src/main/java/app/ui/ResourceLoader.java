/*
 * Reads files bundled with the application as bytes and caches the images decoded from them by
 * name. A single shared instance is created on first use. readImg decodes a file only the first
 * time it is asked for, and unloadImg drops the cache entry so the next request decodes it again.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static ResourceLoader instance;
    private final Hashtable images = new Hashtable();

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public final byte[] readFile(String name) {
        // The leading '/' makes the name relative to the root of the bundle; a missing file gives
        // null.
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read reports the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final Image readImg(String name) {
        // The same Image object is handed to every caller until unloadImg removes it.
        Image image = (Image) images.get(name);
        if (image == null) {
            byte[] data = readFile(name);
            image = Image.createImage(data, 0, data.length);
            images.put(name, image);
        }
        return image;
    }

    public final void unloadImg(String name) {
        images.remove(name);
    }
}
