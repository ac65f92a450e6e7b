package jp.co.valvilio.appmarket.license;

/**
 * A sample policy that allows access only when the last server response
 * was the licensed response.
 */
public class StrictPolicy implements Policy {

    // Holds the last response. Initially not allowed
    private int mLastResponse = 291;

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        // Only the latest response counts. An earlier allowed response is overwritten by any later
        // one.
        mLastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return (mLastResponse == 256);
    }
}
