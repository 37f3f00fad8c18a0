/*
 * Decodes Base64 text with android.util.Base64 and reads the bytes as UTF-8; input that is not
 * valid Base64 makes Base64.decode throw IllegalArgumentException.
 */
package com.galnolio.sea;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The stored rule lists are Base64 of UTF-8 JSON.
 */
public class DataCodec {

    private DataCodec() {
    }

    public static String decode(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
