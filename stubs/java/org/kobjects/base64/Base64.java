/*
 * Stand-in for the kobjects library's Base64: encodes bytes as Base64 text (RFC 4648 alphabet,
 * "=" padding, no line breaks), as an xsd:base64Binary SOAP value.
 */
package org.kobjects.base64;

public class Base64 {
	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
		int i = 0;
		for (; i + 2 < data.length; i += 3) {
			int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
			sb.append(ALPHABET[(n >> 18) & 0x3f]).append(ALPHABET[(n >> 12) & 0x3f])
					.append(ALPHABET[(n >> 6) & 0x3f]).append(ALPHABET[n & 0x3f]);
		}
		int rest = data.length - i;
		if (rest == 1) {
			int n = (data[i] & 0xff) << 16;
			sb.append(ALPHABET[(n >> 18) & 0x3f]).append(ALPHABET[(n >> 12) & 0x3f]).append("==");
		} else if (rest == 2) {
			int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
			sb.append(ALPHABET[(n >> 18) & 0x3f]).append(ALPHABET[(n >> 12) & 0x3f])
					.append(ALPHABET[(n >> 6) & 0x3f]).append('=');
		}
		return sb.toString();
	}
}
