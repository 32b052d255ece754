package com.telvivel.screen;

/**
 * The screen's size and centre, set by GameMain from the canvas when the game starts.
 */
public class ScreenLayout {

    public static int WIDTH;
    public static int HEIGHT;
    public static int X;
    public static int Y;

    static void set(int width, int height) {
        WIDTH = width;
        HEIGHT = height;
        X = width / 2;
        Y = height / 2;
    }
}
