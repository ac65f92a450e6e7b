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
		// Bytes are divided down to KB before narrowing to int; int KB covers up to about 2 TB.
		final int maxKbLong = (int) (rt.maxMemory() / 1024);
		final int nativeTotalLong = (int) (Debug.getNativeHeapSize() / 1024);
		// Java heap currently in use is the allocated heap minus its free part, not the maximum.
		final int javaUsedLong = (int) ((rt.totalMemory() - rt.freeMemory()) / 1024);

		final int nativeUsedLong = (int) (Debug.getNativeHeapAllocatedSize() / 1024);
		final int nativeFreeLong = (int) (Debug.getNativeHeapFreeSize() / 1024);

		// With a null tag, only the usage line is logged.
		if (tagStr != null) {
			LogUtil.i(MemoryUtil.class, "CHECK AT [ " + tagStr + " ]");
		}

		final StringBuilder str = new StringBuilder("USAGE [");
		str.append(" max:").append(maxKbLong).append("KB");
		str.append(", nat max:").append(nativeTotalLong).append("KB");
		str.append(", native:").append(nativeUsedLong).append("KB");
		str.append(", nfree:").append(nativeFreeLong).append("KB");
		str.append(", java:").append(javaUsedLong).append("KB");
		str.append(" ]");

		LogUtil.i(MemoryUtil.class, str.toString());
	}

}
