/*
 * Unity activity that forwards push intents and exposes static notification helpers to the game.
 * sendLocalNotification schedules a notification time seconds ahead: on API 26 and up as a
 * JobScheduler job run by LocalNotifiJob, below that as an AlarmManager broadcast to
 * MessageReceiver, and both paths end in NotificationSender.setNotification. cancelNotification
 * undoes either path by the same gcm_id, and createChannel registers the channel that
 * notifications name on API 26 and up. The static methods read UnityPlayer.currentActivity, so
 * they need a live Unity activity.
 */
package codes.grimoire;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity
{

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d("GRIMOIRE_LIB", "onNewIntent");

		// Intent might have no extras
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}

		// Looks under google.message_id first and then under message_id; an intent with neither is
		// only kept through setIntent, not forwarded.
		String messageId = extras.getString("google.message_id");
		if (messageId == null) {
			messageId = extras.getString("message_id");
		}

		if (messageId != null)
		{			
			// Forward message from here to the MessageForwardingService for further handling
			Intent nIntent = new Intent(this, MessageForwardingService.class);
			nIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
			nIntent.putExtras(intent);
			// The service receives the same extras and data URI as the incoming intent.
			nIntent.setData(intent.getData());

			// Start the service to handle the intent
			startService(nIntent);
		}

		// Keep the latest intent
		setIntent(intent);
	}

	/**
	 * アクティビティ生成時の処理
	 * - 保持しているUnityPlayerがあれば終了させてから生成する
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		Log.d("GRIMOIRE_LIB", "onCreate");

		if(mUnityPlayer != null)
		{
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}

		super.onCreate (savedInstanceState);
	}

	/**
	 * Forwards the received intent to MessageForwardingService.
	 */
	public void OnReceive(final Context context, final Intent intent) 
	{
		// Unlike onNewIntent, this forwards every intent without checking for a message id.
		Log.d("GRIMOIRE_LIB", "OnReceive");

		// Forward message from here to the MessageForwardingService for further handling
		Intent nIntent = new Intent(this, MessageForwardingService.class);
		nIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
		nIntent.putExtras(intent);
		nIntent.setData(intent.getData());

		// Start the service to handle the intent
		startService(nIntent);
	}

	public static void createChannel(String ChannelID, String ChannelName, String SoundFile, int importance)
	{
		Log.d("GRIMOIRE_LIB", "createChannel(" +
				"id:"  + ChannelID +
				", name:" + ChannelName +
				", sound:" + (SoundFile == null ? "null" : SoundFile) +
				", importtance:" + importance +
				")");

		Context context = UnityPlayer.currentActivity.getApplicationContext();
		// Channels exist only from API 26, so below that this method only logs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			// A channel's sound and vibration are fixed when it is first created; calling again
			// with the same ID does not change them.
			NotificationChannel notificationChannel = new NotificationChannel(ChannelID, ChannelName, importance);

			// set sound for channel
			if (!TextUtils.isEmpty(SoundFile))
			{
				int soundId = context.getResources().getIdentifier(SoundFile, "raw", context.getPackageName());
				Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
				notificationChannel.setSound(uri,null);
			}
			else
			{
				notificationChannel.setSound(null, null);
			}

			// set vibration
			notificationChannel.setVibrationPattern(null);

			// create channel
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	/**
	 * プッシュ通知の開始
	 * @param gcm_id プッシュ通知ID(同じIDを指定すると前回の予約が置き換えられる)
	 * @param largeIcon 通知に表示されるアイコン名を指定
	 * @param title 通知表示時に表示される題名を指定
	 * @param message ローカル通知のメッセージを指定
	 * @param ticker プッシュ通知アイコンをポップアップ表示した際の表示メッセージ指定
	 * @param sound プッシュ通知時に再生する音
	 * @param vibrate バイブレーション設定(省略時は既定のパターン)
	 * @param summary 通知領域のサブテキスト指定
	 * @param channel Notification Channel(API26以上で利用)
	 * @param time 通知する時間を指定。単位は秒、0を指定した場合、即時通知される
	 */
	public static void sendLocalNotification( final int gcm_id, String largeIcon, String title, String message, String ticker, String sound, String vibrate, String summary, String channel, int time)
	{
		Log.d("GRIMOIRE_LIB", "sendLocalNotification(" +
				"gcm_id:" + gcm_id +
				", large_icon:" + largeIcon +
				", title:" + title +
				", message:" + message +
				", ticker:" + ticker +
				", sound:" + sound +
				", vibrate:" + vibrate +
				", summary:" + summary +
				", channel:" + channel +
				", interval:" + time +
				" )");


		Context context = UnityPlayer.currentActivity.getApplicationContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The job may run no sooner than time seconds and must run within 30 seconds after
			// that; time 60 gives latency 60000 ms and deadline 90000 ms, and time 0 lets it run
			// at once with a 30000 ms deadline.
			final int period = 30 * 1000;
			final int latency = time * 1000;
			final int delay = latency + period;
			final PersistableBundle args = new PersistableBundle();

			// プッシュ通知の送信を行う
			args.putString("local_notification", "true");

			// set parameters
			if(gcm_id > 0)
			{
				// IDs of 0 or below are not stored, so the receiving side uses DefaultGcmID
				// instead. The scheduling time makes each scheduling its own received-ID key, so a
				// later one with the same ID is shown again.
				args.putString("gcm_id", gcm_id + "_" + System.currentTimeMillis());
			}

			// Empty arguments are left out so LocalNotifiJob substitutes the NotificationSender
			// defaults.
			if(!TextUtils.isEmpty(largeIcon))
			{
				args.putString("large_icon", largeIcon);
			}

			if(!TextUtils.isEmpty(title))
			{
				args.putString("title", title);
			}

			if(!TextUtils.isEmpty(message))
			{
				args.putString("body", message);
			}

			if(!TextUtils.isEmpty(ticker))
			{
				args.putString("ticker", ticker);
			}

			if(!TextUtils.isEmpty(sound))
			{
				args.putString("sound", sound);
			}

			if(!TextUtils.isEmpty(vibrate))
			{
				args.putString("vibrate", vibrate);
			}

			if(!TextUtils.isEmpty(summary))
			{
				args.putString("summary", summary);
			}

			if(!TextUtils.isEmpty(channel))
			{
				args.putString("channel", channel);
			}

			final JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			final ComponentName component = ComponentName.createRelative(context, LocalNotifiJob.class.getName());
			// The job ID is gcm_id itself, so scheduling again with the same ID replaces the
			// pending job and cancelNotification can remove it; the timestamped extra only keys
			// the received check. setPersisted keeps the job across a reboot.
			JobInfo jobInfo = new JobInfo.Builder(gcm_id, component)
					.setPersisted(true)
					.setExtras(args)
					.setMinimumLatency(latency)
					.setOverrideDeadline(delay)
					.build();

			scheduler.schedule(jobInfo);
		}
		else
		{
			/// メッセージ受信準備
			Intent intent = new Intent(context, MessageReceiver.class);
			// The action lets MessageReceiver accept the broadcast, and together with the
			// component and request code it identifies the PendingIntent that cancelNotification
			// rebuilds.
			intent.setAction(MessageReceiver.ACTION);

			// プッシュ通知の送信を行う
			intent.putExtra("local_notification", "true");

			// set parameters
			if(gcm_id > 0)
			{
				intent.putExtra("gcm_id", gcm_id + "_" + System.currentTimeMillis());
			}

			// As in the job path, empty fields are left out so MessageReceiver falls back to the
			// defaults.
			if(!TextUtils.isEmpty(largeIcon))
			{
				intent.putExtra("large_icon", largeIcon);
			}


			if(!TextUtils.isEmpty(title))
			{
				intent.putExtra("title", title);
			}

			if(!TextUtils.isEmpty(message))
			{
				intent.putExtra("body", message);
			}

			if(!TextUtils.isEmpty(ticker))
			{
				intent.putExtra("ticker", ticker);
			}

			if(!TextUtils.isEmpty(sound))
			{
				intent.putExtra("sound", sound);
			}

			if(!TextUtils.isEmpty(vibrate))
			{
				intent.putExtra("vibrate", vibrate);
			}

			if(!TextUtils.isEmpty(summary))
			{
				intent.putExtra("summary", summary);
			}

			if(!TextUtils.isEmpty(channel))
			{
				intent.putExtra("channel", channel);
			}

			// The trigger is wall-clock now plus time seconds; time 0 fires at once.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, time);
			// Request code gcm_id with FLAG_UPDATE_CURRENT reuses the PendingIntent for a repeated
			// ID and swaps in the new extras, so setting the alarm again replaces the earlier one
			// instead of adding a second.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, gcm_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			final AlarmManager scheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			scheduler.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
		}
	}

	/**
	 * プッシュ通知のキャンセル
	 * @param gcm_id 通知をキャンセルするプッシュ通知ID
	 */
	public static void cancelNotification(int gcm_id)
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			// Job IDs are gcm_id, so this removes the job that sendLocalNotification scheduled for
			// it.
			scheduler.cancel(gcm_id);
		}
		else
		{
			// メッセージ受信準備
			Intent intent = new Intent(context, MessageReceiver.class);
			intent.setAction(MessageReceiver.ACTION);

			// Extras play no part in PendingIntent matching, so this intent with the same
			// component, action and request code finds the alarm's PendingIntent; it is cancelled
			// at the AlarmManager and then itself.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, gcm_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager scheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			scheduler.cancel(alarmIntent);
			alarmIntent.cancel();
		}

	}
}
