package jp.co.valvilio.appmarket.common.java;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Computes a message digest of a stream.
 */
public class MessageDigestAdapter {

    private final MessageDigest mDigest;

    /**
     * @param algorithm the digest algorithm, such as "MD5"
     */
    public MessageDigestAdapter(String algorithm) throws Exception {
        mDigest = MessageDigest.getInstance(algorithm);
    }

    /**
     * Reads the stream to its end and returns its digest as lowercase hex.
     */
    public String digest(InputStream is) throws Exception {
        byte[] buf = new byte[8192];
        int size;
        while ((size = is.read(buf)) > 0) {
            mDigest.update(buf, 0, size);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : mDigest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
