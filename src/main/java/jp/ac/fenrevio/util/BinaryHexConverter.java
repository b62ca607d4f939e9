/*
 * Converts a byte array to lowercase hex text.
 */
package jp.ac.fenrevio.util;

/***
 * バイト列と16進文字列の変換
 */
public class BinaryHexConverter {

	/**
	 * バイト列を16進文字列（1バイト2桁、小文字）に変換します。
	 * @param bytes バイト列
	 * @return 16進文字列
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xff turns a negative byte such as -1 into 255, so it prints ff and
			// never a negative value.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
