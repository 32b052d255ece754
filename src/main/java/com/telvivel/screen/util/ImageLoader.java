/*
 * Static helpers. readImage keeps one pack stream open across calls, so images must be read in
 * their stored order. getField parses bracketed text. drawText makes an outline by drawing four
 * offset copies under the text.
 */
package com.telvivel.screen.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images from image packs, the fields of bracketed record text, and outlined text.
 * <p>
 * An image pack holds images one after another, each an int length (big-endian) and that many
 * bytes of PNG. Successive readImage calls on one pack return its images in order; the call with
 * last set closes it, so the next call starts the pack again.
 */
public class ImageLoader {

    private static String packPath;
    private static DataInputStream pack;

    public static Image readImage(String path, boolean last) throws IOException {
        // Moving to another path closes the old pack, so a later read of the old path starts again
        // from its first image.
        if (pack == null || !path.equals(packPath)) {
            if (pack != null)
                pack.close();
            packPath = path;
            // getResourceAsStream gives null for a missing resource, and the first readInt then
            // throws NullPointerException.
            pack = new DataInputStream(ImageLoader.class.getResourceAsStream(path));
        }
        try {
            // Reading past the end throws EOFException, and the pack then stays open unless last
            // was set.
            byte[] data = new byte[pack.readInt()];
            pack.readFully(data);
            return Image.createImage(data, 0, data.length);
        } finally {
            // The finally block also closes the pack when decoding fails, so a failed last read
            // still resets the pack.
            if (last) {
                pack.close();
                pack = null;
            }
        }
    }

    /**
     * The n-th field in brackets, counted from 1: field 2 of "[0][1][0]" is "1". A missing field
     * is the empty string.
     */
    public static String getField(String text, int n) {
        int start = -1;
        for (int i = 0; i < n; i++) {
            // Each search starts one past the previous '['. For n = 2 on "[0][1][0]", the searches
            // find indexes 0 and then 3, the ']' is at 5, and substring(4, 5) gives "1".
            start = text.indexOf('[', start + 1);
            if (start < 0)
                return "";
        }
        int end = text.indexOf(']', start);
        return end < 0 ? "" : text.substring(start + 1, end);
    }

    /**
     * Draws text in colour over an outline one pixel wide in outlineColour.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int colour,
            int outlineColour) {
        g.setColor(outlineColour);
        // The copies are shifted one pixel left, right, up and down; the text drawn last covers
        // their middle.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }
}
