package com.welritra.iDoorCam.utils;

/**
 * Table driven CRC-32 (reflected polynomial 0xEDB88320).
 * The register starts at the given seed and the result is not inverted,
 * as the doorbell firmware computes its packet hashes.
 */
public class CRC32 {
	private static final int POLYNOMIAL = 0xEDB88320;
	private static final int[] TABLE = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) != 0) {
					c = POLYNOMIAL ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			TABLE[n] = c;
		}
	}

	/**
	 * CRC-32 of the first len bytes of buf.
	 * @param seed initial register value
	 * @param buf data
	 * @param len number of bytes to use
	 * @return the register after the last byte, not inverted
	 */
	public int util_crc32(int seed, byte[] buf, int len) {
		int crc = seed;
		for (int i = 0; i < len; i++) {
			crc = TABLE[(crc ^ buf[i]) & 0xff] ^ (crc >>> 8);
		}
		return crc;
	}
}
