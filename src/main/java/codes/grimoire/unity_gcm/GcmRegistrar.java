/*
 * Bridges Unity to Google Play services for GCM. checkPlayServices tests whether Play services are
 * usable, and registerInBackground obtains a registration id off the main thread. The id is
 * delivered to a named Unity object through UnitySendMessage.
 */
package codes.grimoire.unity_gcm;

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

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only when Play services are available. On a user-recoverable error it shows the
     * resolution dialog; on any other error it finishes the activity. It returns false in both
     * cases.
     */
    public static boolean checkPlayServices(Activity activity) {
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

    /**
     * On an IOException the error is logged and OnRegister still receives the empty string.
     * onPostExecute runs on the main thread, so the Unity callback is sent from there.
     */
    public static void registerInBackground(final Context context, final String objectName, final String senderId) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    msg = gcm.register(senderId);
                } catch (IOException ex) {
                    Log.e("Unity", ex.getMessage());
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String id) {
                UnityPlayer.UnitySendMessage(objectName, "OnRegister", id);
            }
        };
        task.execute();
    }
}
