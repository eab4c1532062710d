/*
 * Converts a six-byte MAC address to and from a checked text form: eight three-digit decimal
 * groups joined by dashes, where the last two groups are the high and low bytes of a CRC over the
 * first six. macToCrc16 builds that string, and an instance wraps one such string, parsing fixed
 * four-character slots to recover the MAC bytes and stored CRC. validateCRC16 recomputes getCRC
 * over the parsed bytes and compares it with the stored value.
 */
package com.welritra.iDoorCam.utils;

public class CRC16 {
	private static final int INIT_VALUE = 0x1021;

	/**
	 * Expected to be 31 characters of the form "ddd-ddd-ddd-ddd-ddd-ddd-ddd-ddd", as macToCrc16
	 * returns; every accessor parses this string again on each call.
	 */
	private String crc16;

	public CRC16(String crc16) {
		this.crc16 = crc16;

	}

	// Byte-wise CRC-16 update, seeded with INIT_VALUE
	public static int getCRC(int[] buffer) {
		int crc = INIT_VALUE;

		for (int x = 0; x < buffer.length; x++) {
			// Only the low eight bits of each element take part, so values above 255 behave as
			// their low byte.
			int index = (buffer[x] ^ crc) & 0xff;
			int mixed = ((index & 0xff) ^ ((index & 0xff) << 4)) & 0xff;
			// The final mask keeps the result in 0..0xFFFF, so crc >> 8 is always the high byte.
			crc = (((crc & 0xffff) >> 8) ^ ((mixed & 0xffff) << 8) ^ ((mixed & 0xffff) << 3) ^ ((mixed & 0xffff) >> 4)) & 0xffff;
		}

		return crc;
	}

	public boolean validateCRC16() {
		return getCRC(macAddressInHexIntArray()) == crcResult();
	}

	private String[] macAddressInHexStringArray(String crc, int byteSize) {

		char[] c = crc.toCharArray();

		String[] result = new String[byteSize];

		int start = 0;
		for (int i = 0, j = 0; i < c.length && j < byteSize; i++) {
			// Groups are three digits plus a dash, so a new group starts at each index divisible
			// by four, and the end index i - 1 leaves out the dash.
			if (i % 4 == 0 && i != 0) {
				String s = crc.substring(start, i - 1);

				// Each decimal group becomes unpadded lowercase hex, e.g. "010" gives "a".
				result[j++] = Integer.toHexString(Integer.parseInt(s));
				start = i;
			}

			// The final group has no trailing dash, so it is closed at the last character instead.
			if (i == c.length - 1) {
				result[j] = Integer.toHexString(Integer.parseInt(crc.substring(
						start, crc.length())));
			}

		}

		return result;

	}

	private int[] macAddressInHexIntArray(String crc, int byteSize) {

		char[] c = crc.toCharArray();

		int[] result = new int[byteSize];

		int start = 0;
		for (int i = 0, j = 0; i < c.length && j < byteSize; i++) {
			if (i % 4 == 0 && i != 0) {
				String s = crc.substring(start, i - 1);

				result[j++] = Integer.parseInt(s);
				start = i;
			}

			if (i == c.length - 1) {
				result[j] = Integer.parseInt(crc.substring(start, crc.length()));
			}

		}

		return result;

	}

	public String[] macAddressInHexStringArray() {
		return macAddressInHexStringArray(crc16, 6);
	}

	public int[] macAddressInHexIntArray() {
		return macAddressInHexIntArray(crc16, 6);
	}

	public String macAddress() {
		String sa[] = macAddressInHexStringArray();
		StringBuilder stringBuilder = new StringBuilder();

		for (String s : sa) {

			// Single hex digits are padded so each byte yields two characters, e.g. ["a", "bb"]
			// gives "0abb".
			if (s.length() == 1) {
				stringBuilder.append("0");
			}
			stringBuilder.append(s);
		}

		return stringBuilder.toString();
	}

	public String[] crcResultStringArray() {

		return macAddressInHexStringArray(
				crc16.substring(crc16.length() - 7, crc16.length()), 2);
	}

	public int[] crcResultIntArray() {
		return macAddressInHexIntArray(
				crc16.substring(crc16.length() - 7, crc16.length()), 2);
	}

	public int crcResult() {
		// The last seven characters are the two CRC groups, e.g. "018-052" gives 18 and 52, and
		// (18 << 8) | 52 = 0x1234.
		int[] bytes = macAddressInHexIntArray(
				crc16.substring(crc16.length() - 7, crc16.length()), 2);

		return (bytes[0] << 8) | bytes[1];

	}

	/**
	 * Expects exactly six dash-separated hex groups, e.g. "0A-1B-..." yields the groups
	 * "010-027-...".
	 */
	public static String macToCrc16(String macAddress) {

		int[] crcInt = new int[6];

		String[] crcString = new String[8];

		// end runs to the length inclusive so the last group, which has no dash after it, is still
		// parsed.
		for (int i = 0, start = 0, end = 0; end <= macAddress.length(); end++) {
			if (macAddress.length() == end || macAddress.charAt(end) == '-') {

				int val = Integer.valueOf(
						macAddress.substring(start, end), 16);
				crcInt[i] = val;
				crcString[i] = String.format("%03d", val);

				start = end + 1;
				i++;

			}
		}

		int crcSum = CRC16.getCRC(crcInt);
		short highByte = (short) (crcSum >> 8);
		short lowByte = (short) (0xff & crcSum);

		crcString[6] = String.format("%03d", highByte);
		crcString[7] = String.format("%03d", lowByte);

		StringBuilder fixedCrc16 = new StringBuilder();
		for (String s : crcString) {

			fixedCrc16.append(s).append('-');
		}

		// Drops the dash appended after the eighth group.
		return fixedCrc16.substring(0, fixedCrc16.length() - 1).toString();
	}
}
