/*
 * Shows a local notification when the alarm set by
 * MessagingUnityPlayerActivity.sendLocalNotification fires below API 26. Broadcasts with any other
 * action are ignored; for the rest, each field absent from the extras takes its NotificationSender
 * default before NotificationSender.setNotification posts it.
 */
package codes.grimoire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * プッシュ通知受信クラス
 * AlarmManagerでローカルで登録されたプッシュ通知情報が送られる
 */
public class MessageReceiver extends BroadcastReceiver
{
	/**
	 * Both sendLocalNotification and cancelNotification set this action, and their PendingIntents
	 * match only while it is the same.
	 */
	public static String ACTION = "codes.grimoire.intent.RECEIVE";


	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("GRIMOIRE_LIB", "onReceive Action:" + intent.getAction());

		if(!intent.getAction().equals(ACTION))
		{
			return;
		}

		Bundle extras = intent.getExtras();
		NotificationSender.setNotification(context,
				extras.getString("local_notification", ""),
				extras.getString("gcm_id", NotificationSender.DefaultGcmID),
				extras.getString("title", NotificationSender.DefaultTitle),
				extras.getString("body", ""),
				extras.getString("sound", NotificationSender.DefaultSound),
				extras.getString("ticker", ""),
				extras.getString("summary", ""),
				extras.getString("vibrate", NotificationSender.DefaultVibrate),
				extras.getString("large_icon", NotificationSender.DefaultLargeIcon),
				extras.getString("channel", NotificationSender.DefaultChannel));
	}
}
