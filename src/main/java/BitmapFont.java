/*
 * Draws text from one image strip of 128 equal-width glyph cells, where a character's code picks
 * its cell. load reads the image, the constructor derives the cell width and a baseline, and
 * drawString hands the characters to drawChars, which places them one cell apart and draws each
 * through a clip window over the strip in drawChar. The caller's clip is saved before drawing and
 * restored afterwards. Style bits are the platform Font flags for italic, bold and underline.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private int style;
    private int height;

    private Image fontImage;

    private int charWidth;
    private int baseline;

    
    /**
     * Any failure to read the image is rethrown as IllegalArgumentException naming the path.
     */
    public static BitmapFont load(String imageFile, int size, int style) {
        Image i;

        try {
            i = Image.createImage(imageFile);
        } catch(Throwable t) {
            t.printStackTrace();
            throw new IllegalArgumentException(
                    "Could not locate font: " + imageFile + " : " + t);
        }

        return new BitmapFont(i, style, size);
    }

    private BitmapFont(Image image, int style, int size) {
        fontImage = image;
        this.style = style;

        try {
            // The image holds 128 characters side by side.
            height = fontImage.getHeight();
            // Integer division: a 1024-pixel-wide strip gives 8-pixel cells, and so does a
            // 1030-pixel one.
            charWidth = fontImage.getWidth() / 128;

            baseline = findBaseline();
        } catch(Throwable t) {
            t.printStackTrace();
            throw new IllegalArgumentException(
                    "Specified font is invalid: " + t);
        }
    }

    // Finds the baseline of the font.
    private int findBaseline() {
        // Stays at the full height when no row in the lower half differs from the background
        // colour.
        int result = height; // guess

        int testStringWidth = fontImage.getWidth();
        int rowData[] = new int[testStringWidth];

        int maxPixels = 0; // # of pixels in best scan-line
        int backgroundRGB, count;
        // The top-left pixel gives the background colour.
        fontImage.getRGB(rowData, 0, 1, 0, 0, 1, 1);
        backgroundRGB = rowData[0];

        // Only the lower half is scanned, and the strict comparison below keeps the upper row on a
        // tie.
        for(int y = height / 2; y < height; y++) {
            count = 0;
            fontImage.getRGB(rowData, 0, testStringWidth, 0, y,
                             testStringWidth, 1);
            for(int x = 0; x < testStringWidth; x++) {
                count += rowData[x] != backgroundRGB ? 1 : 0;
            }

            // Keep the row with the most coloured pixels
            if(count > maxPixels) {
                result = y;
                maxPixels = count;
            }
        }
        return result; // Where most pixels are colored.
    }

    // Width in pixels of the given number of characters.
    private int scaledWidth(int chars) {
        return chars * charWidth;
    }

    public final int getHeight() {
        return height;
    }

    private void drawChars(Graphics g, char msg[], int offset, int len, int x, int y,
                          int anchor) {
        // apply the offset required by the anchor points.
        if((anchor & Graphics.RIGHT) != 0) {
            // Right anchoring moves x back by the whole run, so 5 chars of 8 pixels shift it 40;
            // centring shifts it 20.
            x -= scaledWidth(len);
        } else if((anchor & Graphics.HCENTER) != 0) {
            x -= scaledWidth(len) / 2;
        }
        if((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }

        int oldx = g.getClipX(), oldy = g.getClipY(), oldw = g.getClipWidth(),
            oldh = g.getClipHeight();

        for(int i = 0; i < len; i++) {
            drawChar(g, msg[offset + i], x, y, Graphics.LEFT | Graphics.TOP);
            x += charWidth;
        }

        g.setClip(oldx, oldy, oldw, oldh);
    }

    private void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        if((style & Font.STYLE_ITALIC) != 0) {
            // Italic is made by drawing the top half one pixel further right than the bottom half;
            // bold repeats each half one more pixel to the right.
            g.setClip(x + 1, y, charWidth, height / 2);
            // Shifting the strip left by charWidth*ch lines cell ch up with x: with 8-pixel cells,
            // 'A' (65) puts the strip at x-520.
            g.drawImage(fontImage, x + 1 - charWidth * ch, y, anchor);
            g.setClip(x, y + height / 2, charWidth, height / 2);
            g.drawImage(fontImage, x - charWidth * ch, y, anchor);
            if((style & Font.STYLE_BOLD) != 0) {
                g.setClip(x, y, charWidth, height / 2);
                g.drawImage(fontImage, x + 2 - charWidth * ch, y, anchor);
                g.setClip(x, y + height / 2, charWidth, height / 2);
                g.drawImage(fontImage, x + 1 - charWidth * ch, y, anchor);
            }
        } else {
            g.setClip(x, y, charWidth, height);
            g.drawImage(fontImage, x - charWidth * ch, y, anchor);
            if((style & Font.STYLE_BOLD) != 0) {
                g.drawImage(fontImage, x + 1 - charWidth * ch, y, anchor);
            }
        }
        if((style & Font.STYLE_UNDERLINED) != 0) {
            // The underline sits two pixels below the baseline found at load time and spans one
            // cell.
            g.drawLine(x, y + baseline + 2, x + charWidth, y + baseline + 2);
        }
    }

    // Draws a string at the given anchor point.
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        char tmp[] = s.toCharArray();
        drawChars(g, tmp, 0, tmp.length, x, y, anchor);
    }
}
