/*
 * Logs a one-line snapshot of memory use in kilobytes. It reports the VM's max heap and used Java
 * heap from Runtime, and the native heap size, allocated and free amounts from Debug. If a tag is
 * given, a separate line naming the check point is logged first.
 */
package jp.co.valvilio.appmarket.common.android;

import android.os.Debug;

public class MemoryUtil {

	private MemoryUtil() {
	}

	/**
	 * LogCatにメモリ使用量をINFOログとして落とします。
	 */
	public static void checkMemoryUsage() {
		checkMemoryUsage(null);
	}

	/**
	 * LogCatにメモリ使用量をINFOログとして落とします。
	 * 
	 * @param tagStr
	 *            何かタグを指定すると文中に付与されます。
	 */
	public static void checkMemoryUsage(final String tagStr) {

		final Runtime rt = Runtime.getRuntime();
		// Byte counts are divided by 1024 and truncated to int, so a maxMemory of 268435456 bytes
		// logs as 262144KB.
		final int maxKb = (int) (rt.maxMemory() / 1024);
		final int nativeTotalKb = (int) (Debug.getNativeHeapSize() / 1024);
		final int javaUsedKb = (int) ((rt.totalMemory() - rt.freeMemory()) / 1024);

		final int nativeUsedKb = (int) (Debug.getNativeHeapAllocatedSize() / 1024);
		final int nativeFreeKb = (int) (Debug.getNativeHeapFreeSize() / 1024);

		if (tagStr != null) {
			LogUtil.i(MemoryUtil.class, "CHECK AT [ " + tagStr + " ]");
		}

		final StringBuilder str = new StringBuilder("USAGE [");
		str.append(" max:").append(maxKb).append("KB");
		str.append(", nat max:").append(nativeTotalKb).append("KB");
		str.append(", native:").append(nativeUsedKb).append("KB");
		str.append(", nfree:").append(nativeFreeKb).append("KB");
		str.append(", java:").append(javaUsedKb).append("KB");
		str.append(" ]");

		LogUtil.i(MemoryUtil.class, str.toString());
	}

}
