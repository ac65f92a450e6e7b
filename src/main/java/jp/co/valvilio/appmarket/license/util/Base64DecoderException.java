package jp.co.valvilio.appmarket.license.util;

/**
 * Thrown when Base64 text, such as the public key, can't be decoded.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
