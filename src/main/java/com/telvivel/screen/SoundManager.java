/*
 * Plays the game's MIDI tracks from /music/ resources through MMAPI Players, one field per track,
 * reached through a lazily created shared instance. The constructor creates and realizes only the
 * menu player. play(int) calls stopAll() for every track except the menu one, then reuses,
 * restarts or creates the player for the requested track, closing the go player or stopping the
 * start loop where that track needs it. stopAll() stops each non-null player; it closes and drops
 * the blast, win, menu, game-over and game-complete players, but only deallocates the start and go
 * players so they can be started again. release() closes the remaining players and clears the
 * shared instance, so the next getInstance() builds a new manager.
 */
package com.telvivel.screen;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Singleton that plays the game's MIDI tracks.
 */
public class SoundManager{
	/** Singleton instance */
    public static SoundManager instance;
	
    /** Current state */
    int currentState;
	
    // Sound ID constants
    public static final int TRACK_BLAST = 0;
    /**
     * Track ids passed to play(int); each selects one case of its switch, and TRACK_MENU is the
     * only one that skips stopAll().
     */
    public static final int TRACK_START = 1;
    public static final int TRACK_GO = 2;
    public static final int TRACK_WIN = 3;
    public static final int TRACK_MENU = 4;
    public static final int TRACK_GAME_OVER = 5;
    public static final int TRACK_GAME_COMPLETE = 6;

    // Sound player objects
    public Player blastPlayer = null;
    public Player startPlayer = null;
    public Player goPlayer = null;
    public Player winPlayer = null;
    public Player menuPlayer = null;
    public Player gameOverPlayer = null;
    public Player gameCompletePlayer = null;

    public boolean released = false;
    /**
     * Read only by vibrate(); public so callers can turn vibration off without touching the
     * display.
     */
    public boolean vibrateEnabled = true;
    
    /** Get singleton */
    public static SoundManager getInstance(){
        // The instance is created on the first call, and again after release() has set it back to
        // null; calls in between return the same object.
        if(instance == null){
            instance = new SoundManager();
        }
        return instance;
    }

    public SoundManager() {

        // Only the menu track is loaded up front; realize() moves the player to the REALIZED state
        // before its first start().
        DataInputStream myIn = new DataInputStream(getClass().getResourceAsStream("/music/menu.mid"));
        try {
            menuPlayer = Manager.createPlayer(myIn,"audio/midi");
            menuPlayer.realize();
            
        } catch (MediaException e) {
            // If createPlayer fails, menuPlayer stays null, and play(TRACK_MENU) later creates it
            // because it checks for null first.
            System.out.println("加载声音文件失败");
            e.printStackTrace();
            
        } catch (IOException e) {
        }
    }

    /**
     * Stop all players and prepare the go (and, after the menu, start) tracks again
     */
    public void stopAll(){
        // Each player is checked separately, so one call can stop several of them; an exception
        // from any step jumps to the catch and leaves the later players as they were.
        try{
            // A finished blast player is closed and dropped, and a newly realized go player
            // replaces the current go player so the go track can be started again.
            if(blastPlayer != null){
                blastPlayer.stop();
                blastPlayer.deallocate();
                blastPlayer.close();
                blastPlayer = null;
                
                DataInputStream inter = new DataInputStream(getClass().getResourceAsStream("/music/go.mid"));
                goPlayer = null;
                goPlayer = Manager.createPlayer(inter,"audio/midi");
                goPlayer.realize();
            }
            // The start player is only stopped and deallocated, never closed, so play(TRACK_START)
            // can set its loop count and start it again.
            if(startPlayer != null){
                startPlayer.stop();
                startPlayer.deallocate();
            }
            // Runs after the blast block, so a go player created there is stopped and deallocated
            // here as well.
            if(goPlayer != null){
                goPlayer.stop();
                goPlayer.deallocate(); 
            }
            if(winPlayer != null){
                winPlayer.stop();
                winPlayer.deallocate();
                winPlayer.close();
                winPlayer = null;
                
                DataInputStream inter = new DataInputStream(getClass().getResourceAsStream("/music/go.mid"));
                goPlayer = null;
                goPlayer = Manager.createPlayer(inter,"audio/midi");
                goPlayer.realize();
            }
            // MainMenu calls stopAll() before one of its screen switches; leaving the menu track
            // creates the start and go players only where they do not exist yet, so an existing
            // start player keeps its data.
            if(menuPlayer != null){
                menuPlayer.stop();
                menuPlayer.deallocate();
                menuPlayer.close();
                menuPlayer = null;
                
                if( startPlayer == null ){
                    DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/music/start.mid"));
                    startPlayer = Manager.createPlayer(input,"audio/midi");
                    startPlayer.realize();
                }
                if( goPlayer == null ){
                    DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/music/go.mid"));
                    goPlayer = Manager.createPlayer(input,"audio/midi");
                    goPlayer.realize();
                }
            }
            if(gameOverPlayer != null){
                gameOverPlayer.stop();
                gameOverPlayer.deallocate();
                gameOverPlayer.close();
                gameOverPlayer = null;
                
                DataInputStream inter = new DataInputStream(getClass().getResourceAsStream("/music/go.mid"));
                goPlayer = null;
                goPlayer = Manager.createPlayer(inter,"audio/midi");
                goPlayer.realize();
            }
            
            if(gameCompletePlayer != null){
                gameCompletePlayer.stop();
                gameCompletePlayer.deallocate();
                gameCompletePlayer.close();
                gameCompletePlayer = null;
                
                DataInputStream inter = new DataInputStream(getClass().getResourceAsStream("/music/go.mid"));
                goPlayer = null;
                goPlayer = Manager.createPlayer(inter,"audio/midi");
                goPlayer.realize();
            }
        }catch(Exception intere){
            System.out.println("stop all of player  error");
        }
    }

    /**
     * Vibrates the phone for nMiniSec milliseconds while vibration is enabled
     */
    public void vibrate(int nMiniSec){
        // Any exception from the display lookup or from vibrate() is caught, and only a message is
        // printed.
        try{
            if(vibrateEnabled){
                Display.getDisplay(GameMain.midlet).vibrate(nMiniSec);
            }
        }catch(Exception ex){
            System.out.println("vibrate err!");
        }
    }

    /**
     * Play a sound
     * @param track track id (TRACK_* constant)
     */
    public void play(int track){
        // currentState is 0 for the menu track and 1 for any other id; an id matching no case
        // still runs stopAll() and then plays nothing.
        try{
            // A menu track should not stop all current sounds.
            if(track==TRACK_MENU){
                currentState = 0;
            }
            else{
                currentState = 1;
                stopAll();
            }
            
            switch(track){
                // For two blasts in a row, stopAll() closes the first blast player and builds a
                // new go player, which this case closes again before creating a fresh blast
                // player.
                case TRACK_BLAST:
                    if(goPlayer != null){
                        goPlayer.stop();
                        goPlayer.close();
                        goPlayer = null;
                    }
                    if(blastPlayer == null){
                        DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/music/blast.mid"));
                        blastPlayer = Manager.createPlayer(input,"audio/midi");
                        blastPlayer.realize();
                    }
                    if(blastPlayer != null){
                        // The start loop is stopped only while it is running, and is deallocated
                        // rather than closed so TRACK_START can reuse it.
                        if(startPlayer.getState() == Player.STARTED){
                            startPlayer.stop();
                            startPlayer.deallocate();
                        }
                        blastPlayer.start();
                    }
                    break;
                    
                case TRACK_START:
                    if(startPlayer != null){
                        // A loop count of -1 repeats the track without end; MMAPI rejects
                        // setLoopCount on a player already started. A newly created player loops
                        // too.
                        startPlayer.setLoopCount(-1);
                        startPlayer.start();
                    }else{
                        DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/music/start.mid"));
                        startPlayer = Manager.createPlayer(input,"audio/midi");
                        startPlayer.realize();
                        startPlayer.setLoopCount(-1);
                        startPlayer.start();
                    }
                    break;   
                    
                case TRACK_GO:
                    // stopAll() has just kept or rebuilt the go player, so this usually reuses it;
                    // start() on a stopped player continues from its current media time.
                    if(goPlayer != null){
                        goPlayer.start();
                    }else{
                        DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/music/go.mid"));
                        goPlayer = Manager.createPlayer(input,"audio/midi");
                        goPlayer.realize();
                        goPlayer.start();
                    }
                    break;   
                    
                // Each win request closes the current go player and creates a new win player from
                // win.mid; stopAll() has already closed any earlier win player and prepared a new
                // go player.
                case TRACK_WIN:
                    // Stop the other sound
                    goPlayer.stop();
                    goPlayer.close();
                    goPlayer = null;
                    
                    DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/music/win.mid"));
                    winPlayer = Manager.createPlayer(input,"audio/midi");
                    winPlayer.realize();
                    if(winPlayer != null){
                        if(startPlayer.getState() == Player.STARTED){
                            startPlayer.stop();
                            startPlayer.deallocate();
                        }
                        winPlayer.start();
                    }
                    
                    break;
                    
                // No stopAll() runs for the menu track, so the other players keep their state; the
                // go player is closed and the start loop stopped only when the menu player must be
                // created, while an existing menu player is simply started again.
                case TRACK_MENU:
                    if(menuPlayer == null){
                        if(goPlayer != null){
                            goPlayer.stop();
                            goPlayer.close();
                            goPlayer = null;
                        }

                        DataInputStream menuInput = new DataInputStream(getClass().getResourceAsStream("/music/menu.mid"));
                        menuPlayer = Manager.createPlayer(menuInput,"audio/midi");
                        menuPlayer.realize();
                        
                        if(startPlayer.getState() == Player.STARTED){
                            startPlayer.stop();
                            startPlayer.deallocate();
                        }
                    }
                    if(menuPlayer != null){
                        menuPlayer.start();
                    }
                    break;   
                    
                // Same steps as the win track: the go player is closed, a new player is built from
                // gameover.mid, and the start loop is stopped if it is running.
                case TRACK_GAME_OVER:
                    goPlayer.stop();
                    goPlayer.close();
                    goPlayer = null;
                    
                    gameOverPlayer = null;
                    DataInputStream gameOverInput = new DataInputStream(getClass().getResourceAsStream("/music/gameover.mid"));
                    gameOverPlayer = Manager.createPlayer(gameOverInput,"audio/midi");
                    gameOverPlayer.realize();
                    
                    if(gameOverPlayer != null){
                        if(startPlayer.getState() == Player.STARTED){
                            startPlayer.stop();
                            startPlayer.deallocate();
                        }
                        gameOverPlayer.start();
                    }
                    
                    break;
                    
                // Same steps as the game-over track, using gamecomplete.mid and the
                // gameCompletePlayer field.
                case TRACK_GAME_COMPLETE:
                    goPlayer.stop();
                    goPlayer.close();
                    goPlayer = null;
                    
                    gameCompletePlayer = null;
                    DataInputStream gameCompleteInput = new DataInputStream(getClass().getResourceAsStream("/music/gamecomplete.mid"));
                    gameCompletePlayer = Manager.createPlayer(gameCompleteInput,"audio/midi");
                    gameCompletePlayer.realize();
                    
                    if(gameCompletePlayer != null){
                        if(startPlayer.getState() == Player.STARTED){
                            startPlayer.stop();
                            startPlayer.deallocate();
                        }
                        gameCompletePlayer.start();
                    }
                    
                    break;
            }

        }catch(Exception e){
        }
    }

    /**
     * Close all players and drop the singleton instance
     */
    public void release(){
        // The closed players stay in their fields, but clearing the instance below means the next
        // getInstance() creates a new manager whose fields begin empty apart from the menu player.
        if(blastPlayer!=null) blastPlayer.close();
        if(startPlayer!=null) startPlayer.close();
        if(goPlayer!=null) goPlayer.close();
        if(winPlayer!=null) winPlayer.close();
        if(menuPlayer!=null) menuPlayer.close();
        if(gameOverPlayer!=null) gameOverPlayer.close();
        if(gameCompletePlayer!=null) gameCompletePlayer.close();
        
        instance = null;
        released = false;
    }

}
