/*
 * Decodes form-encoded request values as UTF-8 through java.net.URLDecoder, so "+" becomes a space
 * and "%41" becomes "A".
 */
package com.jalvofen.report.shared.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * <code>URLEncoderDecoder</code> decodes URL-encoded (application/x-www-form-urlencoded,
 * UTF-8) request values.
 */
public class URLEncoderDecoder {
    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
