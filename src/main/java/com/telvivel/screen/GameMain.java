/*
 * Holds the framework's shared state in statics and turns screen ids into scenes. On the first
 * call, start builds the canvas and layout, sets the time slice, shows the title scene and starts
 * the loop thread. Later calls show the canvas again and resume it. switchScreen calls a create
 * method and hands the result to the canvas. Id 9 instead sets the empty scene, stops the loop and
 * the sound, and ends the MIDlet.
 */
package com.telvivel.screen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start of a game on this framework: the MIDlet hands its lifecycle here. It keeps the game
 * loop canvas and the thread running it, and builds each screen through the create methods a
 * game overrides.
 * <p>
 * Screen ids: 1 title slideshow, 2 start menu, 3 new game, 4 continue, 5 help, 6 options, 7 top
 * scores, 8 about, 9 end of the MIDlet, 10 the leaving slideshow.
 */
public abstract class GameMain {

    /**
     * Set by the constructor; scenes reach switchScreen through it, as TextScreen does.
     */
    public static GameMain instance;
    public static MIDlet midlet;
    public static GameLoopCanvas canvas;
    public static ScreenLayout layout;

    /**
     * Milliseconds a frame.
     */
    protected int frameInterval = 50;

    private Thread loop;

    public GameMain(MIDlet app) {
        instance = this;
        midlet = app;
    }

    /**
     * The first start shows the canvas, starts the loop and the title screen; a later one resumes.
     */
    public void start() {
        // loop is null only before the first start, so pausing and resuming never builds a second
        // canvas.
        if (loop == null) {
            canvas = new GameLoopCanvas();
            layout = new ScreenLayout();
            // The layout is set before switchScreen(1), so the title scene can already read the
            // screen size.
            ScreenLayout.set(canvas.getWidth(), canvas.getHeight());
            // The default of 50 ms gives 1000 / 50 = 20. A frameInterval of 0 throws
            // ArithmeticException, and one above 1000 gives 0.
            canvas.setTimeSlice(1000 / frameInterval);
            Display.getDisplay(midlet).setCurrent(canvas);
            // The title scene is set before the loop thread starts, so the loop runs with a scene
            // from the start.
            switchScreen(1);
            loop = new Thread(canvas);
            loop.start();
        } else {
            Display.getDisplay(midlet).setCurrent(canvas);
            canvas.resume();
        }
    }

    public void pause() {
        // Only sets the flag; start calls resume.
        canvas.paused = true;
    }

    /**
     * Stops the loop and the sound.
     */
    public void destroy(boolean unconditional) {
        // canvas is null if the MIDlet is destroyed before start, but the sound is stopped either
        // way.
        if (canvas != null)
            canvas.stopped = true;
        SoundManager.getInstance().stopAll();
    }

    public void switchScreen(int id) {
        Scene scene = null;
        switch (id) {
        case 1:
            scene = createTitleScreen();
            break;
        case 2:
            scene = createStartScreen();
            break;
        case 3:
            scene = createGameScreen();
            break;
        case 4:
            // Continue builds the same scene as a new game, then calls loadGame.
            scene = createGameScreen();
            loadGame();
            break;
        case 5:
            scene = createHelpScreen();
            break;
        case 6:
            scene = createOptionScreen();
            break;
        case 7:
            scene = createTopScoreScreen();
            break;
        case 8:
            scene = createAboutScreen();
            break;
        case 9:
            // Id 9 returns before the shared setScene below, after putting the empty scene in
            // place of the current one.
            canvas.setScene(createEmptyScreen());
            destroy(true);
            midlet.notifyDestroyed();
            return;
        case 10:
            scene = createGameOverScreen();
            break;
        }
        // An id outside 1 to 10 reaches here with scene still null.
        canvas.setScene(scene);
    }

    public abstract Scene createTitleScreen();

    public abstract Scene createStartScreen();

    public abstract Scene createGameScreen();

    public abstract Scene createHelpScreen();

    public abstract Scene createOptionScreen();

    public abstract Scene createTopScoreScreen();

    public abstract Scene createAboutScreen();

    public abstract Scene createEmptyScreen();

    public abstract Scene createGameOverScreen();

    public abstract void saveGame();

    public abstract void loadGame();
}
