/*
 * Produces random strings of a given length, drawing each character independently from either a
 * 62-character letters-and-digits set or a digits-only set using the current thread's
 * ThreadLocalRandom.
 */
package ga.minedev.legacybungeeauth.utils;

import java.util.concurrent.ThreadLocalRandom;

public class RandomStrings {
    private static final char[] ALPHANUMERIC = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final char[] DIGITS = "0123456789".toCharArray();

    public static String randomAlphanumeric(int size) {
        return random(ALPHANUMERIC.length, size);
    }

    public static String randomNumeric(int size) {
        return randomDigits(size);
    }

    /**
     * Only the first length entries of ALPHANUMERIC can be picked, so a length of 10 would yield
     * digits only.
     */
    private static String random(int length, int size) {
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++)
            sb.append(ALPHANUMERIC[ThreadLocalRandom.current().nextInt(length)]);
        return sb.toString();
    }

    private static String randomDigits(int size) {
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++)
            sb.append(DIGITS[ThreadLocalRandom.current().nextInt(DIGITS.length)]);
        return sb.toString();
    }
}
