/*
 * Saves the launching intent's data URI to private preferences, then about 10 ms later on the main
 * thread starts a MessagingUnityPlayerActivity and finishes itself.
 */
package codes.grimoire;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class IntentReceiveActivity extends MessagingUnityPlayerActivity {
    /**
     * Hands this activity from onCreate to the handler; reset to null after the redirect.
     */
    public static Activity pendingActivity;
    public static Handler redirectHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message inputMessage) {
            // A second message finds null and does nothing.
            if (pendingActivity != null) {
                Intent unityIntent = new Intent(pendingActivity.getApplication(), MessagingUnityPlayerActivity.class);
                pendingActivity.startActivity(unityIntent);
                pendingActivity.finish();
                pendingActivity = null;
            }
        }
    };

    /**
     * Not calling super stops the back key from closing the activity before the redirect.
     */
    @Override
    public void onBackPressed() {
        // Do Nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreference = getApplicationContext().getSharedPreferences("codes.grimoire.library.config", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        // Needs the intent to carry a data URI; commit writes it synchronously.
        editor.putString("url_scheme", getIntent().getData().toString()).commit();

        pendingActivity = this;
        // The delay lets onCreate return before the redirect runs.
        redirectHandler.sendEmptyMessageDelayed(0, 10);
    }
}
