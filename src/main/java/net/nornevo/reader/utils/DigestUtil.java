/*
 * Computes the SHA-1 digest of a string and returns it as 40 lowercase hex characters. getSHA1
 * returns null when the input is null or SHA-1 is unavailable. The bytes come from the platform
 * default charset.
 */
package net.nornevo.reader.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {
	public static String getSHA1(String text) {
		try {
			MessageDigest messageDigest = MessageDigest
					.getInstance("SHA-1");
			messageDigest.update(text.getBytes());
			return byte2hex(messageDigest.digest());

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String byte2hex(byte[] buffer) {
		String h = "";

		for (int i = 0; i < buffer.length; i++) {
			// Masking with 0xFF treats the byte as unsigned. For example, -1 gives "ff" instead of
			// "ffffffff", and 0x0a gives "a", which the next lines pad to "0a".
			String temp = Integer.toHexString(buffer[i] & 0xFF);
			if (temp.length() == 1) {
				h = h + ("0" + temp);
			} else {
				h = h + temp;
			}
		}

		return h;
	}
}
