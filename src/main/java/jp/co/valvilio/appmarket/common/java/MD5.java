/*
 * Hashes a string by encoding it as UTF-8 bytes and passing them to an MD5 MessageDigestAdapter,
 * returning the string its digest produces.
 */
package jp.co.valvilio.appmarket.common.java;

import java.io.ByteArrayInputStream;

/**
 * Class for create hash
 */
public class MD5 {

    public static String hash(String source) throws Exception {
        MessageDigestAdapter adapter = new MessageDigestAdapter("MD5");
        ByteArrayInputStream is = new ByteArrayInputStream(source.getBytes("UTF-8"));
        return adapter.digest(is);
    }
}
