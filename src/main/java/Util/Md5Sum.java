/*
 * Streams a file through MD5 in 4096-byte chunks and hex-encodes the 16-byte digest; any failure
 * is logged and yields an empty string.
 */
package Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Sum {

	/**
	 * The file's MD5 in lowercase hex, or "" when it cannot be read.
	 */
	public static String md5sum(String sFile) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(sFile);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
			in.close();
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking with 0xff turns a byte such as -1 into 255, which prints as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Util_2.Log_e("md5sum", sFile + ": " + e.getMessage());
		}
		return "";
	}
}
