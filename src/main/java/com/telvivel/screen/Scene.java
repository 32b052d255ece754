/*
 * The methods a screen implements so the canvas can drive it. Key methods get raw key codes, which
 * TextScreen compares directly.
 */
package com.telvivel.screen;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game, run by GameLoopCanvas: update once a frame, paint on repaint, and the key
 * events.
 */
public interface Scene {

    void update(long deltaMs);

    void paint(Graphics g);

    void onKeyPressed(int keyCode);

    void onKeyRepeated(int keyCode);

    void onKeyReleased(int keyCode);
}
