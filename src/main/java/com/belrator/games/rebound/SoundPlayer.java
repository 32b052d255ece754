/*
 * Plays one looping MIDI track through a player shared by all instances, and short tone sequences
 * on a background thread. loadTrack comes first: it builds the player from the resource and starts
 * the thread that waits for requests. Each request method stores a sound id under this object's
 * lock and notifies. The thread wakes, plays the tones for that id and waits again, until shutdown
 * sets stopped. play and stop control the looping music separately from the tones.
 */
package com.belrator.games.rebound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// Class name is looked up by name in loadTrack().
public class SoundPlayer implements Runnable
{

    /**
     * loadTrack uses only index 1, the MIDI type.
     */
    private final static String[] MEDIA_TYPES= { "", "audio/midi", "audio/x-smaf" };
    private static Player player;
    private int soundId;
    /**
     * Set only by shutdown; the run loop checks it after each wake.
     */
    private boolean stopped;


    void loadTrack()
    {
        InputStream soundStream= null;
        DataInputStream dataInputStream= null;
        byte[] midiSoundData= null;
        try  {
			// The resource holds a 4-byte big-endian length followed by that many bytes of MIDI
			// data.
			soundStream= Class.forName("com.belrator.games.rebound.SoundPlayer").getResourceAsStream("/m");
            dataInputStream= new DataInputStream( soundStream );
            int midiSoundSize= dataInputStream.readInt();
            midiSoundData= new byte[midiSoundSize];
            // A resource shorter than its stated length throws EOFException, which the IOException
            // catch takes, so no new player is made.
            dataInputStream.readFully(   midiSoundData, 0, midiSoundSize  );
            // The player is static, so each loadTrack call replaces the track shared by every
            // instance.
            player= Manager.createPlayer( new ByteArrayInputStream(  midiSoundData  ), MEDIA_TYPES[1] );
            soundStream= null;
            midiSoundData= null;
        }
        catch (MediaException ex)  {   }
        catch (IOException | ClassNotFoundException ex)  {   }
        // The stream is closed whether or not the track loaded.
        try  {
            if ( dataInputStream != null )  dataInputStream.close();
        }
        catch (IOException ex)  {   }
        // The tone thread starts even when loading the music fails, so sound effects still work
        // without it.
        Thread thread= new Thread( this );
        thread.start();
        soundStream= null;
        dataInputStream= null;
        midiSoundData= null;
    }


    final void play()
    {
        try  {
            // A track that is already playing is not restarted. A loop count of -1 repeats it
            // forever.
            if ( player != null && player.getState() != Player.STARTED ) {
                player.setLoopCount( -1 );
                player.start();
            }
        }
        catch (MediaException ex)  {   }
        catch (Throwable ex)  {   }
    }


    final void stop()
    {
        try  {
            if ( player != null ) {
                player.stop();
                // deallocate releases the player's resources; a later play calls start, which
                // prepares the player again.
                player.deallocate();
            }
        }
        catch (MediaException ex)  {   }
    }


    final synchronized void playClick()
    {
        // Only the latest request is kept. notify wakes the thread only while it waits, so a
        // request made during a tone is not played later.
        soundId= 1;
        notify();
    }


    /**
     * Works like playClick with id 2, a higher and louder tone.
     */
    final synchronized void playBeep()
    {
        soundId= 2;
        notify();
    }


    final synchronized void shutdown()
    {
        stopped= true;
        // Zeroing the id makes the woken thread play nothing before the loop sees the flag and
        // ends.
        soundId= 0;
        notify();
    }


    @Override
    public void run()
    {
        // The flag is checked only after the tones for a wake have been played.
        while (stopped == false)  {
            synchronized ( this )  {
                try  {
                    wait();
                }
                catch (InterruptedException ex)  {   }
            }
            // The lock is released before the tones play, so the synchronized request methods
            // never wait for a tone.
            try  {
                // Arguments are note, duration in ms and volume. Ids 0 and unknown values play
                // nothing.
                switch (soundId)  {
                    case 1:
                        Manager.playTone( 60, 50, 60 );
                        break;
                    case 2:
                        Manager.playTone( 90, 50, 80 );
                        break;
                    case 3:
                        // Four notes, each two semitones below the last, the final one held twice
                        // as long.
                        Manager.playTone( 70, 100, 80 );
                        Manager.playTone( 68, 100, 80 );
                        Manager.playTone( 66, 100, 80 );
                        Manager.playTone( 64, 200, 80 );
                        break;
                    case 4:
                        // Five low notes around 50, the last held 100 ms.
                        Manager.playTone( 50, 50, 60 );
                        Manager.playTone( 52, 50, 60 );
                        Manager.playTone( 50, 50, 60 );
                        Manager.playTone( 48, 50, 60 );
                        Manager.playTone( 50, 100, 60 );
                        break;
                }
            }
            catch (MediaException ex)  {   }
        }
    }


    final synchronized void playAlert()
    {
        // Vibrates for 300 ms along with the alert tones.
        Display.getDisplay(Rebound.getInstance()).vibrate(300);
        soundId= 3;
        notify();
    }


    /**
     * Id 4 selects the five-note sequence in run.
     */
    final synchronized void playFanfare()
    {
        soundId= 4;
        notify();
    }
}
