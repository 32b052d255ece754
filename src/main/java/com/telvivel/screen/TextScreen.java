/*
 * A scene with no changing state: every paint clears the screen and redraws the frame, the title
 * and the lines, and every key except -7 is ignored.
 */
package com.telvivel.screen;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A title and its lines of text on a dark screen with a blue frame; the back key (the right soft
 * key) returns to the start menu.
 */
public class TextScreen implements Scene {

    private String title;
    private String[] lines;

    public TextScreen(String title, String[] lines) {
        this.title = title;
        this.lines = lines;
    }

    public void update(long deltaMs) {
    }

    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, ScreenLayout.WIDTH, ScreenLayout.HEIGHT);
        g.setColor(0x0000FF);
        // Four rectangles, each inset one more pixel, draw a border four pixels thick.
        for (int i = 0; i < 4; i++)
            g.drawRect(i, i, ScreenLayout.WIDTH - i * 2, ScreenLayout.HEIGHT - i * 2);

        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0xFDC501);
        g.drawString(title, ScreenLayout.CENTER_X, 6, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        // The first line starts one and a half font heights below 8, under the title; a 12 px font
        // gives y = 26.
        int y = 8 + font.getHeight() * 3 / 2;
        for (int i = 0; i < lines.length; i++) {
            // A null entry draws nothing but still moves y down, so it makes a blank line.
            if (lines[i] != null)
                g.drawString(lines[i], 8, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }

    public void onKeyPressed(int keyCode) {
        // The raw code is compared directly, not through getGameAction.
        if (keyCode == -7)
            GameMain.instance.switchScreen(2);
    }

    public void onKeyRepeated(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }
}
