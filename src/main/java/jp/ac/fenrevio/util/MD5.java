/*
 * Hashes a string with MD5 and returns the digest as hex via BinaryHexConverter, rejecting null or
 * empty input.
 */
package jp.ac.fenrevio.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	
	/**
     * 文字列をMD5変換します。<br>
     *
     * @param str MD5変換する文字列
     *
     * @return MD5変換された文字列
     *
     * @throws IllegalArgumentException 文字列がNull、または空の場合
     * @throws NoSuchAlgorithmException MD5が使用できない場合
     */
    public static String digestMd5(String str)
        throws NoSuchAlgorithmException
    {
        // Because empty input is rejected here, DataAccess maps an empty password to "" before it
        // would call this method.
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException("文字列がNull、または空です。");
        }

        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(str.getBytes());

        return BinaryHexConverter.bytesToHexString(messageDigest.digest());
    }
}
