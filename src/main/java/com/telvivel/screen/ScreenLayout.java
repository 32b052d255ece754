/*
 * Static screen size shared by every scene. Each field is zero until GameMain.start calls set.
 */
package com.telvivel.screen;

/**
 * The screen's size and centre, set by GameMain from the canvas when the game starts.
 */
public class ScreenLayout {

    public static int WIDTH;
    public static int HEIGHT;
    public static int CENTER_X;
    public static int CENTER_Y;

    static void set(int width, int height) {
        WIDTH = width;
        HEIGHT = height;
        // Halves round down: a width of 175 gives CENTER_X 87.
        CENTER_X = width / 2;
        CENTER_Y = height / 2;
    }
}
