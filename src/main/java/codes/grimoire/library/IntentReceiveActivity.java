/*
 * Saves the string of the incoming intent's data URI as url_scheme in the shared config
 * preferences, then after a short delay opens UnityPlayerNativeActivity and closes itself.
 */
package codes.grimoire.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * 受け取ったIntentのURLを保存し、UnityActivityに遷移させるアクティビティ
 */
public class IntentReceiveActivity extends Activity {

    private static Activity mThisActivity;

    private static Handler mMoveActivityHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (mThisActivity != null) {
                Intent intent = new Intent(mThisActivity.getApplication(), UnityPlayerNativeActivity.class);
                mThisActivity.startActivity(intent);
                mThisActivity.finish();
                mThisActivity = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences.Editor ed = getApplicationContext().getSharedPreferences("codes.grimoire.library.config", Context.MODE_PRIVATE).edit();
        // commit writes synchronously, so the value is stored before the Unity activity is
        // launched.
        ed.putString("url_scheme", getIntent().getData().toString());
        ed.commit();

        // The static reference lets the static handler finish this instance. The handler clears
        // the reference afterwards, so a later message with no activity set does nothing.
        mThisActivity = this;
        mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
    }

    /**
     * The empty body keeps the back key from closing this activity before the handler moves on.
     */
    @Override
    public void onBackPressed() {
        // 何もしない
    }
}
