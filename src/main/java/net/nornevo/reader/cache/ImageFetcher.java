/*
 * Percent-encodes a URL one character at a time, copying ASCII letters, digits and the characters
 * in KEEP as they are and passing everything else through URLEncoder in the given charset.
 */
package net.nornevo.reader.cache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ImageFetcher {

	/**
	 * Copied unencoded only when the character is ASCII; anything outside this set, letters and
	 * digits goes through URLEncoder.
	 */
	private static final String KEEP = "!#$&'()*+,-./:;=?@[]_~%";

	/**
	 * Percent-encodes, in the given charset, every character of the URL that may not appear in it
	 * as is (non-ASCII text, spaces, quotes...). Reserved characters and existing %XX escapes are
	 * kept, so the URL's structure is unchanged. A space becomes '+'.
	 */
	public static String encode(String url, String charset) throws UnsupportedEncodingException {
		if (url == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c < 0x80 && (Character.isLetterOrDigit(c) || KEEP.indexOf(c) >= 0)) {
				sb.append(c);
			} else if (Character.isHighSurrogate(c) && i + 1 < url.length()) {
				sb.append(URLEncoder.encode(url.substring(i, i + 2), charset));
				i++;
			} else {
				sb.append(URLEncoder.encode(String.valueOf(c), charset));
			}
		}
		return sb.toString();
	}
}
