package com.welritra.iDoorCam.udpnetworking;

/**
 * IMA ADPCM (4 bit) encoder and decoder used by IMA4Player.
 * Nibbles are packed two per byte, low nibble first.
 * encode reads little-endian 16 bit PCM, decode writes big-endian 16 bit PCM
 * (IMA4Player swaps the byte pairs of the decoded output afterwards).
 * stride is the number of extra interleaved channels in the PCM buffer:
 * sample i is at offset i * 2 * (stride + 1).
 */
public class IMA4 {

	private static final int[] INDEX_TABLE = {
		-1, -1, -1, -1, 2, 4, 6, 8,
		-1, -1, -1, -1, 2, 4, 6, 8
	};

	private static final int[] STEPSIZE_TABLE = {
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
		19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
		130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
		337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
		876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
		2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
		5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
		15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};

	private static int clampIndex(int index) {
		if (index < 0) {
			return 0;
		}
		if (index > 88) {
			return 88;
		}
		return index;
	}

	private static int clampSample(int val) {
		if (val > 32767) {
			return 32767;
		}
		if (val < -32768) {
			return -32768;
		}
		return val;
	}

	/**
	 * Encodes the given number of little-endian 16 bit PCM samples from in into samples / 2 bytes of nibbles in out.
	 */
	public static void encode(byte[] in, int inOff, byte[] out, int outOff, int samples, IMA4State state, int stride) {
		int valpred = state.valprev;
		int index = clampIndex(state.index);
		int step = STEPSIZE_TABLE[index];
		int inStep = 2 * (stride + 1);
		int outputBuffer = 0;
		boolean bufferStep = true;

		for (int i = 0; i < samples; i++) {
			int pos = inOff + i * inStep;
			int val = (short) ((in[pos] & 0xff) | (in[pos + 1] << 8));

			int diff = val - valpred;
			int sign = 0;
			if (diff < 0) {
				sign = 8;
				diff = -diff;
			}

			int delta = 0;
			int vpdiff = step >> 3;
			if (diff >= step) {
				delta = 4;
				diff -= step;
				vpdiff += step;
			}
			step >>= 1;
			if (diff >= step) {
				delta |= 2;
				diff -= step;
				vpdiff += step;
			}
			step >>= 1;
			if (diff >= step) {
				delta |= 1;
				vpdiff += step;
			}

			if (sign != 0) {
				valpred -= vpdiff;
			} else {
				valpred += vpdiff;
			}
			valpred = clampSample(valpred);

			delta |= sign;

			index = clampIndex(index + INDEX_TABLE[delta]);
			step = STEPSIZE_TABLE[index];

			if (bufferStep) {
				outputBuffer = delta & 0x0f;
			} else {
				out[outOff++] = (byte) (((delta << 4) & 0xf0) | outputBuffer);
			}
			bufferStep = !bufferStep;
		}

		if (!bufferStep) {
			out[outOff] = (byte) outputBuffer;
		}

		state.valprev = valpred;
		state.index = index;
	}

	/**
	 * Decodes the given number of samples (samples / 2 bytes of nibbles) from in into big-endian 16 bit PCM in out.
	 */
	public static void decode(byte[] in, int inOff, byte[] out, int outOff, int samples, IMA4State state, int stride) {
		int valpred = state.valprev;
		int index = clampIndex(state.index);
		int step = STEPSIZE_TABLE[index];
		int outStep = 2 * (stride + 1);
		int inputBuffer = 0;
		boolean bufferStep = false;

		for (int i = 0; i < samples; i++) {
			int delta;
			if (bufferStep) {
				delta = (inputBuffer >> 4) & 0x0f;
			} else {
				inputBuffer = in[inOff++];
				delta = inputBuffer & 0x0f;
			}
			bufferStep = !bufferStep;

			index = clampIndex(index + INDEX_TABLE[delta]);

			int sign = delta & 8;
			int magnitude = delta & 7;

			int vpdiff = step >> 3;
			if ((magnitude & 4) != 0) {
				vpdiff += step;
			}
			if ((magnitude & 2) != 0) {
				vpdiff += step >> 1;
			}
			if ((magnitude & 1) != 0) {
				vpdiff += step >> 2;
			}

			if (sign != 0) {
				valpred -= vpdiff;
			} else {
				valpred += vpdiff;
			}
			valpred = clampSample(valpred);

			step = STEPSIZE_TABLE[index];

			int pos = outOff + i * outStep;
			out[pos] = (byte) (valpred >> 8);
			out[pos + 1] = (byte) valpred;
		}

		state.valprev = valpred;
		state.index = index;
	}
}
