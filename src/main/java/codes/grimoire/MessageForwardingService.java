/*
 * Receives Firebase Cloud Messaging pushes and turns their data payloads into notifications
 * through NotificationSender. Every data pair is logged, and only a payload whose app_name equals
 * "maken2" is shown; GetMapData looks up each field and falls back to the matching
 * NotificationSender default when the key is absent. A message with only a notification part is
 * just logged.
 */
package codes.grimoire;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * プッシュ通知メッセージを受信した際に呼び出されるクラス
 */
public class MessageForwardingService extends FirebaseMessagingService
{
	/**
	 * 通知受領時に呼び出されるイベント
	 * @param message プッシュメッセージ
	 */
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		if(message.getData().size() > 0)
		{
			Map<String, String> dataset = message.getData();
			for (Map.Entry<String, String> entry : dataset.entrySet())
			{
				Log.d("GRIMOIRE_LIB", "MapData Key:" + entry.getKey() + " Value:" + entry.getValue());
			}

			if (GetMapData(dataset, "app_name", "").equals("maken2"))
			{
				// The local flag is "false", so setNotification skips its already-received check.
				// Of the callers shown, only this one passes an image URL, which is shown as a big
				// picture when the download succeeds.
				NotificationSender.setNotification(
						getApplicationContext(),
						"false",
						GetMapData(dataset, "gcm_id", NotificationSender.DefaultGcmID),
						GetMapData(dataset, "title", NotificationSender.DefaultTitle),
						GetMapData(dataset, "body", ""),
						GetMapData(dataset, "sound", NotificationSender.DefaultSound),
						GetMapData(dataset, "ticker", ""),
						GetMapData(dataset, "summary", ""),
						GetMapData(dataset, "vibrate", NotificationSender.DefaultVibrate),
						GetMapData(dataset, "large_icon", NotificationSender.DefaultLargeIcon),
						GetMapData(dataset, "channel", NotificationSender.DefaultChannel),
						GetMapData(dataset, "image", "")
				);
			}
		}

		if (message.getNotification() != null)
		{
			Log.d("GRIMOIRE_LIB", "on Notification Payload");
		}
	}

	/**
	 * Checks containsKey rather than the value, so a key that is present is returned as stored,
	 * and only an absent key yields def; every lookup is logged.
	 */
	private String GetMapData(Map<String, String> dataset, String key, String def)
	{
		final String ret;

		if (dataset.containsKey(key))
		{
			ret = dataset.get(key);
		}
		else
		{
			ret = def;
		}

		Log.d("GRIMOIRE_LIB", "GetMapData( key:" + key + ", def:" + def + ", ret:" + ret + ")");

		return ret;
	}
}
