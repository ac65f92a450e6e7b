/*
 * Time helpers that read instants in the fixed Asia/Tokyo zone, whatever the device's zone is.
 * jstCalendar is the shared building block that the start-of-day, date-string, weekday, same-day
 * and minutes-until helpers all convert through. Three of them compare against the current clock
 * from now.
 */
package jp.co.valvilio.appmarket.common.android;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.TimeZone;

public final class TimeUtil {

	public static final int SECONDS_FOR_A_MINUTE = 60;
	public static final int MINUTES_FOR_AN_HOUR = 60;
	public static final int HOURS_FOR_A_DAY = 24;
	public static final int MINUTES_FOR_A_DAY = HOURS_FOR_A_DAY * MINUTES_FOR_AN_HOUR;
	public static final int SECONDS_FOR_A_DAY = MINUTES_FOR_A_DAY * SECONDS_FOR_A_MINUTE;
	/**
	 * The 1000L factor keeps the product long, giving 3,600,000 per hour and 86,400,000 per day.
	 */
	public static final long MSECS_FOR_AN_HOUR = 1000L * MINUTES_FOR_AN_HOUR * SECONDS_FOR_A_MINUTE;
	public static final long MSECS_FOR_A_DAY = 1000L * SECONDS_FOR_A_DAY;

	private TimeUtil() {
	}

	/**
	 * 今の時刻ミリ秒。UTCです
	 */
	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * UTCやGMTなど世界標準時ミリ秒を日本時間のカレンダーにして返します。
	 */
	public static Calendar jstCalendar(long utcTimeMillis) {
		// Builds a new Calendar on every call, so callers may change it freely.
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		cal.setTimeInMillis(utcTimeMillis);
		return cal;
	}

	/**
	 * 当日の先頭分秒ミリ秒を返します。
	 */
	public static long jstStartOfDay(long nowMillis) {
		final Calendar jst = jstCalendar(nowMillis);
		// Zeroing the time fields gives midnight Tokyo time, returned as epoch millis.
		jst.set(Calendar.HOUR_OF_DAY, 0);
		jst.set(Calendar.MINUTE, 0);
		jst.set(Calendar.SECOND, 0);
		jst.set(Calendar.MILLISECOND, 0);
		return jst.getTimeInMillis();
	}

	/**
	 * yyyy/MM/dd形式のフォーマットを返します。
	 */
	public static CharSequence yyyyMMddStr(long utcMsec) {
		final Calendar cal = jstCalendar(utcMsec);
		final CharSequence str = DateFormat.format("yyyy/MM/dd", cal);
		return str;
	}

	/**
	 * 指定した番号の日が今日の曜日かどうかを答えます。
	 * 
	 * @param wday
	 *            0(日)〜6(土)
	 */
	public static boolean isTodayWeekOfDay(int wday) {
		final int[] WEEK_DAYS = { //
		Calendar.SUNDAY, //
		Calendar.MONDAY, //
		Calendar.TUESDAY, //
		Calendar.WEDNESDAY, //
		Calendar.THURSDAY, //
		Calendar.FRIDAY, //
		Calendar.SATURDAY, //
		};

		// Out-of-range numbers return false instead of throwing, and 0 maps to Calendar.SUNDAY.
		if (wday < 0 || WEEK_DAYS.length <= wday) {
			return false;
		}

		final Calendar jst = jstCalendar(now());
		return jst.get(Calendar.DAY_OF_WEEK) == WEEK_DAYS[wday];
	}

	/**
	 * その日付のミリ秒が今日かどうか答えます。
	 */
	public static boolean isToday(long msec) {
		final Calendar today = jstCalendar(now());
		final Calendar cal = jstCalendar(msec);

		// Both the day of year and the year must match, so the same date in another year does not
		// count as today.
		return today.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)
				&& today.get(Calendar.YEAR) == cal.get(Calendar.YEAR);
	}

	/**
	 *　次の絶対時刻までの分数を答えます
	 * @param targetHour 0〜23
	 * @param targetMin 0〜59
	 * @return　その予定時刻までの分数
	 */
	public static int minutesForNextClockTime(int targetHour, int targetMin) {
		final Calendar now = jstCalendar(now());
		final int nowHour = now.get(Calendar.HOUR_OF_DAY);
		final int nowMin = now.get(Calendar.MINUTE);
		// Seconds are ignored. At 10:20, a target of 10:45 gives 25 and a target of 13:05 gives
		// 3*60+5-20 = 165. At 22:30, a target of 7:15 falls to the wrap case: 435 + 60 + 30 = 525.
		// A target equal to the current minute gives 1440, a full day.
		if (targetHour == nowHour && nowMin < targetMin) {
			return targetMin - nowMin;
		} else if (nowHour < targetHour) {
			return (targetHour - nowHour) * MINUTES_FOR_AN_HOUR + targetMin - nowMin;
		} else {
			// the target time has already passed today
			return (targetHour) * MINUTES_FOR_AN_HOUR + targetMin + (HOURS_FOR_A_DAY - 1 - nowHour)
					* MINUTES_FOR_AN_HOUR + (MINUTES_FOR_AN_HOUR - nowMin);
		}
	}
}
