/*
 * Hashes a string with the algorithm named by hash-algorithm.algorithm, read from the plugin
 * config on each call. MD5 output is an unpadded decimal number while SHA-512 output is
 * fixed-width hex, so stored hashes only match under the same setting.
 */
package ga.minedev.legacybungeeauth.util;

import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher {

    /**
     * Hash using the algorithm provided in the config, falling back to MD5
     * @param compute The string to compute the hash with
     * @return The hash
     */
    public static String hash(String compute) {
        ConfigManager config = LegacyBungeeAuth.getInstance().getConfigHandler();
        switch (config.getConfig().getString("hash-algorithm.algorithm")) {
            case "SHA-512": return sha512(compute);
            case "MD5": return md5(compute);
            // Any other name, misspelled ones included, quietly uses MD5; a null setting instead
            // makes the switch throw NullPointerException.
            default: return md5(compute);
        }
    }

    private static String md5(String s) {
        MessageDigest md5Digest;

        byte[] digest;
        String hash = null;

        try {
            md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.update(s.getBytes());
            digest = md5Digest.digest();

            // decimal representation of the digest as a positive number
            hash = new BigInteger(1, digest).toString();
        } catch (NoSuchAlgorithmException ex) {
            // On failure only the stack trace is printed and null is returned.
            ex.printStackTrace();
        }
        return hash;
    }

    private static String sha512(String s) {
        String hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.reset();
            md.update(s.getBytes());
            byte[] digest = md.digest();
            // Width is digest.length * 2, so 64 bytes give 128 hex digits and leading zero bytes
            // stay as zeros.
            hash = String.format("%0" + (digest.length << 1) + "x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return hash;
    }
}
