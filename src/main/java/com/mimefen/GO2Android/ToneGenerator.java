package com.mimefen.GO2Android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Class  of static methods to generate simple sinusoidal tones
 * of arbitrary frequency and volume.
 *
 */
public class ToneGenerator {
	
    public static final float DEFAULTVOL = 1.0f;
	public static final float MAXVOL = 1.0f;
	public static final float MINVOL = 0.01f;
	
    /**
     * Plays at DEFAULTVOL, which equals MAXVOL.
     */
    static void generateTone (final int sampleRateInt, final float frequency){
    	generateTone(sampleRateInt, frequency, DEFAULTVOL);
    }
    
	/**
	 * Generate a short burst of tone of arbitrary frequency
	 * and volume.
	 * @param sampleRateInt Sampler rate in integers
	 * @param frequency Desired frequency of the tone
	 * @param volumeParam Desired volume of the tone
	 */
    static void generateTone (final int sampleRateInt,
    		                  final float frequency,
    		                  final float volumeParam) {

        AudioTrack at = null;

        // It is necessary to bound the volume of the
    	// output because the methods for doing this
    	// like AudioTrack.setStereoVolume take floats, and we
    	// don't want arbitrary/cryptic expressions to result in
    	// anything ridiculous.
        float volume = volumeParam;
    	if (volume > MAXVOL) {
    		volume = MAXVOL;
    	}
    	// Volume is clamped to MINVOL..MAXVOL, so 3.0 plays at 1.0 and 0 plays at 0.01.
    	if (volume < MINVOL) {
    		volume = MINVOL;
    	}
    	
    	// The buffer is exactly the minimum size, so one tone is minBufSizeBytes / 2 samples. For
    	// example, 3528 bytes at 44100 Hz gives 1764 samples, about 40 ms.
    	final int minBufSizeBytes = 
        		        AudioTrack.getMinBufferSize(sampleRateInt,
        						                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
        						    			    AudioFormat.ENCODING_PCM_16BIT);
        final int  bufSizeBytes = minBufSizeBytes;
        final int  bytesPerSample = 2;
        final int  bufSizeSamples = bufSizeBytes / bytesPerSample;
        final short[] buffer = initBuffer(sampleRateInt,
        		                          bufSizeSamples,
        		                          frequency);
        try {
                // An invalid rate or size makes the constructor throw. The error is printed, at
                // stays null, and nothing plays.
                at = new AudioTrack(AudioManager.STREAM_MUSIC,
	        		                sampleRateInt,
	        		                AudioFormat.CHANNEL_CONFIGURATION_MONO,
	        		                AudioFormat.ENCODING_PCM_16BIT,
	        		                bufSizeBytes,
	        		                AudioTrack.MODE_STATIC );
        }  catch (IllegalArgumentException e) {
        	e.printStackTrace();
        }
        if (at != null) {
            at.setStereoVolume(volume, volume);
        	// In static mode the data is written before play. stop and reloadStaticData return the
        	// playhead to the start of the buffer.
        	at.write(buffer, 0, bufSizeSamples);
        	at.stop();
        	at.reloadStaticData();
        	// Release the track once the whole buffer has played
        	at.setNotificationMarkerPosition(bufSizeSamples);
        	at.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
        		public void onMarkerReached(AudioTrack track) {
        			track.release();
        		}
        		public void onPeriodicNotification(AudioTrack track) {
        		}
        	});
	    	at.play();
        }
    }
            
    private static short[] initBuffer(final int sampleRateInt,
    		                final int numSamples,
    		                final float frequency) {
	    // fill out the array
	    /*
	     * dt (delta-t) is the duration in seconds between digitized
	     * signal samples, determined by the sampler rate.
	     * omega (natural frequency) is an intermediate value we
	     * calculate which lumps the fractionally irrational number
	     * 6.283185307179586, i.e. 2*Pi, together with the frequency
	     * of the sine wave.
	     */
	    double t = 0, dt = 1.0 / sampleRateInt;
	    // omega is 2π times frequency in radians per second, so 440 Hz gives about 2764.6. The
	    // float cast drops some precision.
	    double omega = (float)(6.283185307179586 * frequency);

	    // Initialize the buffer to a sampled sine wave
	    short[] audioData = new short[numSamples];
	    // An amplitude of 32000 keeps samples within the 16-bit short range of plus or minus
	    // 32767.
	    for (int i = 0; i < numSamples; ++i) {
	    	// Sample the sine wave at time t
	        audioData[i] = (short)(32000 * Math.sin(omega * t));
	        t += dt;
	   	}
	    return audioData;
   }
}
