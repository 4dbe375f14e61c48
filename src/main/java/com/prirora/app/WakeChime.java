/*
 * Synthesises the chime as 16-bit mono PCM and plays it once through a static AudioTrack that
 * releases itself when playback reaches the last sample. Each note is a sine plus a
 * quarter-strength second harmonic, shaped by an 8 ms linear attack and an exponential decay; the
 * notes are summed, scaled, faded at the tail and clamped.
 */
package com.prirora.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * Two soft notes, played the instant the wake word is heard. Synthesised
 * sample by sample rather than recorded.
 */
final class WakeChime {

	private static final int RATE = 22050;

	/**
	 * 0.42 s at 22050 Hz gives 9261 samples.
	 */
	private static final float SECONDS = 0.42f;

	/** Frequency and the moment it begins. */
	private static final float[][] NOTES = {{659.25f, 0f}, {987.77f, 0.11f}};

	private WakeChime() {
	}

	static void play() {
		short[] samples = samples();

		// Static mode needs the whole clip in the buffer: two bytes per 16-bit sample, 18,522
		// bytes here.
		AudioTrack track = new AudioTrack.Builder()
			.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build())
			.setAudioFormat(new AudioFormat.Builder()
				.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
				.setSampleRate(RATE)
				.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
				.build())
			.setTransferMode(AudioTrack.MODE_STATIC)
			.setBufferSizeInBytes(samples.length * Short.BYTES)
			.build();

		track.write(samples, 0, samples.length);
		// The marker sits at the final frame, so the listener frees the track once the chime has
		// played; nothing else holds or releases it.
		track.setNotificationMarkerPosition(samples.length);
		track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

			@Override
			public void onMarkerReached(AudioTrack reached) {
				reached.release();
			}

			@Override
			public void onPeriodicNotification(AudioTrack reached) {
			}
		});
		track.play();
	}

	private static short[] samples() {
		int length = Math.round(SECONDS * RATE);
		short[] out = new short[length];
		for (int i = 0; i < length; i++) {
			double t = (double) i / RATE;
			double value = 0;
			for (float[] note : NOTES) {
				float start = note[1];
				if (t < start) {
					continue;
				}
				double age = t - start;
				double attack = Math.min(1.0, age / 0.008);
				// Decay e^(−9·age): 0.1 s into a note it is e^(−0.9), about 0.41.
				double decay = Math.exp(-age * 9.0);
				double oscillator = Math.sin(2 * Math.PI * note[0] * age)
					+ 0.25 * Math.sin(4 * Math.PI * note[0] * age);
				value += attack * decay * oscillator;
			}
			// Fade out over the last 20 ms so the tail ends in silence.
			double fade = Math.min(1.0, (length - i) / 441.0);
			// Each note stays within ±1.25, so two sum to at most ±2.5, and × 0.32 keeps that
			// within ±0.8 before the clamp to the 16-bit range.
			double sample = Math.max(-1.0, Math.min(1.0, value * 0.32 * fade));
			out[i] = (short) Math.round(sample * Short.MAX_VALUE);
		}
		return out;
	}
}
