/*
 * Builds and posts the notification for both remote pushes and scheduled local notifications.
 * setNotification first applies its gates: the gcm_enabled preference, a once-per-ID check through
 * receivedMessage for local notifications, and on API 26 and up the system switch and the channel
 * importance. It then fills one NotificationCompat.Builder through the Setting* helpers in turn,
 * downloads an optional picture and posts with ID 1, so each notification replaces the one before.
 * The public Default* fields are the fallbacks the receivers use for missing fields; they are not
 * final, so changing them changes every later fallback.
 */
package codes.grimoire;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * プッシュ通知送信クラス
 */
public class NotificationSender
{
	public static String DefaultGcmID = "";
	public static String DefaultLargeIcon = "notification_app_icon";
	public static String DefaultTitle = "ブレxブレ";
	public static String DefaultSound = "notification_se_064";
	public static String DefaultVibrate = "";
	public static String DefaultChannel = "channel1";

	/**
	 * Times alternate off and on in milliseconds: wait 0, vibrate 500, pause 250, vibrate 500. The
	 * powers give amplitude 0 to the off steps and 1, the weakest, to the on steps when played
	 * through VibrationEffect on API 26 and up.
	 */
	static long[] DefaultVibrateTimes = {0, 500,250,500};
	static int[]  DefaultVibratePowers = {0, 1,0,1};

	/**
	 * プッシュ通知を受け取ったかどうか判定
	 * @param context コンテキスト
	 * @param gcmId プッシュ通知ID
	 * @return プッシュ通知受領を受け取ったかどうか判定（受領で無ければ受領したという情報を保存）
	 */
	public static boolean receivedMessage(Context context, String gcmId)
	{
		// Each key is gcm_ plus the ID and holds the millisecond time it was first seen, in a
		// preferences file of its own.
		final String dbname = "gcm_received_time";
		final String prefix = "gcm_";

		// 1週間の設定
		final long validPeriod = 7 * 24 * 60 * 60 * 1000;

		// preferencesを取得
		SharedPreferences preferences = context.getSharedPreferences(dbname, Context.MODE_PRIVATE);

		// 受信判定
		final String key = prefix + gcmId;
		// A key already present means this ID was shown, so the caller drops it; nothing is pruned
		// on this path.
		if(preferences.contains(key)) {
			Log.d("GRIMOIRE_LIB", "receivedMessage is received message : " + key);
			return true;
		}

		// 条件時刻（それ以前のデータは不要）
		final long currentTime = System.currentTimeMillis();
		// Entries stored before this cutoff, one week or 604800000 ms back, are pruned below.
		final long modifiedTime = currentTime - validPeriod;

		// 受け取ったことにする
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(key, currentTime);

		// 一週間以前は不要プッシュ通知なので削除
		Map<String, ?> values = preferences.getAll();
		// getAll reads the stored state, so the key put above is not yet in it; entries without
		// the prefix, or with a time of 0 or less, are kept.
		for(String name : values.keySet()) {
			if (!name.startsWith(prefix)) {
				continue;
			}

			long time = preferences.getLong(name, 0);
			if(0 < time && time < modifiedTime) {
				edit.remove(name);
			}
		}

		// The new key and the removals are written together in one asynchronous apply.
		edit.apply();
		return false;
	}

	public static void setNotification(Context context, String localFlag, final String gcmId, String title, String body, String sound, String ticker, String summary, String vibration, String largeIcon, String channel) {
		// Overload without an image, used by the local-notification receivers.
		setNotification(context, localFlag, gcmId, title, body, sound, ticker, summary, vibration, largeIcon, channel, "");
	}

	public static void setNotification(Context context, String localFlag, final String gcmId, String title, String body, String sound, String ticker, String summary, String vibration, String largeIcon, String channel, String imageurl)
	{
		final String prefname = "codes.grimoire.library.config";
		final SharedPreferences pref = context.getSharedPreferences(prefname, Context.MODE_PRIVATE);

		// Only the exact string true marks a local notification; null, empty or any other value
		// counts as remote.
		final boolean isLocalNotification = !TextUtils.isEmpty(localFlag) && localFlag.equals("true");

		// プッシュ通知オフなら即時終了
		final int enabled = pref.getInt("gcm_enabled", 1);
		// The gcm_enabled preference defaults to 1 (on); a stored value of 0 or below suppresses
		// every notification.
		if (enabled < 1) {
			return;
		}

		// ローカル通知の場合は送信済みをチェック
		if (isLocalNotification && !TextUtils.isEmpty(gcmId)) {
			// The check runs only for local notifications that carry an ID, so remote pushes are
			// never de-duplicated; calling it also records the ID.
			if (receivedMessage(context, gcmId)) {
				return;
			}
		}

		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final NotificationCompat.Builder builder = GetNotificationBuilder(context, channel);

		if (isOverApi26())
		{
			// Expects the channel to exist already, for example from
			// MessagingUnityPlayerActivity.createChannel, since its importance is read directly.
			NotificationChannel notificationChannel = manager.getNotificationChannel(channel);
			Log.d("GRIMOIRE_LIB", "ChannelInfo[" + channel
					+ "] Enable:" + manager.areNotificationsEnabled()
					+ ", Importance:" + notificationChannel.getImportance());

			// Nothing is posted when the user has turned off the app's notifications or the
			// channel's importance is none.
			if (!manager.areNotificationsEnabled() || notificationChannel.getImportance() <= NotificationManager.IMPORTANCE_NONE)
			{
				return;
			}
		}

		// アプリ設定の通知サウンドの設定
		final int soundmode = pref.getInt("notification_sound", 4);

		// プッシュ通知用の基本パラメーターの設定
		SettingPushMainParameter(manager, context, builder, title, body);

		// ラージアイコンの設定
		SettingLargeIcon(manager, context, builder, largeIcon);

		// プッシュ通知用サウンドの設定
		SettingSound(manager, context, builder, soundmode, sound, channel);

		// プッシュ通知用チッカーの設定
		SettingTicker(manager, context, builder, ticker);

		// プッシュ通知用バイブレーションの設定
		SettingVibrate(manager, context, builder, vibration, channel);

		// プッシュ通知用Notification Channel
		SettingChannel(manager, context, builder, channel);

		// The image is fetched on the calling thread. An empty or unusable URL returns null, and
		// the text style is used instead.
		//画像の取得
		Bitmap bitmap = getBitmapfromUrl(imageurl);
		// The picture style is given no body; the body stays only as the content text set earlier.
		if(bitmap == null)
		{
			// 通知表示（詳細情報）
			manager.notify(1, GetNotificationStyle(manager, context, builder, title, body, summary));
		}
		else
		{
			// 通知表示(画像)
			manager.notify(1, GetNotificationStyleForImage(manager, context, builder, title, summary, bitmap));
		}
	}

	private static boolean isOverApi26()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * On API 26 and up sound is allowed only when notifications are on and the channel's
	 * importance is above default, that is high or max; below 26 any named sound file is enough.
	 */
	private static boolean GetSoundEnable(NotificationManager manager, String channel, String soundFile)
	{
		final boolean hasSound = !TextUtils.isEmpty(soundFile);

		if (!isOverApi26())
		{
			return hasSound;
		}

		NotificationChannel notificationChannel = manager.getNotificationChannel(channel);


		Log.d("GRIMOIRE_LIB", "SoundUri:" + notificationChannel.getSound());
		if (manager.areNotificationsEnabled() && notificationChannel.getImportance() > NotificationManager.IMPORTANCE_DEFAULT)
		{
			return hasSound;
		}

		return false;
	}

	/**
	 * Same importance rule as GetSoundEnable, but below API 26 vibration is always allowed.
	 */
	private static boolean GetVibrationEnable(NotificationManager manager, String channel)
	{
		if (!isOverApi26())
		{
			return true;
		}

		NotificationChannel notificationChannel = manager.getNotificationChannel(channel);
		if (manager.areNotificationsEnabled() && notificationChannel.getImportance() > NotificationManager.IMPORTANCE_DEFAULT)
		{
			return true;
		}

		return false;
	}

	/**
	 * The constructor with a channel ID is required from API 26; the older one has no channel.
	 */
	private static NotificationCompat.Builder GetNotificationBuilder(Context context, String channel)
	{
		if (isOverApi26())
		{
			return new NotificationCompat.Builder(context.getApplicationContext(), channel);
		}

		return new NotificationCompat.Builder(context.getApplicationContext());
	}

	//プッシュ通知用の基本パラメーターの設定のメソッド
	private static void SettingPushMainParameter(NotificationManager manager, Context context, NotificationCompat.Builder builder, String title, String body)
	{
		//タイトルアイコンの取得
		final int smallIconid = context.getResources().getIdentifier("notification_small_icon", "drawable", context.getPackageName());

		//起動するアクティビティの設定
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Tapping the notification starts the package's launch activity.
		launch.addCategory(Intent.CATEGORY_LAUNCHER);

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setSmallIcon(smallIconid);

		// タイトルは省略してもいい　
		builder.setContentTitle(title);
		// 本文は省略してもいい
		builder.setContentText(body);

		// 通知が選択されたとき自動的にキャンセルする
		builder.setAutoCancel(true);

		// 通知が選択されたときに起動するPendingIntent
		builder.setContentIntent(pendingIntent);

		// 既定のライト設定を適用
		builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
	}

	//ラージアイコンの設定のメソッド
	private static void SettingLargeIcon(NotificationManager manager, Context context, NotificationCompat.Builder builder, String largeIconFileName)
	{
		// An empty name leaves the large icon unset.
		if (TextUtils.isEmpty(largeIconFileName))
		{
			return;
		}
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), GetIdentifier(context, largeIconFileName, "drawable")));
	}

	//プッシュ通知用サウンドの設定のメソッド
	private static void SettingSound(NotificationManager manager, Context context, NotificationCompat.Builder builder, int soundmode, String soundFile, String channel)
	{
		// Sound is dropped when GetSoundEnable refuses it or the app setting notification_sound is
		// 1 (off); the setting defaults to 4.
		if (!GetSoundEnable(manager, channel, soundFile))
		{
			return;
		}

		// サウンドオフ設定の場合は何もしない
		if (soundmode == 1) {
			return;
		}

		// リソースからサウンドのURIを生成
		int soundId = GetIdentifier(context, soundFile, "raw");
		Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);

		// On API 26 and up the sound plays at once through a Ringtone instead of being attached to
		// the notification, because there the channel's sound governs the notification; failures
		// are ignored.
		if (isOverApi26())
		{
			try
			{
				Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
				r.play();
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			builder.setSound(uri);
		}

	}

	//プッシュ通知用チッカーの設定のメソッド
	private static void SettingTicker(NotificationManager manager, Context context, NotificationCompat.Builder builder, String ticker)
	{
		if(TextUtils.isEmpty(ticker))
		{
			return;
		}
		builder.setTicker(ticker);
	}

	//Vibrate情報をlong配列に変換する
	private static long[] ParseVibrateValue(String vibrationPattern)
	{

		// Expects comma-separated milliseconds, such as "0,300,200,300"; spaces around a part are
		// ignored. A non-numeric part gives null, which the callers treat as no pattern.
		String[] parts = vibrationPattern.split(",");
		// Example: "0, 300,200 ,300" gives [0, 300, 200, 300], while "0,x" gives null.
		long[] vibrationTimes = new long[parts.length];

		for (int i = 0; i < parts.length; i += 1)
		{
			try
			{
				vibrationTimes[i] = Long.parseLong(parts[i].trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}

		// 返す
		return vibrationTimes;

	}

	//プッシュ通知用バイブレーションの設定のメソッド
	private static void SettingVibrate(NotificationManager manager, Context context, NotificationCompat.Builder builder, String vibrationPattern, String channel)
	{
		// Below API 26 the pattern is attached to the builder; from 26 it plays right away through
		// the Vibrator, since the channel's vibration setting governs the notification itself.
		if (!GetVibrationEnable(manager, channel))
		{
			return;
		}

		final boolean hasPattern = !TextUtils.isEmpty(vibrationPattern);

		if (!isOverApi26())
		{
			// With no pattern, DefaultVibrateTimes is used; an unparsable or empty pattern leaves
			// vibration unset.
			if (!hasPattern)
			{
				builder.setVibrate(DefaultVibrateTimes);
				return;
			}

			long[] vibTimes = ParseVibrateValue(vibrationPattern);
			if (vibTimes == null || vibTimes.length <= 0)
			{
				return;
			}

			builder.setVibrate(vibTimes);

			return;
		}

		if (!hasPattern)
		{
			// With no pattern, the default times play once with their fixed powers (repeat index
			// -1).
			Log.d("GRIMOIRE_LIB", "play default vibrate pattern.");
			try
			{
				Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(VibrationEffect.createWaveform(DefaultVibrateTimes, DefaultVibratePowers, -1));
			}
			catch(Exception e)
			{
				Log.d("GRIMOIRE_LIB","Error SettingVibrate: " + e.getMessage());
			}
			return;
		}

		long[] vibTimes = ParseVibrateValue(vibrationPattern);

		// 0だけが指定された場合は既定のパターンを使う
		if (vibTimes == null || (vibTimes.length == 1 && vibTimes[0] == 0))
		{
			// An unparsable pattern also falls back to the default times, with the alternating
			// powers built below.
			vibTimes = DefaultVibrateTimes;
		}

		int[] vibPower = new int[vibTimes.length];
		for (int i = 0; i < vibTimes.length; i++)
		{
			// Even positions are pauses with amplitude 0 and odd ones vibrate at the default
			// amplitude (-1); for "0,300,200,300" the powers are [0,-1,0,-1].
			vibPower[i] = ((i % 2) == 0) ? 0 : -1;
		}

		StringBuilder info = new StringBuilder();
		for (int i = 0; i < vibTimes.length; i++)
		{
			info.append("(").append(vibTimes[i]).append(vibPower[i]).append("),");
		}
		Log.d("GRIMOIRE_LIB", "VibrateInfo : " + info.toString());

		try
		{
			Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(VibrationEffect.createWaveform(vibTimes, vibPower, -1));
		}
		catch(Exception e)
		{
			Log.d("GRIMOIRE_LIB","Error SettingVibrate: " + e.getMessage());
		}
	}

	//通知チャネルを設定
	private static void SettingChannel(NotificationManager manager, Context context, NotificationCompat.Builder builder, String channel)
	{
		if (!isOverApi26())
		{
			return;
		}

		// With an empty name the channel stays as given to the builder's constructor.
		if (TextUtils.isEmpty(channel))
		{
			return;
		}

		builder.setChannelId(channel);
	}

	//通知スタイルの設定
	private static Notification GetNotificationStyle(NotificationManager manager, Context context,
	                                                 NotificationCompat.Builder builder, String title, String body, String summary)
	{
		// The style is bound to the builder, so build here produces the notification with every
		// setting made earlier.
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);

		if (!TextUtils.isEmpty(body))
		{
			bigTextStyle.bigText(body);
		}

		if(!TextUtils.isEmpty(title))
		{
			bigTextStyle.setBigContentTitle(title);
		}

		if(!TextUtils.isEmpty(summary))
		{
			bigTextStyle.setSummaryText(summary);
		}

		return bigTextStyle.build();
	}

	//画像プッシュ通知を設定
	private static Notification GetNotificationStyleForImage(NotificationManager manager, Context context, NotificationCompat.Builder builder, String title, String summary, Bitmap bitmap)
	{
		NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);

		if(!TextUtils.isEmpty(title))
		{
			bigPictureStyle.setBigContentTitle(title);
		}

		if(!TextUtils.isEmpty(summary))
		{
			bigPictureStyle.setSummaryText(summary);
		}

		if(bitmap != null)
		{
			bigPictureStyle.bigPicture(bitmap);
		}

		return bigPictureStyle.build();
	}

	/**
	 * getIdentifier returns 0 when the package has no resource of that name and type.
	 */
	private static int GetIdentifier(Context context, String name, String type)
	{
		Resources res = context.getResources();
		return res.getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * URLから画像を取得
	 * @param imageurl 画像のURL
	 * @return 取得した画像。失敗した場合はnull
	 */
	private static Bitmap getBitmapfromUrl(String imageurl) {

		// Blocks until the download finishes. Any exception, including one from an empty or
		// malformed URL, returns null. The connection is closed either way.
		HttpURLConnection connection = null;
		try {
			URL url = new URL(imageurl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			// decodeStream returns null for data that is not an image, which the caller treats
			// like a failed download.
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			return bitmap;

		} catch (Exception e) {
			Log.d("GRIMOIRE_LIB", "getBitmapfromUrl Error. " + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
