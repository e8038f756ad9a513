/*
 * Loads each MIDI resource named in soundFileNames into a Nokia Sound at construction and plays
 * them from a background java.util.Timer. Callers only set a flag with requestSound. Every 10 ms
 * the timer task plays each flagged sound and clears its flag, so repeated requests for one sound
 * within a tick collapse into one play. Game.soundEnabled is checked both when requesting and when
 * playing, and Game.volumeLevel sets the gain just before each play.
 */
package JalraTo;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SoundManager extends Thread {
	/**
	 * A file's position in this array is its sound id, matching the constants below.
	 */
	private final String[] soundFileNames = { "move.mid", "ice.mid", "disband.mid", "error.mid", "split.mid", "mirror.mid", "balloon.mid", "warp.mid", "splitc.mid", "levelend.mid", "warp.mid"};
	private Sound[] sounds;
	
	private byte[][] soundData;
	
	
	private static boolean soundRequested[];
	
    public static final int MOVE_SOUND     =  0;    
    public static final int ICE_SOUND      =  1;  
    public static final int DISBAND_SOUND  =  2;   
    public static final int SPLIT_C_SOUND  =  8; 
    public static final int SPLIT_SOUND    =  4;  
    public static final int MIRROR_SOUND   =  5;
    public static final int BALLOON_SOUND  =  6;
    public static final int WARP_SOUND     =  7;
    public static final int SPLIT_C_SOUND_ID=8;
    public static final int LEVEL_END_SOUND = 9;
    public static final int WARP_ALT_SOUND = 10;
    
	public SoundManager() {	
    	loadSounds();
		
		timer = new Timer();
		timer.schedule( new SoundTimerTask(this), 0, 10);		
	}

	private void loadSounds() {
		InputStream is;
		// One shared buffer, so at most 10000 bytes are read per file. The read loop ends when
		// read returns 0 because the buffer is full, or -1 at end of stream.
		byte[] b = new byte[10000];
		int nBytesRead = 0;
		
		
		sounds = new Sound[soundFileNames.length];
		soundData = new byte[soundFileNames.length][];
		soundRequested = new boolean[soundFileNames.length];

		for (int t=0; t<soundFileNames.length; t++) {
			try {						
				String fileName = "/"+soundFileNames[t];
				is = this.getClass().getResourceAsStream(fileName);
				if (is == null) System.err.println(soundFileNames[t] + " could not be opened");
		
				nBytesRead = 0;
				for (int n; (n = is.read(b, nBytesRead, b.length - nBytesRead)) > 0; ) nBytesRead += n;
		
				soundData[t] = new byte[nBytesRead];
				// Copies exactly the bytes read, so each entry is sized to its file.
				for (int t2=0; t2<nBytesRead; t2++) soundData[t][t2] = b[t2];
			
				is.close();
			} catch (IOException e) {
			}
			
			sounds[t] =new Sound(soundData[t], Sound.FORMAT_TONE); 				
			soundRequested[t] = false;
		}	  		
	}
	
	
	public void requestSound(int soundId) {
		// While sound is disabled requests are dropped, not queued for later.
		if (Game.soundEnabled) soundRequested[soundId] = true;		
	}
	
	
	private void playSound(int soundId) {
		if (!Game.soundEnabled) return;
		
		// Accepts ids up to 10, the last index of the file list.
		if (soundId > soundFileNames.length-1) {
			System.err.println("invalid soundnumber");
			return;
		}
		
		
		// Gain scales linearly with the 0 to 4 volume level in integer division: 25, 51, 76, 102
		// and 128.
		sounds[soundId].setGain(128 * (Game.volumeLevel+1) / 5);	
		sounds[soundId].play(1);
	}
	

	private void playRequestedSounds() {
		// Flagged sounds play in id order within one tick.
		for(int t=0; t<soundRequested.length; t++) {
			if (soundRequested[t]) {
				playSound(t);
				soundRequested[t] = false;
			}
		}
	}
			
	Timer timer;
	/**
	 * A static nested class holding an explicit reference, so the timer calls back into this
	 * manager.
	 */
	static class SoundTimerTask extends TimerTask {
		private final SoundManager manager;
		public SoundTimerTask(SoundManager manager) {
			this.manager = manager;
		}

		public void run() {
			manager.playRequestedSounds();
		}
	}	
}
