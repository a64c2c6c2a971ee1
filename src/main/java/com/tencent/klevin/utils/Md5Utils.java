/*
 * Hashes a file with MD5, streaming it in 8 KB chunks so the whole file is never held in memory.
 */
package com.tencent.klevin.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /** The file's MD5 as 32 lowercase hex digits. */
    public static String getFileMd5(String path) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
        }
        // Signum 1 reads the digest as unsigned, and %032x keeps leading zeros, so the result is
        // always 32 digits.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }
}
