/*
 * Test helpers that read CraySanta's state through Phone's reflection and drive its start menu
 * with keys. scene() reads the private scene field of GameMain.canvas, and the waits poll it.
 * choose() waits for the menu, presses DOWN until the menu's selectedIndex matches, fires, then
 * waits for the scene to change.
 */
package com.telvivel.craysanta.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import com.telvivel.screen.GameMain;
import com.telvivel.screen.MainMenu;
import com.telvivel.screen.Scene;
import com.telvivel.screen.TextScreen;

import suite.Phone;

/**
 * CraySanta's screens as the tests see them: the scene on the game loop canvas, and the start
 * menu driven with its keys.
 */
final class Screens {

    static final int BACK = -7;

    static Scene scene() {
        return (Scene) Phone.field(GameMain.canvas, "scene");
    }

    static Object waitFor(final Class type, long ms) {
        // Polls every 20 ms and throws AssertionError after ms. The return reads scene() again
        // rather than keeping the instance the condition saw.
        Phone.until(type.getName(), ms, () -> type.isInstance(scene()));
        return scene();
    }

    static CraySantaGamelet gamelet() {
        return (CraySantaGamelet) GameMain.instance;
    }

    static String record(int id) {
        // Decodes the record's bytes with the platform's default charset.
        return new String(gamelet().store.read(id));
    }

    /** Picks the start menu's item with the arrow keys and fire. */
    static void choose(int item) {
        MainMenu menu = (MainMenu) waitFor(MainMenu.class, 8000);
        // Gives the menu a moment after it appears before its selectedIndex is read and keys are
        // sent.
        Phone.sleep(100);
        while (Phone.intField(menu, "selectedIndex") != item) {
            Phone.press(Phone.key(Canvas.DOWN));
            Phone.sleep(50);
        }
        Phone.press(Phone.key(Canvas.FIRE));
        // Returns only once another scene has replaced the menu, so the caller starts on the
        // chosen item's screen.
        Phone.until("the menu's choice", 5000, () -> scene() != menu);
    }

    static String title(TextScreen screen) {
        return (String) Phone.field(screen, "title");
    }

    static String[] lines(TextScreen screen) {
        return (String[]) Phone.field(screen, "lines");
    }

    static boolean started(Player player) {
        // A null player counts as not started, so callers can pass a player that was never
        // created.
        return player != null && player.getState() == Player.STARTED;
    }

    private Screens() {
    }
}
