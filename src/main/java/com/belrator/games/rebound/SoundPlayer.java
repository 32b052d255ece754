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

    private final static String[] MEDIA_TYPES= { "", "audio/midi", "audio/x-smaf" };
    private static Player player;
    private int soundId;
    private boolean stopped;


    void loadTrack()
    {
        Object soundStream= null;
        Object dataInputStream= null;
        Object midiSoundData= null;
        try  {
			// The resource holds a 4-byte big-endian length followed by that many bytes of MIDI
			// data.
			soundStream= Class.forName("com.belrator.games.rebound.SoundPlayer").getResourceAsStream("/m");
            dataInputStream= new DataInputStream( (InputStream) soundStream );
            int midiSoundSize= ((DataInputStream) dataInputStream).readInt();
            midiSoundData= new byte[midiSoundSize];
            ((DataInputStream)dataInputStream).readFully(   (byte[]) midiSoundData, 0, midiSoundSize  );
            // The player is static, so each loadTrack call replaces the track shared by every
            // instance.
            player= Manager.createPlayer( new ByteArrayInputStream(  (byte[]) midiSoundData  ), (String) MEDIA_TYPES[1] );
            soundStream= null;
            midiSoundData= null;
        }
        catch (MediaException ex)  {   }
        catch (IOException | ClassNotFoundException ex)  {   }
        // The stream is closed whether or not the track loaded.
        try  {
            if ( dataInputStream != null )  ((DataInputStream)dataInputStream).close();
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
            // 400 is Player.STARTED, so a track that is already playing is not restarted. A loop
            // count of -1 repeats it forever.
            if ( player != null && player.getState() != 400 ) {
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
                player.deallocate();
            }
        }
        catch (MediaException ex)  {   }
    }


    final synchronized void playClick()
    {
        // Only the latest request is kept. notify wakes the thread only while it waits, so a
        // request made during a tone is not played later.
        soundId= (int) 1;
        notify();
    }


    final synchronized void playBeep()
    {
        soundId= (int) 2;
        notify();
    }


    final synchronized void shutdown()
    {
        stopped= true;
        // Zeroing the id makes the woken thread play nothing before the loop sees the flag and
        // ends.
        soundId= (int) 0;
        notify();
    }


    @Override
    public void run()
    {
        while (stopped == false)  {
            synchronized ( this )  {
                try  {
                    wait();
                }
                catch (InterruptedException ex)  {   }
            }
            try  {
                // Arguments are note, duration in ms and volume. Ids 0 and unknown values play
                // nothing.
                switch ((int) soundId)  {
                    case 1:
                        Manager.playTone( (int) 60, (int) 50, (int) 60 );
                        break;
                    case 2:
                        Manager.playTone( (int) 90, (int) 50, (int) 80 );
                        break;
                    case 3:
                        Manager.playTone( (int) 70, (int) 100, (int) 80 );
                        Manager.playTone( (int) 68, (int) 100, (int) 80 );
                        Manager.playTone( (int) 66, (int) 100, (int) 80 );
                        Manager.playTone( (int) 64, (int) 200, (int) 80 );
                        break;
                    case 4:
                        Manager.playTone( (int) 50, (int) 50, (int) 60 );
                        Manager.playTone( (int) 52, (int) 50, (int) 60 );
                        Manager.playTone( (int) 50, (int) 50, (int) 60 );
                        Manager.playTone( (int) 48, (int) 50, (int) 60 );
                        Manager.playTone( (int) 50, (int) 100, (int) 60 );
                        break;
                }
            }
            catch (MediaException ex)  {   }
        }
    }


    final synchronized void playAlert()
    {
        // Vibrates for 300 ms along with the alert tones.
        Display.getDisplay((Rebound)Rebound.getInstance()).vibrate((int) 300);
        soundId= (int) 3;
        notify();
    }


    final synchronized void playFanfare()
    {
        soundId= (int) 4;
        notify();
    }
}
