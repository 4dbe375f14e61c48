/*
 * Stand-in for TensorFlow Lite's Interpreter, whose native library does not load on a desktop JVM.
 * It holds only the members WakeWordDetector calls. A placeholder model is a text file:
 * "outputs N gain G bias B". The one rule: the float input is cut into N equal slices, and output i
 * is G times the mean absolute value of slice i, plus B. Loud input so scores high, silence low.
 * Anything else in the model bytes fails to load, as a corrupt model would.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

public final class Interpreter {

	private final int outputs;
	private final float gain;
	private final float bias;

	public Interpreter(ByteBuffer model, Options options) {
		byte[] bytes = new byte[model.remaining()];
		model.duplicate().get(bytes);
		String[] words = new String(bytes, StandardCharsets.US_ASCII).trim().split("\\s+");
		try {
			if (words.length != 6 || !"outputs".equals(words[0]) || !"gain".equals(words[2])
				|| !"bias".equals(words[4])) {
				throw new IllegalArgumentException("not a model");
			}
			outputs = Integer.parseInt(words[1]);
			gain = Float.parseFloat(words[3]);
			bias = Float.parseFloat(words[5]);
		} catch (NumberFormatException error) {
			throw new IllegalArgumentException("not a model", error);
		}
	}

	public Tensor getOutputTensor(int index) {
		return new Tensor(outputs);
	}

	public void run(Object input, Object output) {
		FloatBuffer in = ((ByteBuffer) input).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
		ByteBuffer out = ((ByteBuffer) output).duplicate().order(ByteOrder.nativeOrder());
		int slice = in.remaining() / outputs;
		for (int i = 0; i < outputs; i++) {
			double sum = 0;
			for (int j = 0; j < slice; j++) {
				sum += Math.abs(in.get(i * slice + j));
			}
			out.putFloat(i * 4, (float) (gain * sum / slice + bias));
		}
	}

	public void close() {
	}

	public static final class Options {

		public Options setNumThreads(int threads) {
			return this;
		}
	}

	public static final class Tensor {

		private final int elements;

		Tensor(int elements) {
			this.elements = elements;
		}

		public int numElements() {
			return elements;
		}
	}
}
