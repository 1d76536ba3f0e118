package f.b.d.w.f;

/**
 * Base64 encoder using the standard alphabet with '=' padding, plus a reverse lookup table for
 * ASCII input.
 */
public class a_2 {


	public static final char[] a;
	static {
		char c = 'A';
		int pos = 0;
		// Table order is A-Z, a-z, 0-9, '+', '/', so the index equals the 6-bit value: 64 slots,
		// 'A' is 0 and '/' is 63.
		a = new char[64];
		while (c <= 'Z') {
			a[pos] = c++;
			pos++;
		}
		c = 'a';
		while (c <= 'z') {
			a[pos] = c++;
			pos++;
		}
		c = '0';
		while (c <= '9') {
			a[pos] = c++;
			pos++;
		}
		a[pos] = '+';
		pos++;
		a[pos] = '/';
	}

	/**
	 * Translates the specified byte array into Base64 characters.
	 *
	 * @param buf
	 *            the byte array (not null)
	 * @return the translated Base64 characters (not null)
	 */
	public static char[] a(byte[] buf) {
		int size = buf.length;
		// Output length rounds up to whole 4-char groups, e.g. 4 bytes give 8 chars and 0 bytes
		// give an empty array.
		char[] ar = new char[((size + 2) / 3) * 4];
		int outPos = 0;
		int i = 0;
		while (i < size) {
			byte b0 = buf[i++];
			byte b1 = i < size ? buf[i++] : 0;
			byte b2 = i < size ? buf[i++] : 0;
			int mask = 0x3F;
			ar[outPos++] = a[(b0 >> 2) & mask];
			// Masking with 0xFF stops sign extension of negative bytes from leaking into the high
			// bits.
			ar[outPos++] = a[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
			ar[outPos++] = a[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
			ar[outPos++] = a[b2 & mask];
		}
		// one leftover input byte needs two padding chars, two leftover bytes need one
		switch (size % 3) {
			case 1:
				ar[--outPos] = '=';
			// Case 1 falls through into case 2, so it writes two '=' characters.
			case 2:
				ar[--outPos] = '=';
		}
		return ar;
	}

	// reverse lookup: character to its 6-bit value, -1 for characters outside the alphabet
	public static final byte[] b = new byte[128];
	static {
		for (int i = 0; i < b.length; i++) {
			b[i] = -1;
		}
		for (int i = 0; i < 64; i++) {
			b[a[i]] = (byte) i;
		}
	}

}
