/*
 * Wraps the Google Play services check and GCM registration for Unity. checkPlayServices reports
 * whether the services are usable, and registerInBackground fetches a registration ID off the main
 * thread and delivers it to a named Unity object.
 */
package codes.grimoire.library;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GcmRegistrar {

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Returns true only on SUCCESS. A user-recoverable error shows the system dialog with request
     * code 9000, and any other error finishes the activity; both failure cases return false.
     */
    public static boolean checkPlayServices(final Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                activity.finish();
            }
            return false;
        }
        return true;
    }

    public static void registerInBackground(final Context ctx, final String objectName, final String senderId) {
        (new AsyncTask<Void, Void, String>() {
            // register blocks on the network, hence the background thread; on IOException the
            // error is logged and the empty string is returned.
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
                    msg = gcm.register(senderId);
                } catch (IOException e) {
                    Log.e("Unity", e.getMessage());
                }
                return msg;
            }
            // Runs on the main thread; OnRegister receives either the registration ID or an empty
            // string on failure.
            protected void onPostExecute(String msg) {
                //Unity側へ結果を返すメッセージ
                UnityPlayer.UnitySendMessage(objectName, "OnRegister", msg);
            }
        }).execute();
    }
}
