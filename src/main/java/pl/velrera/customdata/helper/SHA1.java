/*
 * Returns the SHA-1 digest of a string as hex text; the login screen builds its stored session
 * value with it.
 */
package pl.velrera.customdata.helper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {
	/**
	 * Lowercase hex of the SHA-1 digest of the text's UTF-8 bytes.
	 */
	public static String SHA1(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = md.digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for(byte b : digest){
			// %02x keeps leading zeros and prints a negative byte as unsigned, so -1 gives "ff"
			// and the result is always 40 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
