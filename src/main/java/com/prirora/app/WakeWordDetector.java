/*
 * Hears the wake word with a three-stage TensorFlow Lite pipeline on its own thread. Each 80 ms
 * chunk, with 480 samples of the previous audio, becomes mel frames; the latest 76 frames give one
 * embedding, and the latest 16 embeddings give a score. start() launches the thread, stop() clears
 * running and joins it, and close() also frees the interpreters, so nothing may follow close().
 * The thread ends by calling the listener at most once: onWake on a score above THRESHOLD,
 * onFailed on an error, nothing when stopped. The buffers are shared, so only one listening thread
 * may run.
 */
package com.prirora.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;

import org.tensorflow.lite.Interpreter;

/**
 * Hears {@code hey_excalibur} in the microphone, with three models:
 *
 * melspectrogram   1760 samples -> frames of 32 bins, scaled / 10 + 2
 * embedding_model  76 frames -> 96 floats
 * hey_excalibur    16 embeddings -> probability
 */
final class WakeWordDetector {

	/** Score above which the word counts as heard. */
	static final float THRESHOLD = 0.5f;

	private static final int EMBEDDING = 96;
	private static final int FEATURES = 16;
	private static final int SR = 16000;

	/** 80 ms of audio at 16 kHz, read per step. */
	private static final int CHUNK = 1280;

	/** Mel frames fed to the embedding model at once. */
	private static final int MEL_WINDOW = 76;

	/** Samples of the previous chunk carried over as context. */
	private static final int MEL_CONTEXT = 480;

	/** Bins per mel frame. */
	private static final int MEL_BINS = 32;

	private final Interpreter mel;
	private final Interpreter embedding;
	private final Interpreter classifier;

	// One buffer per kind, allocated once and reused on every chunk.
	private final ByteBuffer melIn;
	private final ByteBuffer melOut;
	private final ByteBuffer embedIn;
	private final ByteBuffer embedOut;
	private final ByteBuffer scoreIn;
	private final ByteBuffer scoreOut;

	private final Listener listener;

	private Thread thread;

	private volatile boolean running;

	/**
	 * Throws IOException if an asset is missing; melOut is sized from the mel model's own output
	 * tensor, so the frame count per chunk comes from the model.
	 */
	WakeWordDetector(Context context, Listener listener) throws IOException {
		mel = model(context, "wakeword/melspectrogram.tflite");
		embedding = model(context, "wakeword/embedding_model.tflite");
		classifier = model(context, "wakeword/hey_excalibur.tflite");

		int melFloats = mel.getOutputTensor(0).numElements();
		melIn = floats(CHUNK + MEL_CONTEXT);
		melOut = floats(melFloats);
		embedIn = floats(MEL_WINDOW * MEL_BINS);
		embedOut = floats(EMBEDDING);
		scoreIn = floats(EMBEDDING * FEATURES);
		scoreOut = floats(1);

		this.listener = listener;
	}

	/**
	 * Memory-maps the asset in place, so the asset must be stored uncompressed for openFd to
	 * succeed; the mapping stays valid after the stream closes.
	 */
	private static Interpreter model(Context context, String asset) throws IOException {
		try (
			AssetFileDescriptor file = context.getAssets().openFd(asset);
			FileInputStream stream = new FileInputStream(file.getFileDescriptor())
		) {
			MappedByteBuffer bytes = stream.getChannel().map(
				FileChannel.MapMode.READ_ONLY,
				file.getStartOffset(),
				file.getDeclaredLength()
			);
			return new Interpreter(bytes, new Interpreter.Options().setNumThreads(1));
		}
	}

	private static ByteBuffer floats(int count) {
		// Four bytes per float, in native byte order, as direct buffers handed to the interpreter.
		return ByteBuffer.allocateDirect(count * Float.BYTES).order(ByteOrder.nativeOrder());
	}

	/**
	 * A no-op while running; once the thread clears running after a wake or an error, the next
	 * call starts a fresh thread.
	 */
	synchronized void start() {
		if (running) {
			// Already listening.
			return;
		}
		running = true;
		thread = new Thread(this::listen, "wake-word");
		thread.start();
	}

	synchronized void stop() {
		running = false;
		Thread current = thread;
		thread = null;
		// Joining from the listening thread itself, for example inside a listener callback, would
		// wait forever, so that case only clears the flag.
		if (current != null && current != Thread.currentThread()) {
			try {
				current.join();
			} catch (InterruptedException interrupted) {
				// Restores the interrupt flag that join() cleared.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Stops listening and frees the models. */
	synchronized void close() {
		stop();
		mel.close();
		embedding.close();
		classifier.close();
	}

	private void listen() {
		// At least four chunks of 16-bit audio: 1280 × 2 × 4 = 10,240 bytes.
		int buffer = Math.max(
			AudioRecord.getMinBufferSize(
				SR,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT
			),
			CHUNK * Short.BYTES * 4
		);
		AudioRecord microphone = new AudioRecord(
			MediaRecorder.AudioSource.VOICE_RECOGNITION,
			SR,
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT,
			buffer
		);

		boolean heard = false;
		String failure = null;
		try {
			// A failed AudioRecord shows up in its state rather than as an exception from the
			// constructor.
			if (microphone.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("the microphone could not be opened");
			}
			microphone.startRecording();

			short[] context = new short[CHUNK + MEL_CONTEXT];
			short[] read = new short[CHUNK];
			ArrayDeque<float[]> frames = new ArrayDeque<>();
			ArrayDeque<float[]> embeddings = new ArrayDeque<>();

			while (running) {
				// read() may return fewer samples than asked for.
				for (int filled = 0; running && filled < CHUNK; ) {
					int got = microphone.read(read, filled, CHUNK - filled);
					if (got < 0) {
						// A negative count is an AudioRecord error code.
						throw new IllegalStateException("the microphone stopped: " + got);
					}
					filled += got;
				}
				if (!running) {
					break;
				}

				// Moves the last 480 samples of the previous window to the front, then fills the
				// rest with the new chunk; on the first pass that front holds zeros.
				System.arraycopy(context, CHUNK, context, 0, MEL_CONTEXT);
				System.arraycopy(read, 0, context, MEL_CONTEXT, CHUNK);

				for (float[] frame : melFrames(context)) {
					frames.addLast(frame);
					if (frames.size() > MEL_WINDOW) {
						frames.removeFirst();
					}
				}
				// Wait until a full window of mel frames is collected.
				if (frames.size() < MEL_WINDOW) {
					continue;
				}

				// Once the window is full, every chunk adds one embedding, so the first score
				// comes 16 chunks (1.28 s) later.
				embeddings.addLast(embed(frames));
				if (embeddings.size() > FEATURES) {
					embeddings.removeFirst();
				}
				// Scored every 80 ms once enough embeddings are collected.
				if (embeddings.size() < FEATURES) {
					continue;
				}

				// Strictly above 0.5; clearing running also lets start() work again later.
				if (score(embeddings) > THRESHOLD) {
					heard = true;
					running = false;
					break;
				}
			}
		} catch (RuntimeException error) {
			running = false;
			// The IllegalStateExceptions thrown above end up here; String.valueOf turns a null
			// message into "null".
			failure = String.valueOf(error.getMessage());
		} finally {
			// Stop and release the microphone however the loop ended.
			if (microphone.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				microphone.stop();
			}
			microphone.release();
		}

		// Called on this thread after the microphone is released.
		if (heard) {
			listener.onWake();
		} else if (failure != null) {
			listener.onFailed(failure);
		}
	}

	/** Runs the mel model on the chunk with its context and scales the frames. */
	private float[][] melFrames(short[] context) {
		melIn.clear();
		for (short sample : context) {
			melIn.putFloat(sample);
		}
		FloatBuffer out = run(mel, melIn, melOut);

		// Whole frames of 32 bins only; any remainder is left unread. Scaling maps a raw −20 to 0
		// and 0 to 2.
		float[][] frames = new float[out.remaining() / MEL_BINS][MEL_BINS];
		for (float[] frame : frames) {
			for (int bin = 0; bin < MEL_BINS; bin++) {
				frame[bin] = out.get() / 10f + 2f;
			}
		}
		return frames;
	}

	private float[] embed(ArrayDeque<float[]> frames) {
		embedIn.clear();
		// 76 × 32 = 2432 floats, oldest frame first.
		for (float[] frame : frames) {
			for (float value : frame) {
				embedIn.putFloat(value);
			}
		}
		float[] output = new float[EMBEDDING];
		run(embedding, embedIn, embedOut).get(output);
		return output;
	}

	private float score(ArrayDeque<float[]> embeddings) {
		scoreIn.clear();
		// 16 × 96 = 1536 floats, oldest embedding first.
		for (float[] vector : embeddings) {
			for (float value : vector) {
				scoreIn.putFloat(value);
			}
		}
		return run(classifier, scoreIn, scoreOut).get(0);
	}

	private static FloatBuffer run(Interpreter model, ByteBuffer in, ByteBuffer out) {
		// Rewinding both buffers lets one buffer per stage serve every call; the float view
		// follows the buffer's native order and starts at position 0.
		in.rewind();
		out.rewind();
		model.run(in, out);
		out.rewind();
		return out.asFloatBuffer();
	}

	interface Listener {

		void onWake();

		void onFailed(String message);
	}
}
