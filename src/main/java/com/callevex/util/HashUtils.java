package com.callevex.util;

import org.mozilla.universalchardet.UniversalDetector;

public class HashUtils {

    /**
     * Returns the charset name detected by juniversalchardet for data, or null when none is
     * detected.
     */
    public static String computeHash(byte[] data) {
        UniversalDetector digester = new UniversalDetector(null);
        digester.handleData(data, 0, data.length);
        digester.dataEnd();
        return digester.getDetectedCharset();
    }
}
