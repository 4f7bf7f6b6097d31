/*
 * Wraps one MMAPI Player for a sound resource under /res/. The constructor picks a loader by type,
 * and each loader creates, realizes and prefetches the player. play, stop, isPlaying and setVolume
 * then act on that player, and each does nothing when no player was created. Exceptions during
 * these calls are caught and ignored.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends SoundBase
{
	private Player player;
	/**
	 * Set by the loaders to the full resource path.
	 */
	public String  path;
	
	/** Initialise sound 
	 * @param file filename
	 * @param type 0 = WAV, 1 = MIDI, 2 = AMR
	 * */
	public SoundPlayer(String file, byte type)
	{
		String path = (new StringBuffer().append("/res/").append(file).toString());
		// Any other type value loads nothing and leaves player null.
		if (type == 0) {	
			loadWav(path);
		} else if (type == 1) {
			loadMidi(path);
		} else if (type == 2) {
			loadAmr(path);
		}
	}	
	
	/** Load an AMR music file */
	private boolean loadAmr(String file)
	{
		path = file;
		
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(path),"audio/amr"); 
		} catch (Exception e) {
			// If creation fails the player is dropped. If realize or prefetch fails below, the
			// player is kept, so later calls still use it.
			if (player != null)
				player.close();
			
			player = null;
			return false;
		}
		
		try
		{
			player.realize();
		} catch (Exception e2) {
			return false;
		}

		try {			
			player.prefetch();
		} catch (Exception e2) {
			return false;
		}
		
		return true;
	}	
	
	/** Load a WAV music file */
	private boolean loadWav(String file)
	{
		path = file;
		
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(path),"audio/x-wav"); 
		} catch (Exception e) {
			if (player != null)
				player.close();
			
			player = null;
			return false;
		}
		
		try
		{
			player.realize();
		} catch (Exception e2) {
			return false;
		}

		try {			
			player.prefetch();
		} catch (Exception e2) {
			return false;
		}
		
		return true;
	}
	
	/** Load a MIDI music file */
	private boolean loadMidi(String file)
	{
		path = file;
		
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(path),"audio/midi"); 
		} catch (Exception e) {
			if (player != null)
				player.close();
			
			player = null;
			return false;
		}
		
		try
		{
			player.realize();
		} catch (Exception e2) {
			return false;
		}

		try {			
			player.prefetch();
		} catch (Exception e2) {
			return false;
		}
		
		return true;
	}
	
	/** Stop the sound*/
	public final void stop()
	{		
		try {
			if (player != null) {
				player.stop();
				player.setMediaTime(-1);
			}
		} catch (Exception e) {}
	}
	
	/** Play the music clip */
	public final void play()
	{
		if (player == null) return;
		
		// A player already in the STARTED state is not restarted.
		if (isPlaying()) {
			return;
		}
		
		try {
			player.start();
		} catch (Exception e) {}
	}
	
	/** Check to see if sound is playing */
	public final boolean isPlaying()
	{
		if (player == null) return false;
		
		try {
			if (player.getState() != Player.STARTED)
			{
				return false;
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/** Set volume */
    public final void setVolume(int volume)
    {
        // The level goes to the player's VolumeControl, whose scale is 0 to 100; the call does
        // nothing if the player has no VolumeControl.
        if (player == null)
        	return;
        
        VolumeControl vc = null;
        try 
        {
            vc = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
        } catch (Exception e) {
        }
        
        if (vc == null)
            return;
        
        try {
        	vc.setLevel(volume);
        } catch (Exception e) {
        }
    }
}
