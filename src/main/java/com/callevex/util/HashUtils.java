/*
 * Guesses the text encoding of a byte array with the universalchardet detector, which returns null
 * when it can't decide.
 */
package com.callevex.util;

import org.mozilla.universalchardet.UniversalDetector;

public class HashUtils {

    public static String detectCharset(byte[] data) {
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(data, 0, data.length);
        detector.dataEnd();
        return detector.getDetectedCharset();
    }
}
