package jp.co.valvilio.appmarket.license;

/**
 * Decides from the licensing server's answers whether the app may be used.
 */
public interface Policy {

    /** The server says the user holds a licence. */
    int LICENSED = 256;

    /** The server says the user holds no licence. */
    int NOT_LICENSED = 561;

    /** No answer could be had; ask again later. */
    int RETRY = 291;

    /**
     * @param response LICENSED, NOT_LICENSED or RETRY
     * @param rawData the signed data of a licensed answer, or null
     */
    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
