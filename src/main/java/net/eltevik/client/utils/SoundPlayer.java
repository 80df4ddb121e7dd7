/*
 * Plays a click or a failure sound, each with a vibration, and each can be turned off by a boolean
 * preference. The single instance loads both raw sounds into a SoundPool once and maps each public
 * constant to the pool's sample id. play re-reads the preferences on every call before playSound
 * picks the volume, the repeat count and the vibration length.
 */
package net.eltevik.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import net.eltevik.client.R;

/**
 * Class for enabling sounds
 * in application.
 */

public class SoundPlayer {


	/**
	 * Used both as keys into soundsMap and as the argument to play.
	 */
	public static final int SOUND_CLICK = 2;
	public static final int SOUND_FAIL = 6;
    
	private static SoundPlayer soundPlayer = null;
	
	private SharedPreferences settings;

	private SoundPool soundPool;
	
	private SparseIntArray soundsMap;
	
	private AudioManager mgr;
	
	private Vibrator vibrator;
	
	private boolean playScanSound = true;
	
	private boolean playWrongCodeSound = true;
	
	
	
	private SoundPlayer(Context context) {
		
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		// At most four sounds play at once, all on the music stream.
		this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
    		
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);   
		

    	soundsMap = new SparseIntArray();
        mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		

		// SoundPool.load is asynchronous and returns a sample id, so a play call before loading
		// finishes may stay silent.
		soundsMap.put(SOUND_CLICK, soundPool.load(context, R.raw.click, 1));

		soundsMap.put(SOUND_FAIL, soundPool.load(context, R.raw.bleep, 1));

		reloadPreferences();
		
	}

	
    /**
     * Lazy singleton: the context is used only on the first call.
     */
    public static SoundPlayer getInstance(Context context) {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer(context);
        }
        return soundPlayer;
    }
	
	public final void reloadPreferences() {
		
        playScanSound = settings.getBoolean("scanSound_preference",true);
        playWrongCodeSound = settings.getBoolean("wrongCodeSound_preference",true);
    }
	
	
	public void play(int soundType) {
		
		// Reading the preferences each time means a changed setting applies at the next sound.
		reloadPreferences();
		
		if ((soundType == SOUND_CLICK) && (!playScanSound)) return;
		
		if ((soundType == SOUND_FAIL) && (!playWrongCodeSound)) return;
		
    	playSound(soundType);
    }
	
	
	private void playSound(int sound) {
		
		float fSpeed = 1.0f;
        float volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
        // Scales the music-stream volume to the 0–1 range; for example 7 of 15 gives about 0.47.
        // Only the click sound uses it.
        volume = volume / maxVolume;   
		
		if (sound == SOUND_FAIL) {

			
			// A failure plays at full volume with loop 2, which is three plays in total, then
			// vibrates for 4000 ms.
			soundPool.play(soundsMap.get(sound), 1.0f, 1.0f, 1, 2, fSpeed);
			vibrator.vibrate(4000);
			
		}
		else {
			
			// Any other sound plays once at the scaled volume, with a 30 ms vibration.
			soundPool.play(soundsMap.get(sound), volume, volume, 1, 0, fSpeed);
			vibrator.vibrate(30);
			
		}
			
	}
	

}
