package com.belrator.games.rebound;

import javax.microedition.midlet.MIDlet;

public class Rebound extends MIDlet
{

    private ReboundCanvas game;
    private boolean paused;
    private static Rebound instance;


    public Rebound()
    {
        // Set before the canvas is built, so getInstance() already returns this object while the
        // canvas and its sound code are being created.
        instance= this;
        game= new ReboundCanvas();
        System.gc();
    }


    @Override
    public final void startApp()
    {
        if (game == null )  game= new ReboundCanvas();
        paused= false;
        game.start();
    }


    @Override
    public final void pauseApp()
    {
        // The flag makes repeated pause calls stop the game and notify the platform only once
        // until startApp resumes it.
        if (paused == false )  {
            game.stop();
            paused= true;
            notifyPaused();
        }
    }


    @Override
    public final void destroyApp(boolean unconditional)
    {
        if ( game != null )  game.resetSound();
        notifyDestroyed();
    }


    static final Rebound getInstance()  {
        return instance;
    }
}
